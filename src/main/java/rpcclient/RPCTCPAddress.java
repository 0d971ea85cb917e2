/*
 * Holds a remote IP, a port and an optional local IP, and creates a TCP connection for them. Each
 * setter recomputes the cached hash, so hashCode and equals stay consistent. The accessors for the
 * local IP are not synchronized, unlike the others.
 */
package rpcclient;

import java.util.Objects;

/**
 * Used as a HashMap key by RPCConnectionManager; hashCode relies on m_iHashCode, and equals
 * compares the addresses themselves, as different addresses can share a hash.
 */
public final class RPCTCPAddress extends RPCAddress{

	private String m_strIP;
	private String m_strLocIP;
	private int m_iPort;
	private int m_iHashCode;

	

	public RPCTCPAddress(String strIP, int iPort){
		this(null, strIP, iPort);
	}
	
	public RPCTCPAddress(String str_localIP, String strIP, int iPort){
		m_strLocIP = str_localIP;
		m_strIP = strIP;
		m_iPort = iPort;
		CalculateHashCode();
	}
	
	@Override
	public RPCConnection createConnection() {
		return new RPCTCPConnection(this);
	}

	@Override
	public synchronized boolean equals(Object theOther) {
		if(this == theOther)
			return true;
		if(theOther == null)
			return false;
		if(getClass() != theOther.getClass())
			return false;
		RPCTCPAddress theOtherTCPAddress = (RPCTCPAddress)theOther;
		// m_strIP must be non-null, since both this line and CalculateHashCode call methods on it;
		// Objects.equals lets the local IP be null on either side.
		if(m_iPort == theOtherTCPAddress.m_iPort && m_strIP.equals(theOtherTCPAddress.m_strIP)
				&& Objects.equals(m_strLocIP, theOtherTCPAddress.m_strLocIP))
			return true;
		return false;
	}

	@Override
	public synchronized int hashCode() {
		return m_iHashCode;
	}

	@Override
	public synchronized String toString(){
		if(m_strLocIP != null)
			return "loc:"+m_strLocIP+";tcp://" + m_strIP + ":" + m_iPort;
		else
			return "tcp://" + m_strIP + ":" + m_iPort;
	}
	
	@Override
	public synchronized String getHostName() {
		return m_strIP;
	}

	public synchronized void setIP(String strIP){
		m_strIP = strIP;
		CalculateHashCode();
	}

	@Override
	public synchronized int getPort() {
		return m_iPort;
	}

	public synchronized void setPort(int iPort){
		m_iPort = iPort;
		CalculateHashCode();
	}

	public String getLocIP(){
		return m_strLocIP;
	}

	public void setLocIP(String m_strLocalIP){
		m_strLocIP = m_strLocalIP;
		CalculateHashCode();
	}
	
	private void CalculateHashCode(){
		// Example: IP "a" (hash 97) and port 135 give 31*97+135 = 3142; with a local IP, that
		// value is multiplied by 31 and the local IP's hash is added.
		m_iHashCode = (31*m_strIP.hashCode())+m_iPort;
		if(m_strLocIP != null)
			m_iHashCode = (m_iHashCode*31)+m_strLocIP.hashCode();
	}

}
