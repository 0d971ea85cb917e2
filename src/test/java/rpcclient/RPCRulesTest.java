/*
 * Checks RPCControlManager's header length parsing and header validation on hand-built byte
 * arrays, and the text RPCException gives from toString. Header packs a 13-bit length the way the
 * parser reads it. The low nibble goes in the top half of byte 1, the next eight bits in byte 2,
 * and bit 12 in the low bit of byte 3, next to the flags.
 */
package rpcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RPCRulesTest {

	/**
	 * For 8191, byte 1 is 0xf0 and byte 2 is 511 cut to 0xff, and byte 3 gets 1. That parses back
	 * as 4096 + 255 * 16 + 15.
	 */
	private static byte[] Header(int iByte0, int iLength, int iFlags) {
		return new byte[]{(byte) iByte0, (byte) ((iLength & 0xf) << 4), (byte) (iLength >> 4),
				(byte) (iFlags | (iLength >> 12)), 0, 0, 0, 0, 0, 0, 0, 0};
	}

	@Test
	public void testHeaderRules() {
		// 0x80 gives 8 from the high nibble of byte 1 and 0x01 in byte 2 gives 16, so the length
		// is 24.
		assertEquals(24, RPCControlManager.ParseRPCHeaderForLength(new byte[]{75, (byte) 0x80, 0x01, 0x00}));
		assertEquals(4096 + 255 * 16 + 15, RPCControlManager.ParseRPCHeaderForLength(Header(75, 8191, 0)));

		assertTrue(RPCControlManager.ValidateRPCHeader(Header(75, 16, 0)));
		assertTrue(RPCControlManager.ValidateRPCHeader(Header(75, 768, 0x80)));
		assertFalse(RPCControlManager.ValidateRPCHeader(new byte[11]));
		assertFalse(RPCControlManager.ValidateRPCHeader(Header(76, 16, 0)));
		byte[] baLowNibble = Header(75, 16, 0);
		baLowNibble[1] |= 1;
		assertFalse(RPCControlManager.ValidateRPCHeader(baLowNibble));
		// 768 is the largest length accepted and 16 the smallest without flag 0x80. With that
		// flag, 27 is still too short.
		assertFalse(RPCControlManager.ValidateRPCHeader(Header(75, 769, 0)));
		assertFalse(RPCControlManager.ValidateRPCHeader(Header(75, 15, 0)));
		assertFalse(RPCControlManager.ValidateRPCHeader(Header(75, 27, 0x80)));
	}

	@Test
	public void testErrorString() {
		// A known code prints its name after the number, and an unknown one prints the number a
		// second time.
		assertEquals("(-1151): RPCE_SERVICE_NOT_FOUND", new RPCCaller.RPCException(-1151).toString());
		assertEquals("(-5): -5", new RPCCaller.RPCException(-5).toString());
	}
}
