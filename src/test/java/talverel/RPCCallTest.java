/*
 * Tests RPCCaller as the InvocationHandler behind a Proxy. The name of the interface method
 * becomes the RPC method name, the arguments are packed into the request, and the reply is
 * unpacked into the declared return type. NFSCaller calls go to the fixture's LFSServer, which
 * serves only NFSAccess. WireCaller calls go to CapturingPeer, which records each raw request so
 * testWireFormat can check how every argument type is laid out. The other tests cover the sync
 * timeout, async replies sent to a registered handler, reconnecting after a restart and NFSMessage
 * range checks.
 */
package talverel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lfsserver.LFSServer;

import org.junit.Test;

import rpcclient.RPCAddress;
import rpcclient.RPCCaller;
import rpcclient.RPCControlManager;
import talverel.LFSControlManager.NFSMessage;

/**
 * Drives RPCCaller as its callers do, through a java.lang.reflect.Proxy.
 */
public class RPCCallTest extends LFSServerFixture {

	/**
	 * NFSUnserved has the same signature as NFSAccess but names a method that the server does not
	 * serve.
	 */
	public interface NFSCaller {
		NFSMessage NFSAccess(NFSMessage theNFSMessage) throws RPCCaller.RPCException;

		NFSMessage NFSUnserved(NFSMessage theNFSMessage) throws RPCCaller.RPCException;
	}

	/**
	 * CapturingPeer answers these in call order: Put gets the int body, Flags the single byte,
	 * Longs the two longs and Name the UTF-8 string.
	 */
	public interface WireCaller {
		int Put(boolean bFlag, boolean[] baFlags, byte yValue, short sValue, int iValue, float fValue,
				long lValue, double dValue, short[] saValues, NFSMessage theNFSMessage) throws RPCCaller.RPCException;

		boolean[] Flags() throws RPCCaller.RPCException;

		long[] Longs() throws RPCCaller.RPCException;

		String Name() throws RPCCaller.RPCException;
	}

	@SuppressWarnings("unchecked")
	private static <T> T Proxy(Class<T> clsInterface, RPCCaller theCaller, int iPort) throws IOException {
		// The caller is bound to the address before the proxy is made, and every interface method
		// then goes through it.
		theCaller.setRemoteAddr(RPCAddress.getAddress("tcp://127.0.0.1:" + iPort));
		return (T) Proxy.newProxyInstance(clsInterface.getClassLoader(), new Class<?>[]{clsInterface}, theCaller);
	}

	/**
	 * Builds a STAT request whose data is the path plus a terminating zero. The byte count matches
	 * the data length, so all of it is sent.
	 */
	private static NFSMessage Stat(String strPath) throws IOException {
		NFSMessage theNFSMessage = new NFSMessage();
		theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_STAT.ordinal();
		theNFSMessage.m_baDataBuffer = (strPath + "\0").getBytes("UTF-8");
		theNFSMessage.m_iBytesWrite = theNFSMessage.m_baDataBuffer.length;
		return theNFSMessage;
	}

	@Test
	public void testSyncCall() throws Exception {
		Files.write(new File(m_theRoot.getRoot(), "f.bin").toPath(), new byte[77]);
		NFSCaller theProxy = Proxy(NFSCaller.class, new RPCCaller(), m_theServer.getPort());
		NFSMessage theReply = theProxy.NFSAccess(Stat("/f.bin"));
		assertEquals(0, theReply.m_iResult);
		// The 20 bytes are five ints, and the one at offset 4 is the size, 77.
		assertEquals(20, theReply.m_iBytesRead);
		assertEquals(77, RPCCaller.RPCIntFromBytesArray(theReply.m_baDataBuffer, theReply.m_iDataBufferOffset + 4));

		try {
			// The server puts RPCE_SERVICE_NOT_FOUND in the reply, and the proxy throws it as an
			// RPCException.
			theProxy.NFSUnserved(Stat("/f.bin"));
			fail();
		} catch (RPCCaller.RPCException e) {
			assertEquals(RPCCaller.RPCE_SERVICE_NOT_FOUND, e.getErrorCode());
		}

		long lStart = System.currentTimeMillis();
		try (ServerSocket theSilentPeer = Listener()) {
			RPCCaller theCaller = new RPCCaller();
			// With 300 ms and a listener that never answers, the call fails with
			// RPCE_CLIENT_TIMEOUT after at least that long.
			theCaller.setTimeout(300);
			Proxy(NFSCaller.class, theCaller, theSilentPeer.getLocalPort()).NFSAccess(Stat("/f.bin"));
			fail();
		} catch (RPCCaller.RPCException e) {
			assertEquals(RPCCaller.RPCE_CLIENT_TIMEOUT, e.getErrorCode());
			assertTrue(System.currentTimeMillis() - lStart >= 300);
		}
	}

