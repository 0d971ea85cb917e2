/*
 * Routes incoming RPC response buffers to registered receivers and checks message headers. Callers
 * register either an async response handler, which gets a numbered caller point, or a queuing
 * caller keyed by session id. OnRPCResponse reads flag bits in byte 3 and the int at byte 8 to
 * choose the map to consult and the entry to call. Header checks are static helpers, and the
 * single instance is reached through Instance.
 */
package rpcclient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class RPCControlManager {
	
	/**
	 * Upper bound on the length field accepted by ValidateRPCHeader.
	 */
	public static final int RPC_MESSAGE_MAX_SIZE = 768;
	public static final int RPC_MESSAGE_VERSION = 0;
	public static final int RPC_DEFAULT_TIMEOUT = 10*1000;

	private RPCControlManager() {
	}
	
	public int RegisterAsyncCallResponseHandler(
			RPCCaller.RPCAsyncCallResponseHandler theAsyncCallResponseHandler) {
		// Linear search for the lowest free point, starting at 1, done under the map's lock so two
		// registrations cannot claim the same point; unregistered points are reused. Example: with
		// 1 and 3 taken, the result is 2.
		int iCallerPoint = 1;
		synchronized (m_mapAsyncCallResponseHandler) {
			while (m_mapAsyncCallResponseHandler.get(iCallerPoint) != null) {
				iCallerPoint++;
			}
			m_mapAsyncCallResponseHandler.put(iCallerPoint,
					theAsyncCallResponseHandler);
		}
		return iCallerPoint;
	}

	public void UnregisterAsyncCallResponseHandler(int iCallerPoint) {
		m_mapAsyncCallResponseHandler.remove(iCallerPoint);
	}

	void RegisterQueuingCaller(int iSessionId, RPCCaller theCaller) {
		m_mapQueuingCaller.put(iSessionId, theCaller);
	}

	void UnregisterQueuingCaller(int iSessionId) {
		m_mapQueuingCaller.remove(iSessionId);
	}

	/**
	 * Ids start at 1 and rise by one per call; addAndGet wraps past Integer.MAX_VALUE into
	 * negative values.
	 */
	int GenerateSessionId() {
		return m_theSessionIdRecorder.addAndGet(1);
	}

	public void OnRPCResponse(byte[] baSessionBuffer) {

		int iTempId;
		// A set 0x80 bit in byte 3 marks a buffer that is ignored here. Bit 0x20 then chooses the
		// queuing-caller map over the async handler map; both are keyed by the int at byte 8.
		if ((baSessionBuffer[3] & 0x80) == 0) {
			// receive a response
			iTempId = RPCCaller.RPCIntFromBytesArray(baSessionBuffer, 8);
			if ((baSessionBuffer[3] & 0x20) != 0) {
				// queued caller
				RPCCaller theQueuingCaller = m_mapQueuingCaller.get(iTempId);
				if (theQueuingCaller != null)
					theQueuingCaller.OnAsyncCallResponse(baSessionBuffer,
							iTempId);
			} else {
				// async call
				RPCCaller.RPCAsyncCallResponseHandler theAsyncCallResponseHandler = m_mapAsyncCallResponseHandler
						.get(iTempId);
				if (theAsyncCallResponseHandler != null){
					// Any Throwable from a handler is printed and swallowed, so it never reaches
					// the caller of OnRPCResponse.
					try {
						theAsyncCallResponseHandler.OnResponse(baSessionBuffer,
								iTempId);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private Map<Integer, RPCCaller> m_mapQueuingCaller = Collections
			.synchronizedMap(new HashMap<Integer, RPCCaller>());
	private Map<Integer, RPCCaller.RPCAsyncCallResponseHandler> m_mapAsyncCallResponseHandler = Collections
			.synchronizedMap(new HashMap<Integer, RPCCaller.RPCAsyncCallResponseHandler>());
	private AtomicInteger m_theSessionIdRecorder = new AtomicInteger();

	/*
	 * RPC message header verification section
	 */

	static boolean ValidateRPCHeader(byte[] baSessionBuffer) {
		// A header needs at least 12 bytes, the value 75 in byte 0 and zero in the low nibble of
		// byte 1. The minimum length then depends on bit 0x80 of byte 3: 28 when set, 16
		// otherwise.
		if (baSessionBuffer.length < 12
				|| 75 != baSessionBuffer[0]
				|| 0 != (baSessionBuffer[1] & 0x0f))
			return false;
		int iRPCMessageLength = ParseRPCHeaderForLength(baSessionBuffer);
		if (iRPCMessageLength > RPC_MESSAGE_MAX_SIZE
				|| (((baSessionBuffer[3] & 0x80) != 0) ? (iRPCMessageLength < 28)
						: (iRPCMessageLength < 16))) {
			return false;
		}
		return true;
	}

	static int ParseRPCHeaderForLength(byte[] baSessionBuffer) {
		// The 13-bit length takes bits 0-3 from the high nibble of byte 1, bits 4-11 from byte 2
		// and bit 12 from the low bit of byte 3; the masks cancel sign extension. Example: bytes
		// 1..3 = 0x30, 0x02, 0x00 give 3 | 32 = 35.
		return ((baSessionBuffer[1] >> 4) & 0x0f)
				| ((baSessionBuffer[2] << 4) & 0xff0)
				| ((baSessionBuffer[3] << 12) & 0x1000);
	}

	/*
	 * Singleton section
	 */
	private static final class SingletonHolder {
		private static final RPCControlManager _singleInstance = new RPCControlManager();
	}

	public static RPCControlManager Instance() {
		return SingletonHolder._singleInstance;
	}

}
