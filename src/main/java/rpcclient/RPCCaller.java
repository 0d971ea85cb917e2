/*
 * Turns calls on a Java dynamic proxy into binary request packets, sends them to a remote address,
 * and for synchronous calls blocks until the matching reply arrives or the timeout passes. invoke
 * builds a 28-byte little-endian header from the caller's settings, appends each argument through
 * RPCParamSerialize, and hands the packet to RPCConnectionManager. A small state machine guarded
 * by one ReentrantLock (IDLE, PENDING, QUEUING, COMPLETE) lets one thread at a time own the
 * caller, so EnterCall must succeed before a call and LeaveCall must follow it. Replies reach
 * OnAsyncCallResponse, which stores the buffer and wakes WaitForComplete, after which the result
 * code and return value are decoded.
 */
package rpcclient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance carries the call settings and the state of a single call at a time; concurrent
 * invocations through the same instance wait in EnterCall.
 */
public class RPCCaller implements InvocationHandler {

	public interface RPCAsyncCallResponseHandler {
		void OnResponse(byte[] baDataBuffer, int iContext) throws Throwable;
	}
	
	public interface RPCParamSerializable {
			
		/**
		 * Writes the object at iOffset into the request buffer and returns the number of bytes
		 * written, which RPCParamSerialize adds to its running offset.
		 */
		int Serialize(byte[] baSessionBuffer, int iOffset) throws Throwable;
		/**
		 * Reads the object's fields from the reply starting at iOffset; RPCParamDeserialize
		 * creates the instance through its public no-argument constructor before calling this.
		 */
		void Deserialize(byte[] baDataBuffer, int iOffset) throws Throwable;
	}
	
	/**
	 * 所有可能异常的基类模型
	 *
	 */
	public static class RPCException extends Exception {
		
		/**
		 * 异常的基本状态码
		 */
		private int m_iErrorCode;
		
		public RPCException(int iErrorCode, Throwable theCause){
			super(theCause);
			
			m_iErrorCode = iErrorCode;
		}
		
		public RPCException(int iErrorCode){
			this(iErrorCode, null);
		}
		
		public int getErrorCode(){
			return m_iErrorCode;
		}
		
		/**
		 * Formats as "(code): name", so new RPCException(-1001) prints "(-1001):
		 * RPCE_CLIENT_TIMEOUT".
		 */
		@Override
		public String toString() {

			return new StringBuilder().append("(").append(m_iErrorCode)
					.append("): ").append(getErrorString(m_iErrorCode)).toString();
		}
		
		/**
		 * Codes not listed, such as a negative result code read from a reply, are rendered as the
		 * plain decimal number, e.g. "-5".
		 */
		public String getErrorString(int code){
			
			switch (code) {
			case RPCE_NOERROR:
				return "RPCE_NOERROR";
				
			case RPCE_CLIENT_TIMEOUT:
				return "RPCE_CLIENT_TIMEOUT";
				
			case RPCE_CLIENT_EXCEPTION:
				return "RPCE_CLIENT_EXCEPTION";
				
			case RPCE_CLIENT_CANCELED:
				return "RPCE_CLIENT_CANCELED";
				
			case RPCE_CLIENT_SHUTDOWN:
				return "RPCE_CLIENT_SHUTDOWN";
				
			case RPCE_SERVICE_PENDING:
				return "RPCE_SERVICE_PENDING";	
			
			case RPCE_SERVICE_ABANDON_RESPONSE:
				return "RPCE_SERVICE_ABANDON_RESPONSE";
			
			case RPCE_SERVICE_NOT_FOUND:
				return "RPCE_SERVICE_NOT_FOUND";
				
			case RPCE_SERVICE_INVALID_PARAMETER:
				return "RPCE_SERVICE_INVALID_PARAMETER";
				
			case RPCE_NOT_SUPPORT:
				return "RPCE_NOT_SUPPORT";
				
			default:
				return Integer.toString(code);
			}
		}
	}
	
	/**
	 * Zero is success; the -10xx codes are raised on the client side, and invoke also throws any
	 * negative result code it reads from a reply.
	 */
	public static final int RPCE_NOERROR = 		0;

