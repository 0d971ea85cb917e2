package rpcclient;

import java.io.IOException;
import java.security.InvalidParameterException;

public abstract class RPCAddress{

	/**
	 * Port used when the URL gives none, or gives one outside 1..65535.
	 */
	private static int RPC_DEFAULT_TCP_PORT = 135;

	public abstract String getHostName();
	
	public abstract int getPort();
	
	public abstract RPCConnection createConnection();
	
	public static RPCAddress getAddress(String url) throws IOException {
		if (url == null) 
			throw new InvalidParameterException("Invalid URL: " + url);
		return parseURL(url);
	}

	private static RPCAddress parseURL(String str_url) throws IOException{
		RPCAddress rpc_address = null;
		String strTempPathName = str_url.trim();
		if(isTCP(strTempPathName))
			rpc_address = parseTCP(strTempPathName);
		if(rpc_address == null)
			throw new IOException("Cannot connect to " + str_url);
		return rpc_address;
	}

	private static boolean isTCP(String url) {
		if (url.startsWith("tcp://") || url.indexOf("@tcp://") >= 0)
			return true;
		return false;
	}

	private static RPCTCPAddress parseTCP(String str_url) {
		String str_localIP = null;
		int iToken = str_url.indexOf("@tcp://");
		if(iToken > 0){
			str_localIP = str_url.substring(0, iToken);
			str_url = str_url.substring(iToken+1);
		}
		else if(iToken == 0){
			str_url = str_url.substring(iToken+1);
		}

		//for instance url = tcp://10.1.1.100:100/devName
		iToken = str_url.indexOf('/',6);
		String str_remoteIP;
		if(iToken < 0)
			str_remoteIP = str_url.substring(6);
		else
			str_remoteIP = str_url.substring(6,iToken);
			
		// parse remote hostname/IP and port
		int iPort;
		iToken = str_remoteIP.indexOf(':');
		if(iToken < 0)
			iPort = RPC_DEFAULT_TCP_PORT;
		else{
			iPort = Integer.parseInt(str_remoteIP.substring(iToken+1));
			if(iPort <= 0 || iPort > 65535)
				iPort = RPC_DEFAULT_TCP_PORT;
			str_remoteIP = str_remoteIP.substring(0, iToken);
		}

		return new RPCTCPAddress(str_localIP, str_remoteIP, iPort);
	}
	
}