	@Test
	public void testAsyncCall() throws Exception {
		BlockingQueue<Integer> theContexts = new LinkedBlockingQueue<Integer>();
		// The handler gets each reply buffer. The int at offset 4 is the context the caller sent,
		// because the reply copies bytes 4 to 11 of the request.
		int iCallerPoint = RPCControlManager.Instance().RegisterAsyncCallResponseHandler(
				(baBuffer, iPoint) -> theContexts.add(RPCCaller.RPCIntFromBytesArray(baBuffer, 4)));
		RPCCaller theCaller = new RPCCaller();
		NFSCaller theProxy = Proxy(NFSCaller.class, theCaller, m_theServer.getPort());
		// In async mode the proxy returns null at once, and the reply goes to the handler at
		// iCallerPoint carrying context 4242.
		theCaller.setSyncCallFlag(false);
		theCaller.setCallerPoint(iCallerPoint);
		theCaller.setContext(4242);
		assertNull(theProxy.NFSAccess(Stat("/none")));
		assertEquals(Integer.valueOf(4242), theContexts.poll(5, TimeUnit.SECONDS));

		RPCControlManager.Instance().UnregisterAsyncCallResponseHandler(iCallerPoint);
		// No handler is registered now, so this reply must not reach theContexts.
		theProxy.NFSAccess(Stat("/none"));
		// replies on one connection come in order: once the sync reply is back, the async one was
		// dispatched too
		theCaller.setSyncCallFlag(true);
		theProxy.NFSAccess(Stat("/none"));
		assertTrue(theContexts.isEmpty());
	}

	@Test
	public void testReconnect() throws Exception {
		int iPort = m_theServer.getPort();
		NFSCaller theProxy = Proxy(NFSCaller.class, new RPCCaller(), iPort);
		// A missing file gives LFSERR_FILE_NOT_FOUND in m_iResult, not an exception.
		assertEquals(LFSFile.LFSERR_FILE_NOT_FOUND, theProxy.NFSAccess(Stat("/none")).m_iResult);
		m_theServer.stop();
		m_theServer = new LFSServer(iPort, m_theRoot.getRoot());
		// time for the client to see the dropped connection
		Thread.sleep(500);
		// The same proxy works again with no explicit reconnect.
		assertEquals(LFSFile.LFSERR_FILE_NOT_FOUND, theProxy.NFSAccess(Stat("/none")).m_iResult);
	}

	/**
	 * A peer that captures each request and answers it with the next of the given bodies.
	 */
	static ServerSocket CapturingPeer(List<byte[]> theRequests, byte[]... baBodies) throws IOException {
		// Accepts a single connection and answers exactly as many requests as there are bodies
		// before closing it. The reply copies bytes 4 to 11 of the request, adds a zero status
		// int, and keeps only bits 1 to 6 of byte 3.
		ServerSocket thePeer = Listener();
		new Thread(() -> {
			try (Socket theSocket = thePeer.accept()) {
				DataInputStream theInput = new DataInputStream(theSocket.getInputStream());
				OutputStream theOutput = theSocket.getOutputStream();
				for (byte[] baBody : baBodies) {
					byte[] baRequest = new byte[12];
					theInput.readFully(baRequest);
					// The 13-bit length is the high nibble of byte 1, then byte 2, then bit 0 of
					// byte 3. The Put request of 92 bytes (0x5c) arrives as 0xc0 and 0x05.
					int iLength = ((baRequest[1] >> 4) & 0xf) | ((baRequest[2] & 0xff) << 4) | ((baRequest[3] & 1) << 12);
					baRequest = Arrays.copyOf(baRequest, iLength);
					theInput.readFully(baRequest, 12, iLength - 12);
					theRequests.add(baRequest);
					// The 16 bytes are the 12-byte header plus the zero status int.
					int iReplyLength = 16 + baBody.length;
					ByteBuffer theReply = ByteBuffer.allocate(iReplyLength).order(ByteOrder.LITTLE_ENDIAN);
					theReply.put((byte) 75).put((byte) ((iReplyLength & 0xf) << 4)).put((byte) (iReplyLength >> 4))
							.put((byte) (baRequest[3] & 0x7e)).put(baRequest, 4, 8).putInt(0).put(baBody);
					theOutput.write(theReply.array());
				}
			} catch (IOException e) {
			}
		}).start();
		return thePeer;
	}