	public static final int RPCE_CLIENT_TIMEOUT = 		-1001;
	public static final int RPCE_CLIENT_EXCEPTION = 	-1002;
	public static final int RPCE_CLIENT_CANCELED = 		-1003;
	public static final int RPCE_CLIENT_SHUTDOWN =		-1004;
	
	public static final int RPCE_SERVICE_PENDING = 			-1101;
	public static final int RPCE_SERVICE_ABANDON_RESPONSE = -1102;
	
	public static final int RPCE_SERVICE_NOT_FOUND =			-1151;
	public static final int RPCE_SERVICE_INVALID_PARAMETER = 	-1152;
	
	public static final int RPCE_NOT_SUPPORT =			-1199;
	
	
	/**
	 * static method
	 */
	public static short RPCShortFromBytesArray(byte[] theDataBuffer, int iOffset){
		 // Values are little-endian: the byte at iOffset is the least significant, so bytes 0x34,
		 // 0x12 read as 0x1234. Masking each byte keeps the sign extension of a negative byte out
		 // of the higher bits.
		 short theShortValue = (short) (theDataBuffer[iOffset] & 0xff);
		 
		 theShortValue |= ((theDataBuffer[iOffset + 1] << 8) & 0xff00);
		 
		 return theShortValue;
	}
	
	/**
	 * Writes the low byte first, the mirror of RPCShortFromBytesArray.
	 */
	public static void RPCShortToBytesArray(byte[] theDataBuffer, int iOffset, short theShortValue){
		theDataBuffer[iOffset] = (byte)(theShortValue & 0xff);
		theDataBuffer[iOffset + 1] = (byte)((theShortValue >> 8) & 0xff);
	}
	
	public static int RPCIntFromBytesArray(byte[] theDataBuffer, int iOffset){
		 int theIntValue = (theDataBuffer[iOffset] & 0xff);
		 
		 theIntValue |= ((theDataBuffer[iOffset + 1] << 8) & 0xff00);
		 theIntValue |= ((theDataBuffer[iOffset + 2] << 16) & 0xff0000);
		 theIntValue |= ((theDataBuffer[iOffset + 3] << 24) & 0xff000000);
		 
		 return theIntValue;
	}
	
	/**
	 * Example: 0x12345678 is stored as 78 56 34 12.
	 */
	public static void RPCIntToBytesArray(byte[] theDataBuffer, int iOffset, int theIntValue){
		theDataBuffer[iOffset] = (byte)(theIntValue & 0xff);
		theDataBuffer[iOffset + 1] = (byte)((theIntValue >> 8) & 0xff);
		theDataBuffer[iOffset + 2] = (byte)((theIntValue >> 16) & 0xff);
		theDataBuffer[iOffset + 3] = (byte)((theIntValue >> 24) & 0xff);
	}
	
	public static long RPCLongFromBytesArray(byte[] theDataBuffer, int iOffset){
		 long theLongValue = (theDataBuffer[iOffset] & 0xff);
		 
		 theLongValue |= ((theDataBuffer[iOffset + 1] << 8) & 0xff00);
		 theLongValue |= ((theDataBuffer[iOffset + 2] << 16) & 0xff0000);
		 // The long mask keeps only bits 24 to 31 after the int result is widened with sign
		 // extension; from the fifth byte on, the byte is widened to long before shifting so the
		 // shift is not taken modulo 32.
		 theLongValue |= ((theDataBuffer[iOffset + 3] << 24) & 0xff000000L);
		 theLongValue |= (((long) theDataBuffer[iOffset + 4] << 32) & 0xff00000000L);
		 theLongValue |= (((long) theDataBuffer[iOffset + 5] << 40) & 0xff0000000000L);
		 theLongValue |= (((long) theDataBuffer[iOffset + 6] << 48) & 0xff000000000000L);
		 theLongValue |= (((long) theDataBuffer[iOffset + 7] << 56) & 0xff00000000000000L);
		 
		 return theLongValue;
	}
	
