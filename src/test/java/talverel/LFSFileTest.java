/*
 * Exercises LFSFile end to end against the LFSServer that the fixture starts on a temporary
 * folder. Results are checked both through the API and on the local files. Silent listeners and
 * RPCCallTest's capturing peer play servers that never answer or that answer with a bad body,
 * which reaches the timeout, cancel and internal-error paths. Each failure is checked by its
 * LFSException error code through assertFails.
 */
package talverel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import lfsserver.LFSServer;

import org.junit.Test;

import rpcclient.RPCAddress;
import rpcclient.RPCCaller;

public class LFSFileTest extends LFSServerFixture {

	/**
	 * Builds a fresh LFSFile on the fixture server's current port, so it also follows a server
	 * that a test has replaced.
	 */
	private LFSFile RemoteFile(String strPath) throws Exception {
		return new LFSFile(RPCAddress.getAddress("tcp://127.0.0.1:" + m_theServer.getPort()), strPath);
	}

	/**
	 * Passes only when the call throws LFSException with exactly this code. Any other exception
	 * propagates and fails the test, and so does the AssertionError from fail, which is not caught
	 * here.
	 */
	private static void assertFails(int iErrorCode, ThrowingRunnable theCall) throws Exception {
		try {
			theCall.run();
			fail("expected error " + iErrorCode);
		} catch (LFSFile.LFSException e) {
			assertEquals(iErrorCode, e.getErrorCode());
		}
	}

	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test(timeout = 20000)
	public void testOpenClose() throws Exception {
		LFSFile theFile = RemoteFile("/dir/a.txt");
		// RECURSIVE lets the open create the missing dir folder first, which the isFile check
		// below confirms.
		theFile.open(LFSFile.LFS_OPEN_WITH_CREATE | LFSFile.LFS_OPEN_WITH_TRUNCATE | LFSFile.LFS_OPEN_WITH_RECURSIVE);
		assertTrue(theFile.isOpen());
		assertTrue(new File(m_theRoot.getRoot(), "dir/a.txt").isFile());
		theFile.close();
		assertFalse(theFile.isOpen());

		assertFails(LFSFile.LFSERR_FILE_NOT_FOUND, () -> RemoteFile("/missing.txt").open(0));

		// a reply whose body names no IO class fails the open instead of leaving it waiting
		byte[] baBadClass = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(10).array();
		// The peer answers the open once with this body and then closes the connection.
		try (ServerSocket thePeer = RPCCallTest.CapturingPeer(new ArrayList<byte[]>(), baBadClass)) {
			LFSFile theOther = new LFSFile(RPCAddress.getAddress("tcp://127.0.0.1:" + thePeer.getLocalPort()), "/x");
			assertFails(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR, () -> theOther.open(0));
		}
	}

	@Test
	public void testWriteRead() throws Exception {
		byte[] baData = new byte[1300];
		new Random(7).nextBytes(baData);
		LFSFile theFile = RemoteFile("/data.bin");
		theFile.open(LFSFile.LFS_OPEN_WITH_CREATE);
		// A count of -1 writes from the offset to the end of the array. 1300 bytes cannot fit in
		// one request of at most 768 bytes, so this also covers a write split over several calls.
		assertEquals(1300, theFile.write(baData, 0, -1));
		assertArrayEquals(baData, Files.readAllBytes(new File(m_theRoot.getRoot(), "data.bin").toPath()));

		theFile.seek(0);
		byte[] baRead = new byte[1300];
		// The server sends at most 512 bytes per reply, so getting all 1300 means read keeps
		// asking until the count is met.
		assertEquals(1300, theFile.read(baRead, 0, 1300));
		assertArrayEquals(baData, baRead);

		theFile.seek(1000);
		// From offset 1000 only 300 bytes remain, and read returns that short count instead of
		// failing at the end of the file.
		assertEquals(300, theFile.read(baRead, 0, 1300));
		theFile.close();
	}

