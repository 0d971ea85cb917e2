package rpcclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class RPCConnectionManager {

	private RPCConnectionManager() {
	}

	/**
	 * Keeps one connection per remote address. Only the thread that creates a connection calls
	 * Connect and obtainAccess, and it does so outside the lock. Returns false for a null address,
	 * failed creation or failed connect.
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
				bCreateFlag = true;
			}
		}
		
		if(bCreateFlag){
			try{
				theRPCConnection.Connect();
				theRPCConnection.obtainAccess();
			}
			catch (Exception e) {
				return false;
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