	public static void RPCLongToBytesArray(byte[] theDataBuffer, int iOffset, long theLongValue){
		theDataBuffer[iOffset] = (byte)(theLongValue & 0xff);
		theDataBuffer[iOffset + 1] = (byte)((theLongValue >> 8) & 0xff);
		theDataBuffer[iOffset + 2] = (byte)((theLongValue >> 16) & 0xff);
		theDataBuffer[iOffset + 3] = (byte)((theLongValue >> 24) & 0xff);
		theDataBuffer[iOffset + 4] = (byte)((theLongValue >> 32) & 0xff);
		theDataBuffer[iOffset + 5] = (byte)((theLongValue >> 40) & 0xff);
		theDataBuffer[iOffset + 6] = (byte)((theLongValue >> 48) & 0xff);
		theDataBuffer[iOffset + 7] = (byte)((theLongValue >> 56) & 0xff);
	}
	
	/**
	 * 协议版本号，默认为0
	 */
	private int m_iVersion = RPCControlManager.RPC_MESSAGE_VERSION;
    
	public synchronized int getVersion(){
		return m_iVersion;
	}
	
	public synchronized void setVersion(int iVersion){
		m_iVersion = iVersion;
	}
	
	/**
	 * 远端地址
	 */
	private RPCAddress m_addrRemote;
	
	public synchronized RPCAddress getRemoteAddr(){
		return m_addrRemote;
	}
	
	public synchronized void setRemoteAddr(RPCAddress addrRemote){
		m_addrRemote = addrRemote;
	}
	
	/**
	 * 默认超时是10s
	 */
	private long m_lTimeout = RPCControlManager.RPC_DEFAULT_TIMEOUT;

	public synchronized long getTimeout(){
		
		return m_lTimeout;
	}
	
	public synchronized void setTimeout(long lTimeout){
		m_lTimeout = lTimeout;
	}
	
	/**
	 * 用户拓展字段，不参与业务
	 */
	private int m_iContext = 0;
	
	public synchronized int getContext(){
		return m_iContext;
	}
	
	public synchronized void setContext(int iContext){
		m_iContext = iContext;
	}
	
	/**
	 * 默认调用是同步调用：阻塞等待调用结果或超时
	 */
	private boolean m_bSyncCallFlag = true;
	
	public synchronized boolean getSyncCallFlag(){
		return m_bSyncCallFlag;
	}
	
	public synchronized void setSyncCallFlag(boolean bSyncCallFlag){
		m_bSyncCallFlag = bSyncCallFlag;
	}
	
	/**
	 * 默认会返回服务结果
	 */
	private boolean m_bNeedReturnFlag = true;
	
	public synchronized boolean getNeedReturnFlag(){
		return m_bNeedReturnFlag;
	}
	
	public synchronized void setNeedReturnFlag(boolean bNeedReturnFlag){
		m_bNeedReturnFlag = bNeedReturnFlag;
	}
	
	/**
	 * 调用的交互点，异步调用时填入会话字段
	 */
	private int m_iCallerPoint = 0;
	
	public synchronized int getCallerPoint(){
		return m_iCallerPoint;
	}
	
	public synchronized void setCallerPoint(int iCallerPoint){
		m_iCallerPoint = iCallerPoint;
	}	
	
	/**
	 * 当前应答包的Session Id,需要在RPCControlManager注册
	 */
	private int m_iSessionId;
	
	private synchronized int getSessionId(){
		return m_iSessionId;
	}
	
	private synchronized void setSessionId(int iSessionId){
		m_iSessionId = iSessionId;
	}
	
	/**
	 * 应答会话
	 */
	private byte[] m_baSessionResponseBuffer;
	
	/**
	 * 针对一个RPC调用端来说，它的状态只有四种
	 *
	 */
	private enum RPCStatus {
		IDLE,		/**空闲**/
		PENDING,	/**调用中**/
		QUEUING,   	/**请求包已发送等待服务器应答包到达**/
		COMPLETE	/**服务应答包已到达**/
	}
	
	/**
	 * 当前状态
	 */
	private RPCStatus m_theStatus = RPCStatus.IDLE;
	
	/**
	 * 调用会话线程Id
	 */
	private long m_lCurrentThreadId = 0;
	/**
	 * Zero thread id means no owner; this count tracks nested EnterCall calls by the owner, and
	 * LeaveCall returns the caller to IDLE only when it drops to zero.
	 */
	private int m_iCurrentThreadReentrantCount = 0;
	
