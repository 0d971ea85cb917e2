/*
 * Tests RPCAddress parsing and the shared RPCConnectionManager, using plain ServerSockets on the
 * loopback interface as peers. testParse checks that spaces are trimmed and that the default port
 * is used. It also checks address equality, which the connection map relies on, binding to the
 * local address given before '@', and refusal of a scheme other than tcp. The second test opens
 * two connections and checks that OnExit closes both of them.
 */
package rpcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RPCConnectionTest {

	@Test
	public void testParse() throws Exception {
		// The surrounding spaces are trimmed, and the trailing device name does not change the
		// host or the port.
		RPCAddress theAddress = RPCAddress.getAddress(" tcp://10.1.1.100:100/devName ");
		assertEquals("10.1.1.100", theAddress.getHostName());
		assertEquals(100, theAddress.getPort());
		// With no port in the address, 135 is used.
		assertEquals(135, RPCAddress.getAddress("tcp://host/dev").getPort());
		// the connection map's key: the same address is equal, two with the same hash are not
		assertEquals(RPCAddress.getAddress("tcp://127.0.0.1:1031/a"), RPCAddress.getAddress("tcp://127.0.0.1:1031/b"));
		assertNotEquals(RPCAddress.getAddress("tcp://127.0.0.1:1031"), RPCAddress.getAddress("tcp://127.0.0.2:1000"));

		try (ServerSocket thePeer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			thePeer.setSoTimeout(5000);
			// The address before '@' is the one the client socket binds to, so the accepting side
			// sees it as the peer's address.
			RPCAddress theLocalAddress = RPCAddress.getAddress("127.0.0.2@tcp://127.0.0.1:" + thePeer.getLocalPort() + "/dev");
			// Send opens the connection on first use, and the 16 zero bytes are not inspected
			// here.
			RPCConnectionManager.getInstance().Send(theLocalAddress, new byte[16]);
			try (Socket theSocket = thePeer.accept()) {
				assertEquals("127.0.0.2", theSocket.getInetAddress().getHostAddress());
			}
		}

		try {
			// Only tcp is accepted, and any other scheme throws IOException.
			RPCAddress.getAddress("udp://127.0.0.1:100");
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void testOnExitClosesEveryConnection() throws Exception {
		try (ServerSocket thePeer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			thePeer.setSoTimeout(5000);
			RPCConnectionManager.getInstance().Send(RPCAddress.getAddress("tcp://127.0.0.1:" + thePeer.getLocalPort()), new byte[16]);
			// localhost and the numeric address are separate keys, so a second connection is
			// opened. The second accept would otherwise time out after 5 s.
			RPCConnectionManager.getInstance().Send(RPCAddress.getAddress("tcp://localhost:" + thePeer.getLocalPort()), new byte[16]);
			try (Socket theFirst = thePeer.accept(); Socket theSecond = thePeer.accept()) {
				RPCConnectionManager.getInstance().OnExit();
				theFirst.setSoTimeout(5000);
				theSecond.setSoTimeout(5000);
				// each read ends at the end of the stream; a connection left open times it out
				theFirst.getInputStream().readAllBytes();
				theSecond.getInputStream().readAllBytes();
			}
		}
	}
}