	@Test
	public void testWireFormat() throws Exception {
		List<byte[]> theRequests = Collections.synchronizedList(new ArrayList<byte[]>());
		// Bodies are little-endian, the byte order RPCCaller uses for results.
		ByteBuffer theInt = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-123456);
		ByteBuffer theLongs = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(-2L).putLong(1L << 40);
		try (ServerSocket thePeer = CapturingPeer(theRequests, theInt.array(), new byte[]{(byte) 0x85},
				theLongs.array(), "héllo".getBytes("UTF-8"))) {
			RPCCaller theCaller = new RPCCaller();
			theCaller.setContext(99);
			WireCaller theProxy = Proxy(WireCaller.class, theCaller, thePeer.getLocalPort());
			NFSMessage theNFSMessage = new NFSMessage();
			theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_WRITE.ordinal();
			theNFSMessage.m_hRemoteFile = 5;
			theNFSMessage.m_lOffset = 3000000000L;
			theNFSMessage.m_iBytesWrite = 3;
			theNFSMessage.m_baDataBuffer = new byte[]{9, 8, 7, 6};
			theNFSMessage.m_iDataBufferOffset = 1;
			// One request carries every scalar type, a boolean array, a short array and an
			// NFSMessage.
			assertEquals(-123456, theProxy.Put(true, new boolean[]{true, false, true}, (byte) -2, (short) -300,
					0x12345678, 1.5f, -5L, 2.25, new short[]{1, -1}, theNFSMessage));
			// The byte 0x85 unpacks into eight booleans, lowest bit first, with bits 0, 2 and 7
			// set.
			assertArrayEquals(new boolean[]{true, false, true, false, false, false, false, true}, theProxy.Flags());
			assertArrayEquals(new long[]{-2L, 1L << 40}, theProxy.Longs());
			assertEquals("héllo", theProxy.Name());
		}