	/**
	 * 内部状态机同步锁
	 */
	private Lock m_theStatusLock = new ReentrantLock();
	/**
	 * Signalled by setStatus and LeaveCall; EnterCall and WaitForComplete both wait on it.
	 */
	private Condition m_theStatusChangedSignal = m_theStatusLock.newCondition();
	
	/**
	 * 进入Call状态机,成功返回Call设定值
	 */
	public boolean EnterCall(long lWaitMilliSeconds){
		
		// The owning thread re-enters at once; any other thread waits until the status is IDLE or
		// the deadline of now plus lWaitMilliSeconds passes, taking ownership with status PENDING
		// and count 1.
		boolean bEnterCall = false;
		
		m_theStatusLock.lock();
		
		try {
			long lCurrentThreadId = Thread.currentThread().getId();
			
			if (m_lCurrentThreadId == lCurrentThreadId) {
				
				/**
				* 同一会话线程可以重入
				*/
				m_iCurrentThreadReentrantCount += 1;
				
				bEnterCall = true;
				
			} else {
				try {
					Date theDate = new Date();
					theDate.setTime(theDate.getTime() + lWaitMilliSeconds);

					// The status is checked before the first wait, so an IDLE caller is taken
					// without blocking; awaitUntil returns false once the deadline has passed,
					// which ends the loop with false.
					do {
						if (RPCStatus.IDLE == m_theStatus) {
							m_lCurrentThreadId = lCurrentThreadId;
							m_iCurrentThreadReentrantCount = 1;
						
							m_theStatus = RPCStatus.PENDING;
							bEnterCall = true;

							break;
						}
					} while (m_theStatusChangedSignal.awaitUntil(theDate));

				} catch (Exception e) {
					// Interruption while waiting is reported as a failed entry, not propagated.
					bEnterCall = false;
				}
			}
		
		} finally {
			m_theStatusLock.unlock();
		}

		return bEnterCall;
	}
	
	/**
	 * 离开Call状态机
	 */
	public void LeaveCall(){
		
		m_theStatusLock.lock();
		
		long lCurrentThreadId = Thread.currentThread().getId();
		
		// A call from a thread that does not own the caller changes nothing.
		if (m_lCurrentThreadId == lCurrentThreadId){
			/**
			 * 如果有重入，则先出重入
			 */
			if (0 == --m_iCurrentThreadReentrantCount){
				
				m_lCurrentThreadId = 0;
				m_theStatus = RPCStatus.IDLE;
				
				// Wakes threads blocked in EnterCall so one of them can take the now idle caller.
				m_theStatusChangedSignal.signalAll();
			}
		}
		
		m_theStatusLock.unlock();
	}

