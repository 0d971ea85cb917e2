package rpcclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public final class RPCConnectionManager {

	private RPCConnectionManager() {
	}

	/**
	 * Keeps one connection per remote address. Only the thread that creates a connection calls
	 * Connect and obtainAccess, and it does so outside the lock; other senders to that address
	 * wait until it is done. Returns false for a null address, failed creation or failed connect.
	 */
	public boolean Send(RPCAddress remoteAddr, byte[] baSessionBuffer) {
		// Create connection to peer host if necessary
		RPCConnection theRPCConnection = null;
		boolean bCreateFlag = false;
		synchronized (m_mapRPCConnections) {
			theRPCConnection = m_mapRPCConnections.get(remoteAddr);
			if (theRPCConnection == null) {
				if(remoteAddr != null)
					theRPCConnection = remoteAddr.createConnection();
				if (theRPCConnection == null)
					return false;
				// The key is the connection's own address, the same key RemoveConnection uses.
				m_mapRPCConnections.put(theRPCConnection.getRemoteAddr(), theRPCConnection);
				m_setConnecting.add(theRPCConnection);
				bCreateFlag = true;
			}
			while (m_setConnecting.contains(theRPCConnection) && !bCreateFlag) {
				try {
					m_mapRPCConnections.wait();
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			// a connection whose connect failed has removed itself
			if (m_mapRPCConnections.get(remoteAddr) != theRPCConnection)
				return false;
		}
		
		if(bCreateFlag){
			try{
				theRPCConnection.Connect();
				theRPCConnection.obtainAccess();
			}
			catch (Exception e) {
				return false;
			}
			finally {
				synchronized (m_mapRPCConnections) {
					m_setConnecting.remove(theRPCConnection);
					m_mapRPCConnections.notifyAll();
				}
			}
		}
		
		// Send the RPC message
		return theRPCConnection.Send(baSessionBuffer);
	}

	public void RemoveConnection(RPCConnection theConnection){
		synchronized (m_mapRPCConnections) {
			m_mapRPCConnections.remove(theConnection.getRemoteAddr());
			}
	}

	public void OnExit() {
		Collection<RPCConnection> theRPCConnections;
		synchronized (m_mapRPCConnections) {
			theRPCConnections = new ArrayList<RPCConnection>(m_mapRPCConnections.values());
		}

		for(RPCConnection theRPCConnection:theRPCConnections){
			theRPCConnection.Disconnect();
		}
	}

	private HashMap<RPCAddress, RPCConnection> m_mapRPCConnections = new HashMap<RPCAddress, RPCConnection>();
	private HashSet<RPCConnection> m_setConnecting = new HashSet<RPCConnection>();

	/*
	 * Singleton section
	 */

	private static final class SingletonHolder {
		private static final RPCConnectionManager _singleInstance = new RPCConnectionManager();
	}

	public static RPCConnectionManager getInstance() {
		return SingletonHolder._singleInstance;
	}

}