		ByteBuffer theRequest = ByteBuffer.wrap(theRequests.get(0)).order(ByteOrder.LITTLE_ENDIAN);
		// Length is 28 header bytes, 1 boolean, 1 byte packing three booleans, 1 byte, 2 for the
		// short, 4 for the int, 4 for the float, 8 for the long and 8 for the double. Then come 4
		// for two shorts, the 28-byte NFS message and its 3 data bytes, 92 in all.
		int iLength = 28 + 1 + 1 + 1 + 2 + 4 + 4 + 8 + 8 + 4 + 28 + 3;
		assertEquals(iLength, theRequest.capacity());
		assertEquals(75, theRequest.get(0));
		assertEquals(iLength, ((theRequest.get(1) >> 4) & 0xf) | ((theRequest.get(2) & 0xff) << 4));
		// Bit 0 of byte 3 holds length bit 12, so it is masked off before the flags are compared.
		assertEquals(0x20 | 0x40 | 0x80, theRequest.get(3) & 0xfe);
		assertEquals(99, theRequest.getInt(4));
		// The method name starts at byte 12, and byte 15, right after "Put", is its terminating
		// zero.
		assertEquals("Put", new String(theRequests.get(0), 12, 3, "UTF-8"));
		assertEquals(0, theRequest.get(15));
		assertEquals(10000, theRequest.getInt(24));
		theRequest.position(28);
		assertEquals(1, theRequest.get());
		// The three booleans travel in one byte, bit 0 first, so true, false, true becomes 5.
		assertEquals(5, theRequest.get());
		assertEquals(-2, theRequest.get());
		assertEquals(-300, theRequest.getShort());
		assertEquals(0x12345678, theRequest.getInt());
		assertEquals(1.5f, theRequest.getFloat(), 0);
		assertEquals(-5L, theRequest.getLong());
		assertEquals(2.25, theRequest.getDouble(), 0);
		assertEquals(1, theRequest.getShort());
		assertEquals(-1, theRequest.getShort());
		int[] iaFields = new int[7];
		for (int iIndex = 0; iIndex < 7; iIndex++) {
			iaFields[iIndex] = theRequest.getInt();
		}
		// The message is seven ints: class 6, local handle -1, remote handle 5, offset, open flag,
		// bytes written 3 and bytes read 0. 3000000000 is above Integer.MAX_VALUE but fits in 32
		// unsigned bits, so it goes out as the same four bytes.
		assertArrayEquals(new int[]{6, -1, 5, (int) 3000000000L, 0, 3, 0}, iaFields);
		// Only m_iBytesWrite bytes from m_iDataBufferOffset are sent, which is 8, 7, 6 and not the
		// leading 9.
		assertArrayEquals(new byte[]{8, 7, 6}, new byte[]{theRequest.get(), theRequest.get(), theRequest.get()});
	}

	@Test
	public void testNFSMessageRangeChecks() throws Throwable {
		NFSMessage theNFSMessage = new NFSMessage();
		byte[] baBuffer = new byte[100];
		theNFSMessage.m_iIOClass = 10;
		// An unknown class is an internal error, while bad offsets and counts below are invalid
		// parameters.
		assertSerializeFails(theNFSMessage, baBuffer, LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
		theNFSMessage.m_iIOClass = 0;
		// 4294967296 is 2^32 and no longer fits in the 32-bit offset field.
		theNFSMessage.m_lOffset = 4294967296L;
		assertSerializeFails(theNFSMessage, baBuffer, LFSFile.LFSERR_INVALID_PARAMETER);
		theNFSMessage.m_lOffset = 0;
		theNFSMessage.m_iBytesRead = -1;
		assertSerializeFails(theNFSMessage, baBuffer, LFSFile.LFSERR_INVALID_PARAMETER);
		theNFSMessage.m_iBytesRead = 0;
		theNFSMessage.m_iBytesWrite = 5;
		theNFSMessage.m_baDataBuffer = new byte[5];
		theNFSMessage.m_iDataBufferOffset = 1;
		// Offset 1 plus 5 bytes needs 6, but the buffer holds only 5.
		assertSerializeFails(theNFSMessage, baBuffer, LFSFile.LFSERR_INVALID_PARAMETER);

		// a negative result resets the other fields; bytes read past the buffer are refused
		ByteBuffer theReply = ByteBuffer.wrap(baBuffer).order(ByteOrder.LITTLE_ENDIAN);
		// In order the fields are class 7, local handle 1, remote handle 2, offset 50, result
		// -2014, bytes written 3 and bytes read 4.
		theReply.putInt(7).putInt(1).putInt(2).putInt(50).putInt(-2014).putInt(3).putInt(4);
		NFSMessage theReceived = new NFSMessage();
		theReceived.Deserialize(baBuffer, 0);
		assertEquals(-2014, theReceived.m_iResult);
		assertEquals(4294967295L, theReceived.m_lOffset);
		assertEquals(0, theReceived.m_iBytesRead);
		// The result is now 0, and bytes read of 73 exceeds the 100 - 28 = 72 bytes that follow
		// the message.
		theReply.putInt(16, 0).putInt(24, 73);
		assertDeserializeFails(baBuffer, LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
		theReply.putInt(0, 10);
		assertDeserializeFails(baBuffer, LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
	}

	private static void assertSerializeFails(NFSMessage theNFSMessage, byte[] baBuffer, int iErrorCode) throws Throwable {
		try {
			// The 100-byte buffer has room, so each failure comes from a field check and not from
			// running out of space.
			theNFSMessage.Serialize(baBuffer, 0);
			fail();
		} catch (LFSFile.LFSException e) {
			assertEquals(iErrorCode, e.getErrorCode());
		}
	}

	private static void assertDeserializeFails(byte[] baBuffer, int iErrorCode) throws Throwable {
		try {
			new NFSMessage().Deserialize(baBuffer, 0);
			fail();
		} catch (LFSFile.LFSException e) {
			assertEquals(iErrorCode, e.getErrorCode());
		}
	}
}