	public RPCCaller() {
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		int iResult;
		
		/**
		 * 快照当前的超时
		 */
		long lTimeout = getTimeout();
		
		/**
		 * 如果进入调用过程，则标志已成功进入
		 */
		if (!EnterCall(lTimeout)) {
			
			// Thrown before the try block, so LeaveCall and unregistration do not run for a caller
			// that was never entered.
			throw new RPCException(RPCE_CLIENT_TIMEOUT);
		}

		/*
		 * 进入调用的准备状态成功
		 */
		boolean bRegisteredFlag = false;
		int iSessionId = 0;
		
		try {
			// Sized for the largest message and trimmed to the real length once all arguments are
			// written.
			byte[] baSessionBuffer = new byte[RPCControlManager.RPC_MESSAGE_MAX_SIZE];
			
			/**
			 * RPCHead的各字段初始化
			 */
			baSessionBuffer[0] = 75;

			// Starts at zero because its high nibble later takes the low four bits of the packet
			// length.
			baSessionBuffer[1] = 0;
			
			/**
			 * 填充各项信令字段
			 */
			baSessionBuffer[3] = (byte)((getVersion() & 0xf) << 1);
					
			// Byte 3 packs length bit 12 in bit 0, the version in bits 1 to 4, 0x20 for
			// synchronous, 0x40 for need-return, and 0x80 always set.
			if (getSyncCallFlag()) {
				baSessionBuffer[3] |= 0x20;
			}

			if (getNeedReturnFlag()) {
				baSessionBuffer[3] |= 0x40;
			}
			
			baSessionBuffer[3] |= 0x80;
			
			RPCIntToBytesArray(baSessionBuffer, 4, getContext());
						
			/**
			 * 同步调用注册会话Id，异步调用填入交互点
			 */
			boolean bSyncCallFlag = getSyncCallFlag();

			if (bSyncCallFlag) {
				// The session id is registered with RPCControlManager before sending and
				// unregistered in the finally block.
				iSessionId = RPCControlManager.Instance().GenerateSessionId();

				RPCIntToBytesArray(baSessionBuffer, 8, iSessionId);
				
				setSessionId(iSessionId);
				
				RPCControlManager.Instance().RegisterQueuingCaller(iSessionId, this);
				
				bRegisteredFlag = true;
				
			} else {
				RPCIntToBytesArray(baSessionBuffer, 8, getCallerPoint());
			}

			byte[] baMethodName = method.getName().getBytes("UTF-8");
			
			// The first 11 UTF-8 bytes of the method name fill bytes 12 to 22, zero-padded, and
			// byte 23 stays zero; "getStatus" takes 9 bytes plus two zeros, and longer names are
			// cut off.
			for (int iIndex = 0; iIndex < 11; iIndex += 1) {
				if (iIndex < baMethodName.length) {
					baSessionBuffer[12 + iIndex] = baMethodName[iIndex];
				} else {
					baSessionBuffer[12 + iIndex] = 0;
				}
			}
			
			baSessionBuffer[23] = 0;
			
			/**
			 * Timeout仅在同步调用有意义，否则直接填0
			 */
			if (bSyncCallFlag) {
				// For asynchronous calls bytes 24 to 27 keep the zeros of the new array.
				RPCIntToBytesArray(baSessionBuffer, 24, (int) lTimeout);
			}
			
			int iOffset = 28;

			// args is null for a method without parameters, but the loop then never reads it.
			Class[] theParamTypeArray = method.getParameterTypes();

			for (int iParamIndex = 0; iParamIndex < theParamTypeArray.length; iParamIndex += 1) {

				iOffset = RPCParamSerialize(theParamTypeArray[iParamIndex],
						args[iParamIndex], baSessionBuffer, iOffset);
			}
			
			/**
			 * 整个请求数据包的长度
			 */
			baSessionBuffer[1] |= ((iOffset & 0xf) << 4);
			// The length spans 13 bits: the low four go to the high nibble of byte 1, the next
			// eight to byte 2, bit 12 to bit 0 of byte 3. Example: 40 (0x28) gives byte 1 = 0x80,
			// byte 2 = 0x02 and no bit in byte 3.
			baSessionBuffer[2] = (byte)((iOffset & 0xff0) >> 4);
			baSessionBuffer[3] |= ((iOffset & 0x1000) >> 12);

			baSessionBuffer = Arrays.copyOf(baSessionBuffer, iOffset);
			
			/**
			 * 这里将状态设为queuing状态
			 */
			setStatus(RPCStatus.QUEUING);
			
			// QUEUING is set before sending so a reply that arrives immediately already passes
			// ValidateQueuingSessionId.
			if (!RPCConnectionManager.getInstance().Send(getRemoteAddr(), baSessionBuffer)){
				
				throw new RuntimeException("send request fail");
			}
			
			if (bSyncCallFlag) {

				if (WaitForComplete(lTimeout)) {
					
					iResult = RPCIntFromBytesArray(m_baSessionResponseBuffer, 12);
						
					// A negative result is thrown as an RPCException carrying the service's code.
					if (iResult < 0){
						throw new RPCException(iResult);
					}
					
					// Decoded from byte 16 to the end of the reply according to the method's
					// declared return type.
					return RPCParamDeserialize(method.getReturnType(), m_baSessionResponseBuffer, 16);
					
				} else {
					
					// WaitForComplete restores the interrupt flag when its wait is interrupted,
					// which is how cancellation is told apart from a timeout here.
					throw new RPCException(Thread.currentThread().isInterrupted() ? RPCE_CLIENT_CANCELED : RPCE_CLIENT_TIMEOUT);
				}
			}
			
			// Asynchronous calls return null whatever the declared return type.
			return null;
		
		}catch (RPCException e){
			
			// RPCException passes through unchanged, other exceptions are wrapped with
			// RPCE_CLIENT_EXCEPTION, and throwables that are not Exceptions propagate as they are.
			throw e;
			
		} catch (Exception e) {
			
			throw new RPCException(RPCE_CLIENT_EXCEPTION, e);
			
		} finally {
			
			// Unregistering before LeaveCall removes the session from RPCControlManager before
			// another thread can take the caller.
			if (bRegisteredFlag){
				RPCControlManager.Instance().UnregisterQueuingCaller(iSessionId);
			}
			
			LeaveCall();
		}
	}
	
