/*
 * Single client that sends file requests over RPC and routes each reply back to a waiting IOCB.
 * OnRequest tags each request with a new IO session id, queues the IOCB, arms a timeout task and
 * sends through a dynamic proxy whose handler is this object. OnResponse and the timeout task
 * complete an IOCB only if they are the ones to remove it from the queue, while CancelIO removes
 * it and completes it in every case. A background timer also calls keepAlive on registered files
 * every 3 seconds.
 */
package talverel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import rpcclient.RPCAddress;
import rpcclient.RPCCaller;
import rpcclient.RPCControlManager;

final class LFSControlManager extends RPCCaller implements
		RPCCaller.RPCAsyncCallResponseHandler {
	
	public static final int NFS_DATA_BLOCK_SIZE = 512;
	public static final int NFS_DEFAULT_PORT = 135;
	
	/**
	 * Each value's ordinal is the IO class number written to and checked on the wire, so
	 * reordering the values changes the encoding.
	 */
	public enum LFSIOClass {
		LFSIO_CLASS_KEEPALIVE,
		LFSIO_CLASS_STAT,
		LFSIO_CLASS_OPEN,
		LFSIO_CLASS_CLOSE,
		LFSIO_CLASS_SEEK,
		LFSIO_CLASS_TRUNCATE,
		LFSIO_CLASS_WRITE,
		LFSIO_CLASS_READ,
		LFSIO_CLASS_IOCONTROL,
		LFSIO_CLASS_DELETE;
	}
	
	public static class NFSMessage implements RPCParamSerializable{
		public int m_iIOClass;
		public int m_hLocalFile;
		public int m_hRemoteFile;
		public long m_lOffset;
		public int m_iOpenFlag;
		public int m_iResult;
		public int m_iBytesWrite;
		public int m_iBytesRead;
		public byte[] m_baDataBuffer;
		public int m_iDataBufferOffset;
		
		/**
		 * A new message is a keep-alive with invalid handles and an invalid offset; senders
		 * overwrite the fields they need.
		 */
		public NFSMessage(){
			m_iIOClass = LFSIOClass.LFSIO_CLASS_KEEPALIVE.ordinal();
			m_hLocalFile = LFSFile._LFS_INVALID_HANDLE;
			m_hRemoteFile = LFSFile._LFS_INVALID_HANDLE;
			m_lOffset = LFSFile.LFS_INVALID_OFFSET;
			m_iOpenFlag = 0;
			m_iResult = 0;
			m_iBytesWrite = 0;
			m_iBytesRead = 0;
		}

		/**
		 * Writes seven 4-byte fields (28 bytes), then m_iBytesWrite data bytes only when that
		 * count is positive, and returns the number of bytes written. Example: iOffset 16 with
		 * 100 data bytes returns 128. The caller must supply a buffer with that much room.
		 */
		@Override
		public int Serialize(byte[] baSessionBuffer, int iOffset)
				throws Throwable {		
			int iStartOffset = iOffset;
			
			// check message type
			if(m_iIOClass < 0 || m_iIOClass >= LFSIOClass.values().length)
				throw new LFSFile.LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
			
			RPCCaller.RPCIntToBytesArray(baSessionBuffer, iOffset, m_iIOClass);
			iOffset += 4;
			RPCCaller.RPCIntToBytesArray(baSessionBuffer, iOffset, m_hLocalFile);
			iOffset += 4;
			RPCCaller.RPCIntToBytesArray(baSessionBuffer, iOffset, m_hRemoteFile);
			iOffset += 4;
			
			// The offset is sent as an unsigned 32-bit value, and the cast keeps its low 32 bits.
			// Example: 3000000000 is written as the int -1294967296.
			if(m_lOffset < 0 || m_lOffset > 4294967295L)
				throw new LFSFile.LFSException(LFSFile.LFSERR_INVALID_PARAMETER);
			RPCCaller.RPCIntToBytesArray(baSessionBuffer, iOffset, (int)m_lOffset);
			iOffset += 4;
			
			RPCCaller.RPCIntToBytesArray(baSessionBuffer, iOffset, m_iOpenFlag);
			iOffset += 4;
			if(m_iBytesWrite < 0 )
				throw new LFSFile.LFSException(LFSFile.LFSERR_INVALID_PARAMETER);
			RPCCaller.RPCIntToBytesArray(baSessionBuffer, iOffset, m_iBytesWrite);
			iOffset += 4;
			if(m_iBytesRead < 0 )
				throw new LFSFile.LFSException(LFSFile.LFSERR_INVALID_PARAMETER);
			RPCCaller.RPCIntToBytesArray(baSessionBuffer, iOffset, m_iBytesRead);
			iOffset += 4;
			
			// Data bytes are copied from m_baDataBuffer starting at m_iDataBufferOffset, after the
			// range is checked against the source array.
			if(m_iBytesWrite > 0){
				if(m_baDataBuffer == null || m_iDataBufferOffset < 0)
					throw new LFSFile.LFSException(LFSFile.LFSERR_INVALID_PARAMETER);
				int iLastBytesIndex = m_iDataBufferOffset + m_iBytesWrite;
				if(iLastBytesIndex > m_baDataBuffer.length)
					throw new LFSFile.LFSException(LFSFile.LFSERR_INVALID_PARAMETER);
				for(int iBytesIndex = m_iDataBufferOffset; iBytesIndex < iLastBytesIndex; iBytesIndex++){
					baSessionBuffer[iOffset++] = m_baDataBuffer[iBytesIndex];
				}
			}
			
			return iOffset - iStartOffset;
		}
	
		/**
		 * The reply layout differs from the request: after the offset comes the result, then the
		 * bytes written and read, then the data. A negative result resets the remaining fields
		 * without reading them.
		 */
		@Override
		public void Deserialize(byte[] baSessionBuffer, int iOffset)
				throws Throwable {
			
			// Check IO class
			int iTemp = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;
			if(iTemp < 0 || iTemp >= LFSIOClass.values().length)
				throw new LFSFile.LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
			m_iIOClass = iTemp;
			
			m_hLocalFile = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;
			
			m_hRemoteFile = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;
			
			// Masking with 0xffffffffL reads the int as unsigned; for example, -1 becomes
			// 4294967295.
			long lTemp = ((long)RPCCaller.RPCIntFromBytesArray(baSessionBuffer, iOffset)) & 0xffffffffL;
			iOffset += 4;
			
			m_iResult = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;
			
			if(m_iResult >= 0){
				if(lTemp < 0 || lTemp > 4294967295L)
					throw new LFSFile.LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
				m_lOffset = lTemp;
				
				iTemp = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, iOffset);
				iOffset += 4;
				if(iTemp < 0)
					throw new LFSFile.LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
				m_iBytesWrite = iTemp;
				
				iTemp = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, iOffset);
				iOffset += 4;
				if(iTemp < 0)
					throw new LFSFile.LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
				m_iBytesRead = iTemp;
				
				if(m_iBytesRead > 0){
					if(iOffset + m_iBytesRead > baSessionBuffer.length)
						throw new LFSFile.LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR);
					// The data is not copied: the message points into the session buffer at the
					// data offset, so later writes to that buffer change what the message holds.
					m_baDataBuffer = baSessionBuffer;
					m_iDataBufferOffset = iOffset;
				}
				else{
					m_baDataBuffer = null;
					m_iDataBufferOffset = 0;
				}
			}
			else{
				m_lOffset = LFSFile.LFS_INVALID_OFFSET;
				m_iBytesWrite = 0;
				m_iBytesRead = 0;
				m_baDataBuffer = null;
				m_iDataBufferOffset = 0;
			}
		}
	}

	/**
	 * Called only through the proxy built in the constructor, whose InvocationHandler is this
	 * object, so the inherited invoke performs the RPC.
	 */
	private interface NFSCaller{
		void NFSAccess(NFSMessage theNFSMessage) throws RPCCaller.RPCException;
	}

	public class LFSIOCBTimeoutWatchTask extends TimerTask{

		private int m_iSessionId;
		
		public LFSIOCBTimeoutWatchTask(int iSessionId){
			m_iSessionId = iSessionId;
		}
		
		@Override
		public void run() {
			// Removing the entry first means this task completes the IOCB only when no response or
			// cancel has already taken it.
			LFSFile.LFSIOCB theIOCB = m_mapQueuingIOCB.remove(m_iSessionId);
			if(theIOCB != null){
				// Report IO Error
				NFSMessage theNFSMessage= new NFSMessage();
				theNFSMessage.m_hLocalFile = m_iSessionId;
				theNFSMessage.m_iResult = LFSFile.LFSERR_IO_TIMEOUT;
				// The IOCB's reference to this task is cleared before completion, since the task
				// has now fired.
				theIOCB.setIOTimeoutWatchTask(null);
				try {
					theIOCB.Complete(theNFSMessage);
				} catch (Throwable e) {
				}
			}
		}
		
	}

	////////////////////////////////////////////////////////////////////////////////////

	private LFSControlManager() {
		// Calls are asynchronous: replies arrive through OnResponse, which is registered as an
		// async handler under the caller point returned here.
		setTimeout(LFSFile._LFS_DEFAULT_TIMEOUT);
		setSyncCallFlag(false);
		setCallerPoint(RPCControlManager.Instance().RegisterAsyncCallResponseHandler(this));
		m_theCaller = (NFSCaller)Proxy.newProxyInstance(NFSCaller.class.getClassLoader(), new Class[]{NFSCaller.class}, this);
		// new Timer() runs a non-daemon thread, which keeps the JVM alive until OnExit cancels it;
		// keep-alive passes start after 3000 ms and repeat every 3000 ms.
		m_theBackgroundWatchTimer = new Timer();
		m_theBackgroundWatchTimer.scheduleAtFixedRate(new LFSKeepAliveCheckTask(), 3000, 3000);
	}
	
	public void OnRequest(RPCAddress addrRemote, NFSMessage theNFSMessage, LFSFile.LFSIOCB theIOCB) 
			throws LFSFile.LFSException {
		// The session id is taken before EnterCall, so an id is used up even when access times
		// out.
		int iIOSessionId = GenerateSessionId();
		// Obtain RPC sending access 
		if(!EnterCall(LFSFile._LFS_DEFAULT_TIMEOUT))
			throw new LFSFile.LFSException(LFSFile.LFSERR_IO_TIMEOUT);
		try{
			theIOCB.setIOSessionId(iIOSessionId);
			theIOCB.updateKeepAliveRequestTick();
			// The IOCB is queued and its timeout armed before sending, so a fast reply finds it in
			// the queue.
			m_mapQueuingIOCB.put(iIOSessionId, theIOCB);
			LFSIOCBTimeoutWatchTask theTimeoutWatchTask = new LFSIOCBTimeoutWatchTask(iIOSessionId);
			theIOCB.setIOTimeoutWatchTask(theTimeoutWatchTask);
			m_theBackgroundWatchTimer.schedule(theTimeoutWatchTask, LFSFile._LFS_DEFAULT_TIMEOUT);
			// Address the request and tag it with the IO session id
			this.setRemoteAddr(addrRemote);
			this.setContext(iIOSessionId);
			
			// Send request
			m_theCaller.NFSAccess(theNFSMessage);
		}
		catch(RPCCaller.RPCException e){
			// The RPC error code is carried into the LFSException, and the RPC exception is kept
			// as its cause.
			throw new LFSFile.LFSException(e.getErrorCode(), e);
		}
		finally{
			LeaveCall();
		}
	}
	
	/**
	 * The session id is the int at byte 4 and the RPC result is at byte 12. The NFS body starts at
	 * byte 16 and is parsed only when the result is non-negative; a body that does not parse
	 * completes the IOCB with LFSERR_SYSTEM_INTERNAL_ERROR.
	 */
	@Override
	public void OnResponse(byte[] baSessionBuffer, int iCallerPoint) 
			throws Throwable {
		// Read NFS session Id
		int iNFSSessionId = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, 4);
		
		// Take out the IOCB from Queue
		LFSFile.LFSIOCB theIOCB = m_mapQueuingIOCB.remove(iNFSSessionId);
		if(theIOCB != null){
			NFSMessage theNFSMessage = new NFSMessage();
			int iRPCResult = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, 12);
			if(iRPCResult >= 0){
				try{
					theNFSMessage.Deserialize(baSessionBuffer, 16);
				}
				catch(Exception e){
					// Only m_iResult is overwritten here, so any fields Deserialize set before it
					// threw are kept; Errors are not caught.
					theNFSMessage.m_iResult = LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR;
				}
			}
			else
				theNFSMessage.m_iResult = iRPCResult;
			
			// Every completion path (reply, timeout, cancel) puts the IO session id in
			// m_hLocalFile.
			theNFSMessage.m_hLocalFile = iNFSSessionId;
			theIOCB.Complete(theNFSMessage); 
		}
	}

	/**
	 * The IOCB is completed with LFSERR_IO_CANCEL whether or not it was still queued, and its
	 * timeout task stays scheduled; that task does nothing once the IOCB is gone from the queue.
	 */
	public void CancelIO(LFSFile.LFSIOCB theIOCB) {
		if(theIOCB != null){
			int iIOSessionId = theIOCB.getIOSessionId();
			// Remove the IOCB from Queue
			m_mapQueuingIOCB.remove(iIOSessionId);
			// Report IO Error
			NFSMessage theNFSMessage= new NFSMessage();
			theNFSMessage.m_hLocalFile = iIOSessionId;
			theNFSMessage.m_iResult = LFSFile.LFSERR_IO_CANCEL;
			try {
				theIOCB.Complete(theNFSMessage);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Registered files receive keepAlive on each timer pass; the set keeps insertion order and
	 * ignores duplicates.
	 */
	public void RegisterKeepAlive(LFSFile theFile) {
		m_setKeepAliveFiles.add(theFile);
	}

	public void UnregisterKeepAlive(LFSFile theFile) {
		m_setKeepAliveFiles.remove(theFile);
	}

	/**
	 * Cancelling stops the keep-alive and timeout tasks alike; a cancelled Timer cannot be reused,
	 * so a later OnRequest would throw IllegalStateException from schedule.
	 */
	public void OnExit() {
		m_theBackgroundWatchTimer.cancel();
	}

	/**
	 * This counter is separate from RPCControlManager's session id counter.
	 */
	private int GenerateSessionId() {
		return m_theIOSessionIdRecorder.addAndGet(1);
	}

	private AtomicInteger m_theIOSessionIdRecorder = new AtomicInteger();
	private Timer m_theBackgroundWatchTimer;
	private NFSCaller m_theCaller;
	private Map<Integer, LFSFile.LFSIOCB> m_mapQueuingIOCB = Collections.synchronizedMap(new HashMap<Integer, LFSFile.LFSIOCB>());
	private Set<LFSFile> m_setKeepAliveFiles = Collections.synchronizedSet(new LinkedHashSet<LFSFile>());
	
	private class LFSKeepAliveCheckTask extends TimerTask{

		@Override
		public void run() {
			// The pass goes over a copy taken under the set's lock, as keepAlive may unregister
			// the file. Register and unregister calls block until the pass finishes.
			synchronized(m_setKeepAliveFiles){
				Iterator<LFSFile> theFileIter = new ArrayList<LFSFile>(m_setKeepAliveFiles).iterator();
				while(theFileIter.hasNext()){
					LFSFile theFile = theFileIter.next();
					theFile.keepAlive();
				}
			}
		}
	}

	/*
	 * Singleton section 
	 */

	private static final class SingletonHolder{
		/**
		 * The holder defers construction until the first call to Instance, which is when the
		 * handler is registered and the timer is started.
		 */
		private static final LFSControlManager _singleInstance = new LFSControlManager();
	}

	public static LFSControlManager Instance(){
		return SingletonHolder._singleInstance;
	}

}
