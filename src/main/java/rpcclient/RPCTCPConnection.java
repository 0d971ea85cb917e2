/*
 * Provides a TCP transport for RPC traffic. Connect opens a socket, optionally bound to a local
 * IP, then starts a sender thread and a receiver thread. The sender drains a bounded queue that
 * Send fills. The receiver reads 12-byte headers and their bodies and passes each whole packet to
 * RPCControlManager. Teardown can begin in Disconnect or in either thread, and the atomic flag
 * lets only the first of these run DisconnectImpl.
 */
package rpcclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RPCTCPConnection extends RPCConnection {

	/**
	 * Connect timeouts are in milliseconds, and getConnectionTimeOutBySystem picks one of them by
	 * operating system.
	 */
	private static final int _CONNECT_TIMEOUT = 3000;
	private static final int _CONNECT_TIMEOUT_NON_WINDOWS = 15000;
	/**
	 * If no buffer arrives within this many milliseconds, poll returns null, the length check in
	 * the sender throws, and the connection is torn down.
	 */
	private static final int _IDLE_TIMEOUT = 30000;
	private static final int _THREAD_TERMINATE_WAIT_TIMEOUT = 3000;
	/**
	 * Send uses a non-blocking offer, so it returns false once 16 buffers are waiting.
	 */
	private static final int _SEND_QUEUE_CAPACITY = 16;

	private Socket								m_theSocket;
	private InputStream							m_theInputStream;
	private OutputStream						m_theOutputStream;


	public RPCTCPConnection(RPCTCPAddress addrRemote) {
		super(addrRemote);
	}

	@Override
	public void obtainAccess() {
	}

	@Override
	public void Connect() {
		try {
			RPCTCPAddress theTCPAddress = (RPCTCPAddress) getRemoteAddr();
			if (theTCPAddress == null) {
				throw new IllegalArgumentException("invalid remote address");
			}
			m_theSocket = new Socket();
			String str_local = theTCPAddress.getLocIP( );
			if (str_local != null) {
				// Port 0 lets the operating system choose the local port, so only the source IP is
				// fixed.
				m_theSocket.bind(new InetSocketAddress(str_local, 0));
			}
			m_theSocket.connect(new InetSocketAddress(theTCPAddress.getHostName(), theTCPAddress.getPort()), getConnectionTimeOutBySystem());
			m_theInputStream = m_theSocket.getInputStream();
			m_theOutputStream = m_theSocket.getOutputStream();
			m_theSendThread = new Thread(new RPCTCPConnectionSender());
			m_theRecvThread = new Thread(new RPCTCPConnectionRecver());
			m_theSendThread.start();
			m_theRecvThread.start();
		}
		catch (Exception e) {
			// Cleans up the socket or threads that were created before the failure; this path does
			// not check the disconnecting flag.
			DisconnectImpl();
			throw new RuntimeException("connect fail", e);
		}
	}

	@Override
	public void Disconnect() {
		// getAndSet makes only the first caller run the teardown; later calls do nothing.
		if (!m_bDisconnectingFlag.getAndSet(true)) {
			DisconnectImpl();
		}
	}

	@Override
	public boolean Send(byte[] baSessionBuffer) {
		if (!m_bSendDequeInputLockFlag) {
			// Returns false when the queue is full or once teardown has locked input.
			return m_theSendQueue.offer(baSessionBuffer);
		}
		return false;
	}

	private void DisconnectImpl() {
		// stop the send thread first: block further input and wake it with a short sentinel buffer
		if (m_theSendThread != null && Thread.currentThread().getId() != m_theSendThread.getId()) {
			// Clearing the queue before the offer guarantees room for the one-byte sentinel, which
			// the sender treats as its stop signal.
			m_bSendDequeInputLockFlag = true;
			m_theSendQueue.clear();
			m_theSendQueue.offer(new byte[1]);
			try {
				m_theSendThread.join(_THREAD_TERMINATE_WAIT_TIMEOUT);
			}
			catch (InterruptedException e) {

			}
		}
		if (m_theSocket != null) {
			try {
				// Closing the socket unblocks the receiver's pending read, so the join below can
				// finish.
				m_theSocket.close();
			}
			catch (Exception e) {

			}
		}
		// A thread joining itself would only wait out the timeout, so the receiver skips this step
		// when it runs the teardown.
		if (m_theRecvThread != null && Thread.currentThread().getId() != m_theRecvThread.getId()) {
			try {
				m_theRecvThread.join(_THREAD_TERMINATE_WAIT_TIMEOUT);
			}
			catch (InterruptedException e) {
			}
		}
		getConnectionManager().RemoveConnection(this);
	}

	//================================================================================================
	//  send processor  & receive processor
	AtomicBoolean								m_bDisconnectingFlag = new AtomicBoolean();
	private BlockingQueue<byte[]>				m_theSendQueue = new ArrayBlockingQueue<byte[]>(_SEND_QUEUE_CAPACITY);
	/**
	 * Volatile so that Send on other threads sees the lock set by the teardown.
	 */
	private volatile boolean					m_bSendDequeInputLockFlag;
	private Thread								m_theSendThread;
	private Thread								m_theRecvThread;

	private class RPCTCPConnectionSender implements Runnable {

		@Override
		public void run() {
			try {
				Logger.getLogger(RPCTCPConnectionSender.class.getName()).log(Level.FINEST,
						getRemoteAddr().toString() + " send thread start ...");
				if (m_theOutputStream == null) {
					return;
				}
				try {
					while (true) {
						byte[] baSessionBuffer;
						baSessionBuffer = m_theSendQueue.poll(_IDLE_TIMEOUT, TimeUnit.MILLISECONDS);
						// Every buffer of 12 bytes or fewer ends the sender, so real packets must
						// be longer than the header.
						if (baSessionBuffer.length <= 12) {
							throw new RuntimeException("connection normal exit"); // exit the run and disconnect
						}
						m_theOutputStream.write(baSessionBuffer);
					}
				}
				catch (Exception e) {
					if (!m_bDisconnectingFlag.getAndSet(true)) {
						DisconnectImpl();
					}
				}
			}
			finally {
				Logger.getLogger(RPCTCPConnectionSender.class.getName()).log(Level.FINEST,
						getRemoteAddr().toString() + " send thread end !!!");
			}
		}

	}
	private class RPCTCPConnectionRecver implements Runnable {

		@Override
		public void run() {
			try {
				Logger.getLogger(RPCTCPConnectionRecver.class.getName()).log(Level.FINEST,
						getRemoteAddr().toString() + " recv thread start ...");
				if (m_theInputStream == null) {
					return;
				}
				try {
					byte[] baSessionBuffer = null;
					byte[] baSessionHeader = new byte[12];
					int iThisRecvedBytes;
					int iRecvedBytes = 0;
					int iPacketLength = 0;
					while (true) {
						// iRecvedBytes counts the bytes of the current packet, header included; it
						// stays below 12 while the header is still being read.
						if (iRecvedBytes < 12) {
							// recv header ...
							iThisRecvedBytes = m_theInputStream.read(baSessionHeader, iRecvedBytes, 12 - iRecvedBytes);
							if (iThisRecvedBytes <= 0) {
								throw new RuntimeException("connection normal exit");
							}
							iRecvedBytes += iThisRecvedBytes;
							if (12 == iRecvedBytes) {
								if (!RPCControlManager.ValidateRPCHeader(baSessionHeader)) {
									throw new SocketException();
								}
								iPacketLength = RPCControlManager.ParseRPCHeaderForLength(baSessionHeader);
								// A declared length below the header size cannot hold its own
								// header, so the connection is dropped.
								if (iPacketLength < 12) {
									throw new SocketException();
								}
								// the buffer grows with the bytes actually received, up to the declared length
								baSessionBuffer = Arrays.copyOf(baSessionHeader, Math.min(iPacketLength, 2 * 12));
							}
						}
						if (iRecvedBytes >= 12) {
							// recv left packet body ...
							if (iRecvedBytes == baSessionBuffer.length && baSessionBuffer.length < iPacketLength) {
								// The buffer doubles when full but never grows past the declared
								// length. For a length of 100 it grows 24, 48, 96, then 100.
								baSessionBuffer = Arrays.copyOf(baSessionBuffer,
										(int) Math.min((long) iPacketLength, 2L * baSessionBuffer.length));
							}
							iThisRecvedBytes = m_theInputStream.read(baSessionBuffer, iRecvedBytes, baSessionBuffer.length - iRecvedBytes);
							if (iThisRecvedBytes > 0) {
								iRecvedBytes += iThisRecvedBytes;
								// Reads never run past the buffer, and the buffer never exceeds
								// iPacketLength, so the count reaches this value exactly.
								if (iRecvedBytes == iPacketLength) {
									// a whole packet is received ...
									RPCControlManager.Instance().OnRPCResponse(baSessionBuffer);
									// The next header creates a new buffer with copyOf, so the
									// array passed to OnRPCResponse is not overwritten.
									iRecvedBytes = 0;
								}
							}
							else {
								throw new RuntimeException("connection normal exit");
							}
						}
					}
				}
				catch (Exception e) {
					// it will lead to send thread exit ... connection exit
					if (!m_bDisconnectingFlag.getAndSet(true)) {
						DisconnectImpl();
					}
				}
			}
			finally {
				Logger.getLogger(RPCTCPConnectionRecver.class.getName()).log(Level.FINEST,
						getRemoteAddr().toString() + " recv thread end !!!");
			}
		}

	}

	private int getConnectionTimeOutBySystem() {
		if (isWindows()) {
			return _CONNECT_TIMEOUT;
		}
		return _CONNECT_TIMEOUT_NON_WINDOWS;
	}

	private boolean isWindows() {
		// Matches any os.name that contains "windows", whatever its case.
		if ((System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)) {
			return true;
		}
		return false;
	}

}