	/**
	 * OnAsyncCallResponse数据包计算量一般都较小，同步操作即可
	 */
	void OnAsyncCallResponse(byte[] baSessionBuffer, int iSessionId){
		
		// The reply is accepted only while the caller is QUEUING and the session id matches the
		// current one. Check and completion hold the status lock together, so a reply checked for
		// a call that then timed out cannot complete the next call.
		m_theStatusLock.lock();
		
		// ValidateQueuingSessionId locks the same lock again; a ReentrantLock lets the holding
		// thread do this.
		if (ValidateQueuingSessionId(iSessionId)){
			m_baSessionResponseBuffer = baSessionBuffer;
			
			setStatus(RPCStatus.COMPLETE);
		}
		
		m_theStatusLock.unlock();
	}
	
	/**
	 * 如果是排队的Session Id, 那么一定是Queuing状态才有效
	 */
	private boolean ValidateQueuingSessionId(int iSessionId){

		// Both tests are needed: the QUEUING check rejects replies that arrive after
		// WaitForComplete gave up, and the session check rejects replies meant for another call.
		boolean bValid = false;
		
		m_theStatusLock.lock();
		
		bValid = (RPCStatus.QUEUING == m_theStatus) &&
				(getSessionId() == iSessionId);
		
		m_theStatusLock.unlock();
		
		return bValid;
	}
	
	/**
	 * 等待状态：TIMEOUT返回失败
	 * RPCStatus.COMPLETE 认为是返回成功
	 */
	private boolean WaitForComplete(long lWaitMilliSeconds){
		
		// Returns true only if COMPLETE is seen before the deadline. On timeout the status is set
		// to COMPLETE directly, so a late reply fails validation; an interrupt returns false with
		// the flag restored.
		m_theStatusLock.lock();
		
		try {
			
			Date theDate = new Date();
			theDate.setTime(theDate.getTime() + lWaitMilliSeconds);

			do {
				if(RPCStatus.COMPLETE == m_theStatus){
					
					return true;
				}
				
			} while (m_theStatusChangedSignal.awaitUntil(theDate));
			
			/**
			 * 等待超时,置COMPLETE状态
			 */
			m_theStatus = RPCStatus.COMPLETE;
			
		} catch (Exception e){
			// an interrupt ends the wait; the flag stays set for the caller
			Thread.currentThread().interrupt();
		}
		finally {
			m_theStatusLock.unlock();
		}

		return false;
	}
	
	private void setStatus(RPCStatus theStatus){
		
		m_theStatusLock.lock();
		
		// Waiters are signalled only on a real change of status.
		if(theStatus != m_theStatus){
			m_theStatus = theStatus;
			m_theStatusChangedSignal.signalAll();
		}
	
		m_theStatusLock.unlock();
	}
	
