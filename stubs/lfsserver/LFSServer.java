/*
 * Stand-in for the device's remote file server: not the real server. It answers the library's
 * NFSAccess RPC requests on 127.0.0.1 and does the file work on files under a local root folder.
 * Run: java stubs/lfsserver/LFSServer.java PORT ROOT_DIR (port 0 picks a free one; it is printed).
 */
package lfsserver;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LFSServer {

	private static final int RPC_MESSAGE_MAX_SIZE = 768;
	private static final int RPCE_SERVICE_NOT_FOUND = -1151;
	private static final int NFS_DATA_BLOCK_SIZE = 512;
	private static final long LFS_INVALID_OFFSET = 0xFFFFFFFFL;
	private static final int LFS_OPEN_WITH_CREATE = 0x08000000;
	private static final int LFS_OPEN_WITH_TRUNCATE = 0x04000000;
	private static final int LFS_OPEN_WITH_RECURSIVE = 0x02000000;
	private static final int LFSERR_IO_END_OF_FILE = -2005;
	private static final int LFSERR_INVALID_HANDLE = -2010;
	private static final int LFSERR_FILE_NOT_FOUND = -2014;
	private static final int LFSERR_PATH_NAME_NOT_FOUND = -2016;
	private static final int LFSERR_SYSTEM_INTERNAL_ERROR = -2019;

	// NFS classes by the ordinal of LFSControlManager.LFSIOClass
	private static final int KEEPALIVE = 0, STAT = 1, OPEN = 2, CLOSE = 3, SEEK = 4, TRUNCATE = 5,
			WRITE = 6, READ = 7, IOCONTROL = 8, DELETE = 9;

	private final ServerSocket m_theServerSocket;
	private final File m_fileRoot;
	private final Set<Socket> m_setSockets = ConcurrentHashMap.newKeySet();
	private final Map<Integer, RandomAccessFile> m_mapFiles = new ConcurrentHashMap<Integer, RandomAccessFile>();
	private final AtomicInteger m_theHandleRecorder = new AtomicInteger();
	private final Thread m_theAcceptThread = new Thread(this::AcceptLoop, "LFSServer-accept");

	public LFSServer(int iPort, File fileRoot) throws IOException {
		m_fileRoot = fileRoot;
		m_theServerSocket = new ServerSocket(iPort, 50, InetAddress.getByName("127.0.0.1"));
		m_theAcceptThread.start();
	}

	public int getPort() {
		return m_theServerSocket.getLocalPort();
	}

	/**
	 * Closes the listening socket, every open connection and every open file. The port is free
	 * again once this returns.
	 */
	public void stop() {
		try {
			m_theServerSocket.close();
			m_theAcceptThread.join();
		} catch (IOException | InterruptedException e) {
		}
		for (Socket theSocket : m_setSockets) {
			try {
				theSocket.close();
			} catch (IOException e) {
			}
		}
		for (Integer hFile : m_mapFiles.keySet()) {
			Close(hFile);
		}
	}

	private void AcceptLoop() {
		try {
			while (true) {
				Socket theSocket = m_theServerSocket.accept();
				m_setSockets.add(theSocket);
				if (m_theServerSocket.isClosed()) {
					theSocket.close();
				}
				new Thread(() -> Serve(theSocket), "LFSServer-connection").start();
			}
		} catch (IOException e) {
			// the listening socket was closed
		}
	}

	/**
	 * Reads one request after another: the 12-byte header, then the rest of the declared length.
	 * A header that breaks the library's rules closes the connection.
	 */
	private void Serve(Socket theSocket) {
		try {
			DataInputStream theInput = new DataInputStream(theSocket.getInputStream());
			OutputStream theOutput = theSocket.getOutputStream();
			byte[] baHeader = new byte[12];
			while (true) {
				theInput.readFully(baHeader);
				int iLength = ((baHeader[1] >> 4) & 0x0f) | ((baHeader[2] & 0xff) << 4) | ((baHeader[3] & 0x01) << 12);
				int iMinLength = (baHeader[3] & 0x80) != 0 ? 28 : 16;
				if (baHeader[0] != 75 || (baHeader[1] & 0x0f) != 0 || iLength > RPC_MESSAGE_MAX_SIZE || iLength < iMinLength) {
					return;
				}
				byte[] baRequest = Arrays.copyOf(baHeader, iLength);
				theInput.readFully(baRequest, 12, iLength - 12);
				byte[] baReply = Answer(baRequest);
				if ((baRequest[3] & 0x40) != 0) {
					theOutput.write(baReply);
				}
			}
		} catch (IOException | RuntimeException e) {
			// peer closed, bad header or a body that does not parse: the connection ends
		} finally {
			m_setSockets.remove(theSocket);
			try {
				theSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private byte[] Answer(byte[] baRequest) {
		ByteBuffer theReply = ByteBuffer.allocate(RPC_MESSAGE_MAX_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		theReply.put((byte) 75).put((byte) 0).put((byte) 0).put((byte) (baRequest[3] & 0x7e));
		theReply.put(baRequest, 4, 8);
		String strMethod = new String(baRequest, 12, 11, StandardCharsets.UTF_8);
		if (strMethod.indexOf('\0') >= 0) {
			strMethod = strMethod.substring(0, strMethod.indexOf('\0'));
		}
		if (!"NFSAccess".equals(strMethod)) {
			theReply.putInt(RPCE_SERVICE_NOT_FOUND);
		} else {
			theReply.putInt(0);
			NFSAccess(ByteBuffer.wrap(baRequest, 28, baRequest.length - 28).order(ByteOrder.LITTLE_ENDIAN), theReply);
		}
		int iLength = theReply.position();
		byte[] baReply = Arrays.copyOf(theReply.array(), iLength);
		baReply[1] = (byte) ((iLength & 0x0f) << 4);
		baReply[2] = (byte) ((iLength >> 4) & 0xff);
		baReply[3] |= (byte) ((iLength >> 12) & 0x01);
		return baReply;
	}

	/**
	 * Reads the 28-byte NFS message (class, local handle, remote handle, offset, open flag, bytes
	 * written, bytes read) and its data, does the work and writes the reply message and any data.
	 */
	private void NFSAccess(ByteBuffer theRequest, ByteBuffer theReply) {
		int iClass = theRequest.getInt();
		int hLocalFile = theRequest.getInt();
		int hRemoteFile = theRequest.getInt();
		long lOffset = theRequest.getInt() & 0xFFFFFFFFL;
		int iOpenFlag = theRequest.getInt();
		int iBytesWrite = theRequest.getInt();
		int iBytesRead = theRequest.getInt();
		byte[] baData = new byte[iBytesWrite];
		theRequest.get(baData);

		int iResult = 0;
		int iBytesWritten = 0;
		byte[] baOut = new byte[0];
		try {
			RandomAccessFile theFile = m_mapFiles.get(hRemoteFile);
			if (iClass == STAT || iClass == OPEN || iClass == DELETE) {
				File theTarget = Resolve(baData);
				if (iClass == STAT) {
					if (!theTarget.exists()) {
						iResult = LFSERR_FILE_NOT_FOUND;
					} else {
						BasicFileAttributes theAttributes = Files.readAttributes(theTarget.toPath(), BasicFileAttributes.class);
						baOut = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
								.putInt(theAttributes.isDirectory() ? 0x10 : 0)
								.putInt((int) theAttributes.size())
								.putInt((int) (theAttributes.creationTime().toMillis() / 1000))
								.putInt((int) (theAttributes.lastModifiedTime().toMillis() / 1000))
								.putInt((int) (theAttributes.lastAccessTime().toMillis() / 1000)).array();
					}
				} else if (iClass == DELETE) {
					if (!theTarget.exists()) {
						iResult = LFSERR_FILE_NOT_FOUND;
					} else {
						Files.delete(theTarget.toPath());
					}
				} else if (!theTarget.getParentFile().isDirectory() && (iOpenFlag & LFS_OPEN_WITH_RECURSIVE) == 0) {
					iResult = LFSERR_PATH_NAME_NOT_FOUND;
				} else if (!theTarget.exists() && (iOpenFlag & LFS_OPEN_WITH_CREATE) == 0) {
					iResult = LFSERR_FILE_NOT_FOUND;
				} else {
					theTarget.getParentFile().mkdirs();
					RandomAccessFile theNewFile = new RandomAccessFile(theTarget, "rw");
					if ((iOpenFlag & LFS_OPEN_WITH_TRUNCATE) != 0) {
						theNewFile.setLength(0);
					}
					hRemoteFile = m_theHandleRecorder.incrementAndGet();
					m_mapFiles.put(hRemoteFile, theNewFile);
					lOffset = 0;
				}
			} else if (theFile == null) {
				iResult = LFSERR_INVALID_HANDLE;
			} else if (iClass == CLOSE) {
				Close(hRemoteFile);
			} else if (iClass == IOCONTROL) {
				// no device here: the bytes sent come back
				iBytesWritten = iBytesWrite;
				baOut = Arrays.copyOf(baData, Math.min(iBytesRead, iBytesWrite));
			} else if (iClass != KEEPALIVE) {
				synchronized (theFile) {
					if (iClass == SEEK) {
						theFile.seek(lOffset);
					} else if (iClass == TRUNCATE) {
						theFile.setLength(lOffset);
						theFile.seek(lOffset);
					} else if (lOffset != LFS_INVALID_OFFSET) {
						theFile.seek(lOffset);
					}
					if (iClass == WRITE) {
						theFile.write(baData);
						iBytesWritten = baData.length;
					} else if (iClass == READ) {
						if (theFile.getFilePointer() >= theFile.length()) {
							iResult = LFSERR_IO_END_OF_FILE;
						} else {
							baOut = new byte[(int) Math.min(Math.min(iBytesRead, NFS_DATA_BLOCK_SIZE), theFile.length() - theFile.getFilePointer())];
							theFile.readFully(baOut);
						}
					}
					lOffset = theFile.getFilePointer();
				}
			}
		} catch (IOException e) {
			iResult = LFSERR_SYSTEM_INTERNAL_ERROR;
		}
		if (iResult < 0) {
			iBytesWritten = 0;
			baOut = new byte[0];
		}
		theReply.putInt(iClass).putInt(hLocalFile).putInt(hRemoteFile).putInt((int) lOffset)
				.putInt(iResult).putInt(iBytesWritten).putInt(baOut.length).put(baOut);
	}

	/**
	 * The path is UTF-8 up to its terminating zero, relative to the root with a leading '/' dropped.
	 */
	private File Resolve(byte[] baPath) {
		int iEnd = 0;
		while (iEnd < baPath.length && baPath[iEnd] != 0) {
			iEnd++;
		}
		String strPath = new String(baPath, 0, iEnd, StandardCharsets.UTF_8);
		return new File(m_fileRoot, strPath.startsWith("/") ? strPath.substring(1) : strPath);
	}

	private void Close(int hFile) {
		RandomAccessFile theFile = m_mapFiles.remove(hFile);
		if (theFile != null) {
			try {
				theFile.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws IOException {
		new File(args[1]).mkdirs();
		LFSServer theServer = new LFSServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println(theServer.getPort());
	}
}