	@Test
	public void testSeekTruncate() throws Exception {
		LFSFile theFile = RemoteFile("/t.txt");
		theFile.open(LFSFile.LFS_OPEN_WITH_CREATE);
		theFile.write("0123456789".getBytes("UTF-8"), 0, -1);
		assertEquals(4, theFile.seek(4));
		// seek returns the new position and truncate returns the new length. Truncating
		// "0123456789" at 6 keeps "012345".
		assertEquals(6, theFile.truncate(6));
		theFile.close();
		assertEquals(6, new File(m_theRoot.getRoot(), "t.txt").length());
	}

	@Test
	public void testIOControl() throws Exception {
		LFSFile theFile = RemoteFile("/dev.ctl");
		theFile.open(LFSFile.LFS_OPEN_WITH_CREATE);
		byte[] baData = {1, 2, 3, 4, 0, 0, 0, 0};
		// The server echoes the bytes it is sent, so the count is 4 and the buffer's contents stay
		// the same.
		assertEquals(4, theFile.IOControl(baData, 4, 8));
		assertArrayEquals(new byte[]{1, 2, 3, 4, 0, 0, 0, 0}, baData);
		theFile.close();
	}

	@Test
	public void testStatDelete() throws Exception {
		File theLocal = m_theRoot.newFile("s.txt");
		Files.write(theLocal.toPath(), new byte[123]);
		LFSFile theFile = RemoteFile("/s.txt");
		// stat needs no open and works by path alone.
		LFSFile.LFSFileInfo theInfo = theFile.stat();
		assertEquals(0, theInfo.m_iAttributes);
		assertEquals(123, theInfo.m_lSize);
		// Times come back in whole seconds, so the local milliseconds are divided by 1000.
		assertEquals(theLocal.lastModified() / 1000, theInfo.m_lTimeModified);

		theFile.delete();
		assertFalse(theLocal.exists());
		assertFails(LFSFile.LFSERR_FILE_NOT_FOUND, () -> theFile.stat());
	}

	@Test
	public void testIOCB() throws Exception {
		LFSFile theFile = RemoteFile("/iocb.txt");
		theFile.open(LFSFile.LFS_OPEN_WITH_CREATE);
		LFSFile.LFSIOCB theIOCB = new LFSFile.LFSIOCB();
		// With an IOCB the call returns -1 at once, and the outcome arrives later in the IOCB.
		assertEquals(-1, theFile.write(new byte[700], 0, 700, theIOCB));
		assertTrue(theIOCB.WaitForComplete(5000));
		assertEquals(0, theIOCB.getResult());
		assertEquals(700, theIOCB.getBytesWrite());
		// The offset is the position after the write: 0 + 700.
		assertEquals(700, theIOCB.getOffset());
		theFile.close();

		// Nothing ever accepts on this listener, so the open below stays pending until it is
		// cancelled.
		try (ServerSocket theSilentPeer = Listener()) {
			LFSFile theOther = new LFSFile(RPCAddress.getAddress("tcp://127.0.0.1:" + theSilentPeer.getLocalPort()), "/x");
			theOther.open(LFSFile.LFS_OPEN_WITH_CREATE, theIOCB);
			assertFalse(theIOCB.getCompleteFlag());
			// IOCancel completes the pending IOCB on the caller's side with LFSERR_IO_CANCEL.
			LFSFile.IOCancel(theIOCB);
			assertTrue(theIOCB.getCompleteFlag());
			assertEquals(LFSFile.LFSERR_IO_CANCEL, theIOCB.getResult());

			// an interrupted blocking call is cancelled, and the thread keeps its interrupt
			Thread theCaller = Thread.currentThread();
			// This thread interrupts the test thread while the blocking open below waits for a
			// reply.
			new Thread(() -> {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				theCaller.interrupt();
			}).start();
			assertFails(LFSFile.LFSERR_IO_CANCEL, () -> theOther.open(LFSFile.LFS_OPEN_WITH_CREATE));
			assertTrue(Thread.interrupted());
		}
	}