	/**
	 * Dispatches on Class.getName: primitives by keyword, arrays by their JVM descriptor such as
	 * "[I". Values are little-endian, arrays carry no length prefix, and the new offset is
	 * returned. A null argument raises IllegalArgumentException, which invoke wraps as
	 * RPCE_CLIENT_EXCEPTION.
	 */
	private static int RPCParamSerialize(Class<?> clsParam, Object objParam, byte[] baSessionBuffer, int iOffset) throws Throwable {
				
		if (null == objParam){
			throw new IllegalArgumentException();
		}
						
		switch(clsParam.getName()){
		case "boolean":
			if ((Boolean)objParam) {
				baSessionBuffer[iOffset++] = 1;
			} else {
				baSessionBuffer[iOffset++] = 0;
			}
			break;
		
		case "[Z":
			int iByteValue = 0;
			int iBitsCount = 0;
			
			for (boolean theBooleanValue: (boolean[])objParam){
				
				// Each element is shifted into the low bit and a byte is emitted after eight;
				// [true, false, true] leaves a final byte 0b101 = 0x05, and in a full byte the
				// first element is the highest bit.
				iByteValue = iByteValue << 1;
				
				if (theBooleanValue){
					iByteValue |= 0x1;
				}
				
				iBitsCount += 1;
				
				if (8 == iBitsCount){
					baSessionBuffer[iOffset++] = (byte)iByteValue;
					iByteValue = 0;
					iBitsCount = 0;
				}
			}
			
			if (0 != iBitsCount){
				baSessionBuffer[iOffset++] = (byte)iByteValue;
			}
			
			break;
				
		case "byte":
			baSessionBuffer[iOffset++] = (Byte)objParam;
					
			break;
		
		case "[B":
			for (byte theByteValue: (byte[])objParam){
				baSessionBuffer[iOffset++] = theByteValue;
			}
			
			break;
					
		case "short":
			RPCShortToBytesArray(baSessionBuffer, iOffset, (Short)objParam);
			iOffset += 2;
			break;
					
		case "[S":
			for (short theShortValue: (short[])objParam){
				RPCShortToBytesArray(baSessionBuffer, iOffset, theShortValue);
				iOffset += 2;
			}
			
			break;
		
		case "int":
			RPCIntToBytesArray(baSessionBuffer, iOffset, (Integer)objParam);
			iOffset += 4;
						
			break;
		
		case "[I":
			for (int theIntValue: (int[])objParam){
				RPCIntToBytesArray(baSessionBuffer, iOffset, theIntValue);
				iOffset += 4;
			}
			
			break;
		
		case "float":
			// Floats and doubles are sent as their IEEE bit patterns through the int and long
			// writers.
			int theIntValue = Float.floatToIntBits((Float)objParam);
			RPCIntToBytesArray(baSessionBuffer, iOffset, theIntValue);
			iOffset += 4;
					
			break;
		
		case "[F":		
			for (float theFloatValue: (float[])objParam){
				theIntValue = Float.floatToIntBits(theFloatValue);
				
				RPCIntToBytesArray(baSessionBuffer, iOffset, theIntValue);
				iOffset += 4;
			}
			
			break;
		
		case "long":
			RPCLongToBytesArray(baSessionBuffer, iOffset, (Long)objParam);
			iOffset += 8;
						
			break;
		
		case "[J":
			for (long theLongValue: (long[])objParam){
				RPCLongToBytesArray(baSessionBuffer, iOffset, theLongValue);
				iOffset += 8;
			}
			
			break;
		
		case "double":
			long theLongValue = Double.doubleToLongBits((Double)objParam);
			RPCLongToBytesArray(baSessionBuffer, iOffset, theLongValue);
			
			iOffset += 8;
					
			break;
			
		case "[D":
			for (double theDoubleValue: (double[])objParam){
				theLongValue = Double.doubleToLongBits(theDoubleValue);
				
				RPCLongToBytesArray(baSessionBuffer, iOffset, theLongValue);
				
				iOffset += 8;
			}
			
			break;
			
		case "java.lang.Object":
		default:
			// Any other type, including String and boxed values, must implement
			// RPCParamSerializable or the call fails with "serialize not support".
			if (objParam instanceof RPCParamSerializable) {
				RPCParamSerializable theSerializer = (RPCParamSerializable) objParam;
				iOffset += theSerializer.Serialize(baSessionBuffer, iOffset);

			} else {

				throw new RuntimeException("serialize not support");
			}
								
			break;
		}
		
		return iOffset;
	}
	
