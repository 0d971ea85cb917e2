/*
 * Base for one link to a remote address: each instance records the shared connection manager and
 * its remote address on construction, and subclasses implement connect, access, disconnect and
 * send.
 */
package rpcclient;

public abstract class RPCConnection {
	
	private RPCConnectionManager m_theManager;
	private RPCAddress m_addrRemote;
	
	protected RPCConnection(RPCAddress addrRemote){
		m_theManager = RPCConnectionManager.getInstance();
		m_addrRemote = addrRemote;
	}
	
	public abstract void Connect();
	
	public abstract void obtainAccess();
	
	public abstract void Disconnect();
	
	public abstract boolean Send(byte[] baSessionBuffer);
	
	protected RPCConnectionManager getConnectionManager(){
		return m_theManager;
	}
	protected RPCAddress getRemoteAddr(){
		return m_addrRemote;
	}
}