	@Test(timeout = 20000)
	public void testIOTimeout() throws Exception {
		try (ServerSocket theSilentPeer = Listener()) {
			LFSFile theFile = new LFSFile(RPCAddress.getAddress("tcp://127.0.0.1:" + theSilentPeer.getLocalPort()), "/x");
			long lStart = System.currentTimeMillis();
			assertFails(LFSFile.LFSERR_IO_TIMEOUT, () -> theFile.open(LFSFile.LFS_OPEN_WITH_CREATE));
			// The blocking open gives up only after the respond timeout, and 9 s leaves slack for
			// timer granularity.
			assertTrue(System.currentTimeMillis() - lStart >= 9000);
		}
	}

	@Test(timeout = 60000)
	public void testKeepAlive() throws Exception {
		int iPort = m_theServer.getPort();
		LFSFile theFileA = RemoteFile("/a.txt");
		LFSFile theFileB = RemoteFile("/b.txt");
		// Both files share one connection because their addresses are equal.
		theFileA.open(LFSFile.LFS_OPEN_WITH_CREATE | LFSFile.LFS_OPEN_WITH_KEEPALIVE);
		theFileB.open(LFSFile.LFS_OPEN_WITH_CREATE | LFSFile.LFS_OPEN_WITH_KEEPALIVE);
		// past the 10 s respond timeout, the keep-alive replies keep both open
		Thread.sleep(11000);
		assertTrue(theFileA.isOpen() && theFileB.isOpen());

		// Stopping the server drops the connection, and both files must notice it and count as
		// closed within 15 s.
		m_theServer.stop();
		long lDeadline = System.currentTimeMillis() + 15000;
		while ((theFileA.isOpen() || theFileB.isOpen()) && System.currentTimeMillis() < lDeadline) {
			Thread.sleep(100);
		}
		assertFalse(theFileA.isOpen() || theFileB.isOpen());
		// With the server gone, the open fails with RPCCaller's client exception code, carried in
		// an LFSException.
		assertFails(RPCCaller.RPCE_CLIENT_EXCEPTION, () -> theFileA.open(0));

		// A new server on the same port lets the same LFSFile open again without any other step.
		m_theServer = new LFSServer(iPort, m_theRoot.getRoot());
		theFileA.open(0);
		assertTrue(theFileA.isOpen());
		theFileA.close();
	}

	@Test
	public void testArgumentChecks() throws Exception {
		LFSFile theFile = RemoteFile("/args.txt");
		byte[] baBuffer = new byte[10];
		// Before open, every handle-based call fails with LFSERR_INVALID_FILE.
		assertFails(LFSFile.LFSERR_INVALID_FILE, () -> theFile.read(baBuffer, 0, 10));
		assertFails(LFSFile.LFSERR_INVALID_FILE, () -> theFile.seek(0));
		assertFails(LFSFile.LFSERR_INVALID_FILE, () -> theFile.close());

		theFile.open(LFSFile.LFS_OPEN_WITH_CREATE);
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.write(null, 0, 1));
		// Offset 10 on a 10-byte buffer and 5 + 6 past its end are both out of range. A count of 0
		// is refused too.
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.write(baBuffer, 10, 1));
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.write(baBuffer, 5, 6));
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.read(baBuffer, -1, 1));
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.read(baBuffer, 0, 0));
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.seek(-1));
		// A count of 513 is refused even though the buffer holds 600 bytes.
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.IOControl(new byte[600], 513, 0));
		assertFails(LFSFile.LFSERR_INVALID_PARAMETER, () -> theFile.IOControl(baBuffer, 0, 0));
		theFile.close();

		// 512 characters, with no leading '/', is already over the path limit.
		char[] caLongPath = new char[512];
		java.util.Arrays.fill(caLongPath, 'a');
		assertFails(LFSFile.LFSERR_INVALID_PATH_NAME, () -> RemoteFile(new String(caLongPath)).open(LFSFile.LFS_OPEN_WITH_CREATE));
	}
}