	private static Object RPCParamDeserialize(Class<?> clsParam, byte[] baSessionBuffer, int iOffset) throws Throwable {

		// Scalars read a fixed number of bytes at iOffset; arrays and String consume every byte
		// from iOffset to the end of the buffer.
		switch(clsParam.getName()){
		case "void":
			return null;
		
		case "boolean":
			return (0 != (baSessionBuffer[iOffset] & 0x1));
			
		case "[Z":
			int iBooleanIndex = 0;
			
			// Each remaining byte yields eight entries, lowest bit first, so two remaining bytes
			// give 16 booleans.
			boolean theBooleanArray[] = new boolean[(baSessionBuffer.length - iOffset) * 8];
			
			for (int iByteIndex = iOffset; iByteIndex < baSessionBuffer.length; iByteIndex += 1){
				
				byte theByteValue = baSessionBuffer[iByteIndex];
				
				for (int iBitIndex = 0; iBitIndex < 8; iBitIndex += 1){
					theBooleanArray[iBooleanIndex++] = (0 != (0x1 & theByteValue));
					
					theByteValue = (byte)(theByteValue >> 1);
				}
			}
			
			return theBooleanArray;
		
		case "byte":
			return baSessionBuffer[iOffset];
			
		case "[B":
			return Arrays.copyOfRange(baSessionBuffer, iOffset, baSessionBuffer.length);
			
		case "short":
			short theShortValue = RPCShortFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 2;
			
			return theShortValue;
			
		case "[S":
			// The length is the remaining byte count divided by two; with 7 bytes left, 3 shorts
			// are read and the last byte is ignored.
			short[] theShortArray = new short[(baSessionBuffer.length - iOffset) / 2];
			
			for (int iIndex = 0; iIndex < theShortArray.length; iIndex += 1){
				theShortArray[iIndex] = RPCShortFromBytesArray(baSessionBuffer, iOffset);
				iOffset += 2;
			}
			
			return theShortArray;
			
		case "int":
			int theIntValue = RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;
			
			return theIntValue;
			
		case "[I":
			int[] theIntArray = new int[(baSessionBuffer.length - iOffset) / 4];
			
			for (int iIndex = 0; iIndex < theIntArray.length; iIndex += 1){
				theIntArray[iIndex] = RPCIntFromBytesArray(baSessionBuffer, iOffset);
				
				iOffset += 4;
			}
			
			return theIntArray;
			
		case "float":
			theIntValue = RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;
			
			return Float.intBitsToFloat(theIntValue);
			
		case "[F":
			float[] theFloatArray = new float[(baSessionBuffer.length - iOffset) / 4];
			
			for (int iIndex = 0; iIndex < theFloatArray.length; iIndex += 1){
				theFloatArray[iIndex] = Float.intBitsToFloat(RPCIntFromBytesArray(baSessionBuffer, iOffset));
				
				iOffset += 4;
			}
			
			return theFloatArray;
			
		case "long":
			long theLongValue = RPCLongFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 8;
			
			return theLongValue;
			
		case "[J":
			long[] theLongArray = new long[(baSessionBuffer.length - iOffset) / 8];
			
			for (int iIndex = 0; iIndex < theLongArray.length; iIndex += 1){
				theLongArray[iIndex] = RPCLongFromBytesArray(baSessionBuffer, iOffset);
				
				iOffset += 8;
			}
			
			return theLongArray;
			
		case "double":
			theLongValue = RPCLongFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 8;
			
			return Double.longBitsToDouble(theLongValue);
			
		case "[D":
			double[] theDoubleArray = new double[(baSessionBuffer.length - iOffset) / 8];
			
			for (int iIndex = 0; iIndex < theDoubleArray.length; iIndex += 1){
				theDoubleArray[iIndex] = Double.longBitsToDouble(RPCLongFromBytesArray(baSessionBuffer, iOffset));
				
				iOffset += 8;
			}
			
			return theDoubleArray;
			
		case "java.lang.String":
			try {
				return new String(baSessionBuffer, iOffset, baSessionBuffer.length - iOffset, "UTF-8");
				
			} catch (Exception e) {
				// A decoding failure returns an empty string instead of an exception.
				return new String();
			}
			
		case "java.lang.Object":
		default:
			try {
				// Needs a public no-argument constructor and a type implementing
				// RPCParamSerializable; any failure becomes a RuntimeException, which invoke wraps
				// as RPCE_CLIENT_EXCEPTION.
				RPCParamSerializable theSerializer = (RPCParamSerializable)clsParam.getConstructor().newInstance();
				theSerializer.Deserialize(baSessionBuffer, iOffset);
				
				return theSerializer;
						
			} catch (Exception e){
				throw new RuntimeException("create object fail", e);
			}
		}
	}
}
