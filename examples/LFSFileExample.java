/*
 * Runs one full round trip on a remote file, and each step depends on the one before it. The file
 * is opened created and truncated, three UTF-8 lines are written, the position goes back to zero,
 * and the text is read into a buffer of the same length. It then prints the size from stat and
 * closes and deletes the file. Any LFSException sets exit status 1, and the connection manager is
 * shut down on both paths before System.exit.
 */
import java.nio.charset.StandardCharsets;

import rpcclient.RPCAddress;
import rpcclient.RPCConnectionManager;
import talverel.LFSFile;

/**
 * Writes a few lines to a remote file, reads them back, prints the size from stat, then closes
 * and deletes the file. Run: java -cp target/classes examples/LFSFileExample.java ADDRESS PATH
 */
public class LFSFileExample {

	public static void main(String[] args) throws Exception {
		int iExitStatus = 0;
		try {
			LFSFile theFile = new LFSFile(RPCAddress.getAddress(args[0]), args[1]);
			theFile.open(LFSFile.LFS_OPEN_WITH_CREATE | LFSFile.LFS_OPEN_WITH_TRUNCATE);

			byte[] baText = "first line\nsecond line\nthird line\n".getBytes(StandardCharsets.UTF_8);
			System.out.println("wrote " + theFile.write(baText, 0, baText.length) + " bytes");
			// The write leaves the position after the last byte, so without this seek the read
			// would start at the end of the file.
			theFile.seek(0);

			byte[] baRead = new byte[baText.length];
			int iBytesRead = theFile.read(baRead, 0, baRead.length);
			// read can return fewer bytes than asked for, so only the iBytesRead bytes that
			// arrived are decoded.
			System.out.print(new String(baRead, 0, iBytesRead, StandardCharsets.UTF_8));
			System.out.println("size: " + theFile.stat().m_lSize);

			theFile.close();
			theFile.delete();
		} catch (LFSFile.LFSException e) {
			System.err.println(e);
			iExitStatus = 1;
		}

		// the library's keep-alive timer would keep the JVM running
		RPCConnectionManager.getInstance().OnExit();
		System.exit(iExitStatus);
	}
}
