/*
 * Client side of a remote file: each LFSFile names a path at an RPC address, and each operation
 * builds an NFSMessage and passes it with an LFSIOCB to LFSControlManager.Instance().OnRequest.
 * Replies come back through LFSIOCB.Complete. Complete checks the session id and stores the
 * results, sends follow-up requests for reads and writes larger than one NFS_DATA_BLOCK_SIZE
 * block, and at the end sets the complete flag and wakes waiters. Each file operation has an
 * overload taking an IOCB: with null it makes one, waits on it and turns a negative result into
 * LFSException; with a caller's IOCB it returns right after sending. The handle, remote address
 * and keep-alive ticks are shared by the calling thread, the completion path and keepAlive, so
 * they sit behind synchronized accessors. Close, seek, truncate, write, read and IOControl need a
 * handle from a completed open, while stat and delete work by path alone.
 */
package talverel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

import talverel.LFSControlManager.NFSMessage;
import rpcclient.RPCAddress;
import rpcclient.RPCCaller;

public class LFSFile {
    /**
     * LFSFile.open() 函数的标志位
     *  1. LFS_OPEN_WITH_CREATE:指要打开的文件没有存在时，是否创建
     *  2. LFS_OPEN_WITH_TRUNCATE:指要打开已有的文件时，是否截取
     *  3. LFS_OPEN_WITH_RECURSIVE:指要打开的文件不存在时，是否递归创建文件路径中的目录
     *  4. LFS_OPEN_WITH_KEEPALIVE:是否自动执行Keep-Alive代理
     *  5. LFS_OPEN_FOR_READ:以只读方式打开文件
     *  6. LFS_OPEN_FOR_WRITE:以只写方式打开文件
     *  7. LFS_OPEN_FOR_DELETE:以删除方式打开文件
     *  8. LFS_OPEN_SHARE_READ:是否允许共享读操作
     *  9. LFS_OPEN_SHARE_WRITE:是否允许共享写操作
     * 10. LFS_OPEN_SHARE_DELETE:是否允许共享删除操作
     */
    public static final int LFS_OPEN_BY_TEXT_MODE = 0x80000000;
    /**
     * The flags are OR-ed into one int and copied unchanged into the open request; within this
     * class only LFS_OPEN_WITH_KEEPALIVE is tested, when the open reply arrives.
     * LFS_OPEN_BY_TEXT_MODE uses the sign bit, so any flag word holding it is a negative int.
     */
    public static final int LFS_OPEN_WITH_CREATE = 0x08000000;
    public static final int LFS_OPEN_WITH_TRUNCATE = 0x04000000;
    public static final int LFS_OPEN_WITH_RECURSIVE = 0x02000000;
    public static final int LFS_OPEN_WITH_KEEPALIVE = 0x01000000;
    public static final int LFS_OPEN_FOR_READ = 0x00800000;
    public static final int LFS_OPEN_FOR_WRITE = 0x00400000;
    public static final int LFS_OPEN_FOR_DELETE = 0x00200000;
    public static final int LFS_OPEN_SHARE_READ = 0x00080000;
    public static final int LFS_OPEN_SHARE_WRITE = 0x00040000;
    public static final int LFS_OPEN_SHARE_DELETE = 0x00020000;
    
    /**
     * LFS_INVALID_OFFSET: 文件操作的默认偏移点(2^32-1)
     */
    public static final long LFS_INVALID_OFFSET = 0xFFFFFFFFL;
    
    /**
     * LFSERR_...: LFS操作返回参数
     */
    public static final int LFSERR_NOERROR = 0;
    /**
     * Every error code is negative, and every caller treats a result below zero as failure and
     * zero or above as success; LFSERR_IO_END_OF_FILE is the one negative code that read accepts
     * as a normal short read.
     */
    public static final int LFSERR_IO_PENDING = -2001;
    public static final int LFSERR_IO_TIMEOUT = -2002;
    public static final int LFSERR_IO_CANCEL = -2003;
    public static final int LFSERR_IO_NOT_SUPPORT = -2004;
    public static final int LFSERR_IO_END_OF_FILE = -2005;
    public static final int LFSERR_IO_SYNC_IMPOSSIBLE = -2006;
    public static final int LFSERR_IO_INVALID_CLASS = -2007;
    public static final int LFSERR_ACCESS_CONFLICT = -2008;
    public static final int LFSERR_INVALID_PARAMETER = -2009;
    public static final int LFSERR_INVALID_HANDLE = -2010;
    public static final int LFSERR_INVALID_FILE = -2011;
    public static final int LFSERR_INVALID_FILE_SYSTEM = -2012;
    public static final int LFSERR_INVALID_PATH_NAME = -2013;
    public static final int LFSERR_FILE_NOT_FOUND = -2014;
    public static final int LFSERR_FILE_SYSTEM_NOT_FOUND = -2015;
    public static final int LFSERR_PATH_NAME_NOT_FOUND = -2016;
    public static final int LFSERR_DIRECTORY_NODE_NOT_ENOUGH = -2017;
    public static final int LFSERR_FILE_NODE_NOT_ENOUGH = -2018;
    public static final int LFSERR_SYSTEM_INTERNAL_ERROR = -2019;
    
    /**
     * LFSERR_DRIVER_START: 设备驱动错误返回起始值
     */
    public static final int LFSERR_DRIVER_START = -2500;
    
    /**
     * LFS文件操作异常类
     */
    @SuppressWarnings("serial")
    public static class LFSException extends java.lang.Exception {

        /**
         * The code is kept apart from the cause; in this class a cause is passed only where a Java
         * exception triggered the failure, as when encoding the path fails.
         */
        public LFSException(int iErrorCode, Throwable theCause) {
            super(theCause);
            m_iErrorCode = iErrorCode;
        }
        
        public LFSException(int iErrorCode) {
            this(iErrorCode, null);
        }
        
        public int getErrorCode() {
            return m_iErrorCode;
        }
        
        @Override
        public String toString() {
            // Appends the code and its symbolic name to the default Throwable text; for example
            // code -2009 ends with " (-2009): LFSERR_INVALID_PARAMETER".
            return super.toString() + " (" + m_iErrorCode + "): " + getErrorCodeString(m_iErrorCode);
        }

        private int m_iErrorCode;
        
        /**
         * Maps the LFSERR_ constants and the driver codes from -2501 to -2514 to names; any other
         * value falls back to its decimal text.
         */
        private String getErrorCodeString(int iErrorCode) {
            switch(iErrorCode) {
            case LFSERR_NOERROR: return "LFSERR_NOERROR";
            case LFSERR_IO_PENDING: return "LFSERR_IO_PENDING";
            case LFSERR_IO_TIMEOUT: return "LFSERR_IO_TIMEOUT";
            case LFSERR_IO_CANCEL: return "LFSERR_IO_CANCEL";
            case LFSERR_IO_NOT_SUPPORT: return "LFSERR_IO_NOT_SUPPORT";
            case LFSERR_IO_SYNC_IMPOSSIBLE: return "LFSERR_IO_SYNC_IMPOSSIBLE";
            case LFSERR_IO_INVALID_CLASS: return "LFSERR_IO_INVALID_CLASS";
            case LFSERR_ACCESS_CONFLICT: return "LFSERR_ACCESS_CONFLICT";
            case LFSERR_INVALID_PARAMETER: return "LFSERR_INVALID_PARAMETER";
            case LFSERR_INVALID_HANDLE: return "LFSERR_INVALID_HANDLE";
            case LFSERR_INVALID_FILE: return "LFSERR_INVALID_FILE";
            case LFSERR_INVALID_FILE_SYSTEM: return "LFSERR_INVALID_FILE_SYSTEM";
            case LFSERR_INVALID_PATH_NAME: return "LFSERR_INVALID_PATH_NAME";
            case LFSERR_FILE_NOT_FOUND: return "LFSERR_FILE_NOT_FOUND";
            case LFSERR_FILE_SYSTEM_NOT_FOUND: return "LFSERR_FILE_SYSTEM_NOT_FOUND";
            case LFSERR_PATH_NAME_NOT_FOUND: return "LFSERR_PATH_NAME_NOT_FOUND";
            case LFSERR_DIRECTORY_NODE_NOT_ENOUGH: return "LFSERR_DIRECTORY_NODE_NOT_ENOUGH";
            case LFSERR_FILE_NODE_NOT_ENOUGH: return "LFSERR_FILE_NODE_NOT_ENOUGH";
            case LFSERR_SYSTEM_INTERNAL_ERROR: return "LFSERR_SYSTEM_INTERNAL_ERROR";
            case -2501: return "FR_NOT_READY";
            case -2502: return "FR_NO_FILE";
            case -2503: return "FR_NO_PATH";
            case -2504: return "FR_INVALID_NAME";
            case -2505: return "FR_INVALID_DRIVE";
            case -2506: return "FR_DENIED";
            case -2507: return "FR_EXIST";
            case -2508: return "FR_RW_ERROR";
            case -2509: return "FR_WRITE_PROTECTED";
            case -2510: return "FR_NOT_ENABLED";
            case -2511: return "FR_NO_FILESYSTEM";
            case -2512: return "FR_INVALID_OBJECT";
            case -2513: return "FR_MKFS_ABORTED";
            case -2514: return "FR_FORMAT_ERR";
            default: return Integer.toString(iErrorCode);
            }
        }
    }
    
    /**
     * LFS文件属性类
     *  1. m_iAttributes: 文件属性
     *  2. m_lSize: 文件大小
     *  3. m_lTimeCreate: 文件创建时间
     *  4. m_lTimeModified: 文件修改时间
     *  5. m_lTimeAccess: 文件访问时间
     */
    public static class LFSFileInfo {
        /**
         * m_iAttributes keeps the raw signed 32-bit word from the reply, while the size and the
         * three times are read as unsigned 32-bit values into longs, so they range from 0 to
         * 4294967295.
         */
        public int m_iAttributes;
        public long m_lSize;
        public long m_lTimeCreate;
        public long m_lTimeModified;
        public long m_lTimeAccess;
    }
    
    /**
     * LFS文件IO控制块类
     *  1. WaitForComplete(...): 等待IO结束
     *  2. synchronized getCompleteFlag(): 是否完成
     *  3. synchronized int getResult(): 返回结果(>= 0 成功, < 0 失败)
     *  4. synchronized long getOffset(): 获取当前offset
     *  5. synchronized int getBytesWrite(): 获取写入的实际字节数
     *  6. synchronized int getBytesRead(): 获取读取的实际字节数
     *  7. synchronized byte[] getDataBuffer(): 数据块
     *  8. synchronized LFSFileInfo getFileInfo(): 获取文件属性 
     */
    public static class LFSIOCB {
        
        /**
         * Waits with no time limit, so it returns false only when the thread is interrupted before
         * Complete runs.
         */
        public boolean WaitForComplete() {
            return WaitForComplete(0);
        }
        
        /**
         * Waits until Complete runs. A time of zero or less waits with no limit. Otherwise the
         * elapsed time is taken off the budget on each wakeup. For example, with 1000 ms and a
         * wakeup after 400 ms, the next wait is 600 ms. An interrupt ends the wait early and stays
         * set on the thread. Returns whether the operation finished, so false means the time ran
         * out or the wait was interrupted.
         */
        public synchronized boolean WaitForComplete(long lTime) {
            try {
                Date theLastTime = new Date();
                
                // The flag is re-checked after every wakeup, so a spurious wakeup does not end the
                // wait early.
                while(false == m_bCompleteFlag) {
                    if (lTime <= 0) {
                        wait();
                        
                        continue;
                    }
                    
                    Date theCurrentTime = new Date();
                    
                    // Subtracts the time since the previous check; on the first pass that is
                    // nearly zero, so the first wait gets almost the whole budget.
                    lTime -= theCurrentTime.getTime() - theLastTime.getTime();
                    
                    if (lTime <= 0) {
                        break;
                    }
                    
                    theLastTime = theCurrentTime;
                    
                    wait(lTime);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            
            // Read under the same lock that Complete holds while writing every result field, so a
            // true value means all results are already in place.
            return m_bCompleteFlag;
        }
        
        public synchronized boolean getCompleteFlag() {
            return m_bCompleteFlag;
        }
        
        /**
         * Starts as LFSERR_NOERROR and resetStatus does not clear it, so on a reused IOCB it holds
         * the previous operation's result until Complete runs again.
         */
        public synchronized int getResult() {
            return m_iResult;
        }
        
        /**
         * Starts at LFS_INVALID_OFFSET and is replaced by seek, truncate, write, read and
         * IOControl replies; write, read and IOControl send this value as their request offset, so
         * a reused IOCB sends the offset returned by its last operation.
         */
        public synchronized long getOffset() {
            return m_lOffset;
        }
        
        /**
         * Holds the requested total; if a chunk reply reports no bytes written, it is lowered to
         * the bytes written so far.
         */
        public synchronized int getBytesWrite() {
            return m_iBytesWrite;
        }
        
        /**
         * For read it is the requested total, lowered to the bytes received if a chunk reply
         * returns none; for IOControl it is the count copied from the reply.
         */
        public synchronized int getBytesRead() {
            return m_iBytesRead;
        }
        
        /**
         * Returns the caller's own array as stored by setDataBuffer; read and IOControl replies
         * are written into it in place.
         */
        public synchronized byte[] getDataBuffer() {
            return m_baDataBuffer;
        }
        
        /**
         * Null until a stat reply of exactly 20 bytes arrives; resetStatus leaves an earlier value
         * in place.
         */
        public synchronized LFSFileInfo getFileInfo() {
            return m_theFileInfo;
        }
        
        /**
         * Complete accepts a reply only when its m_hLocalFile equals this id.
         */
        synchronized int getIOSessionId() {
            return m_iIOSessionId;
        }
        
        synchronized void setIOSessionId(int iIOSessionId) {
            m_iIOSessionId = iIOSessionId;
        }
        
        synchronized void setIOTimeoutWatchTask(LFSControlManager.LFSIOCBTimeoutWatchTask theIOTimeoutWatchTask) {
            m_theIOTimeoutWatchTask = theIOTimeoutWatchTask;
        }
        
        /**
         * Stamps the owning file's request tick with the current time; with no file attached, as
         * for stat and delete, it does nothing.
         */
        synchronized void updateKeepAliveRequestTick() {
            if (null != m_theFile) {
                m_theFile.setKeepAliveRequestTick(new Date().getTime());
            }
        }
        
        /**
         * A reply is ignored when the IOCB is already complete or its session id differs, so late
         * or duplicate replies cannot overwrite results. For chunked reads and writes the same
         * message is resent and the method returns early with the flag still false, so waiters
         * keep waiting until the last chunk. A negative result skips all per-class handling and
         * just completes the IOCB.
         */
        synchronized void Complete(LFSControlManager.NFSMessage theNFSMessage)
                                    throws LFSException {
            if (false == m_bCompleteFlag && m_iIOSessionId == theNFSMessage.m_hLocalFile) {
                // The watch task is cancelled and cleared on the first matching reply, which for a
                // chunked read or write is the first chunk's reply.
                if (null != m_theIOTimeoutWatchTask) {
                    m_theIOTimeoutWatchTask.cancel();
                    m_theIOTimeoutWatchTask = null;
                }
                
                m_iResult = theNFSMessage.m_iResult;
                
                LFSControlManager.LFSIOClass[] theIOClasses = LFSControlManager.LFSIOClass.values();
                
                // A success reply whose I/O class index lies outside LFSIOClass.values() cannot be
                // dispatched, so it becomes LFSERR_SYSTEM_INTERNAL_ERROR; with a negative result
                // the index is never looked at.
                if (m_iResult >= 0 && (theNFSMessage.m_iIOClass < 0 || theNFSMessage.m_iIOClass >= theIOClasses.length)) {
                    m_iResult = LFSERR_SYSTEM_INTERNAL_ERROR;
                }
                
                if (m_iResult >= 0) {
                    LFSControlManager.LFSIOClass theIOClass = theIOClasses[theNFSMessage.m_iIOClass];

                    switch(theIOClass) {
                    case LFSIO_CLASS_STAT:
                        // A stat reply must hold exactly five 4-byte words, 20 bytes, inside its
                        // buffer: attributes, size, create, modify and access time in that order.
                        // Each word after the first is masked with 0xFFFFFFFFL, so an int of -1
                        // becomes 4294967295 instead of a negative long.
                        if (5 * 4 == theNFSMessage.m_iBytesRead && isInDataBuffer(theNFSMessage, 5 * 4)) {
                            m_theFileInfo = new LFSFileInfo();
                            m_theFileInfo.m_iAttributes = RPCCaller.RPCIntFromBytesArray(
                                                                theNFSMessage.m_baDataBuffer,
                                                                theNFSMessage.m_iDataBufferOffset);
                            m_theFileInfo.m_lSize = ((long)RPCCaller.RPCIntFromBytesArray(
                                                                theNFSMessage.m_baDataBuffer,
                                                                theNFSMessage.m_iDataBufferOffset + 4)) & 0xFFFFFFFFL;
                            m_theFileInfo.m_lTimeCreate = ((long)RPCCaller.RPCIntFromBytesArray(
                                                                theNFSMessage.m_baDataBuffer,
                                                                theNFSMessage.m_iDataBufferOffset + 8)) & 0xFFFFFFFFL;
                            m_theFileInfo.m_lTimeModified = ((long)RPCCaller.RPCIntFromBytesArray(
                                                                theNFSMessage.m_baDataBuffer,
                                                                theNFSMessage.m_iDataBufferOffset + 12)) & 0xFFFFFFFFL;
                            m_theFileInfo.m_lTimeAccess = ((long)RPCCaller.RPCIntFromBytesArray(
                                                                theNFSMessage.m_baDataBuffer,
                                                                theNFSMessage.m_iDataBufferOffset + 16)) & 0xFFFFFFFFL;
                        } else {
                            m_iResult = LFSERR_SYSTEM_INTERNAL_ERROR;
                        }

                        break;
                    case LFSIO_CLASS_OPEN:
                        // A success reply can still carry the invalid handle; then the file stays
                        // closed and keep-alive is not registered although the result is not
                        // negative. open binds the file before sending, so m_theFile is not null
                        // here.
                        if (isOpen(theNFSMessage.m_hRemoteFile)) {
                            m_theFile.setFileHandle(theNFSMessage.m_hRemoteFile);
                            
                            if (0 != (LFS_OPEN_WITH_KEEPALIVE & m_iOpenFlag)) {
                                LFSControlManager.Instance().RegisterKeepAlive(m_theFile);
                            }
                        }
                        
                        break;
                    case LFSIO_CLASS_CLOSE:
                        // The handle is cleared and keep-alive dropped only when the close reply
                        // arrives; close itself changes no local state.
                        m_theFile.setFileHandle(_LFS_INVALID_HANDLE);
                        LFSControlManager.Instance().UnregisterKeepAlive(m_theFile);
                        
                        break;
                    case LFSIO_CLASS_SEEK:
                    case LFSIO_CLASS_TRUNCATE:
                        // Seek and truncate both take the offset from the reply, and their
                        // blocking forms return it.
                        m_lOffset = theNFSMessage.m_lOffset;
                        
                        break;
                    case LFSIO_CLASS_WRITE:
                        // Each reply adds the bytes the server took. If some remain, the same
                        // message becomes the next chunk: min(remaining, NFS_DATA_BLOCK_SIZE)
                        // bytes from the caller's buffer, advanced by the bytes done, with the
                        // reply's m_lOffset kept as the next request offset. For example, with 10
                        // bytes requested and 4 taken, the next chunk is 6 bytes, or one block if
                        // smaller, starting 4 bytes further in.
                        if (theNFSMessage.m_iBytesWrite > 0) {
                            m_iCompleteBytes += theNFSMessage.m_iBytesWrite;
                            
                            if (m_iCompleteBytes < m_iBytesWrite) {
                                theNFSMessage.m_iBytesWrite = m_iBytesWrite - m_iCompleteBytes;
                                theNFSMessage.m_iBytesWrite = Math.min(theNFSMessage.m_iBytesWrite, LFSControlManager.NFS_DATA_BLOCK_SIZE);
                                theNFSMessage.m_baDataBuffer = m_baDataBuffer;
                                theNFSMessage.m_iDataBufferOffset = m_iDataBufferOffset + m_iCompleteBytes;
                                
                                // Resending with this IOCB and returning before the flag is set
                                // keeps WaitForComplete blocked until the final chunk.
                                LFSControlManager.Instance().OnRequest(m_theFile.getRemoteAddr(), theNFSMessage, this);
                                
                                return;
                            }
                        } else {
                            // A reply of zero or fewer bytes ends the write early; the total is
                            // cut to what was done, which write then returns through
                            // getBytesWrite.
                            m_iBytesWrite =  m_iCompleteBytes;
                        }
                        
                        m_lOffset = theNFSMessage.m_lOffset;
                        
                        break;
                    case LFSIO_CLASS_READ:
                        if (theNFSMessage.m_iBytesRead > 0) {
                            // Checks that the reply buffer really holds the bytes it claims before
                            // copying any of them.
                            if (!isInDataBuffer(theNFSMessage, theNFSMessage.m_iBytesRead)) {
                                m_iResult = LFSERR_SYSTEM_INTERNAL_ERROR;
                                
                                break;
                            }
                            
                            // Copying starts after the bytes gathered from earlier chunks and
                            // stops at the end of the caller's array, so m_iCompleteBytes counts
                            // only bytes actually stored.
                            int iBaseOffset = m_iDataBufferOffset + m_iCompleteBytes;

                            for (int iBytesIndex = 0; iBytesIndex < theNFSMessage.m_iBytesRead; ++iBytesIndex) {
                                if (iBaseOffset + iBytesIndex >= m_baDataBuffer.length) {
                                    break;
                                }
                                
                                m_baDataBuffer[iBaseOffset + iBytesIndex] = theNFSMessage.m_baDataBuffer[theNFSMessage.m_iDataBufferOffset + iBytesIndex];
                                ++m_iCompleteBytes;
                            }
                                    
                            // While fewer than the requested bytes have arrived, the same message
                            // asks for min(remaining, NFS_DATA_BLOCK_SIZE) more, carrying the
                            // reply's offset forward. For example, asking for 10 and receiving 4
                            // sends a request for 6, or one block if that is smaller.
                            if (m_iCompleteBytes < m_iBytesRead) {
                                theNFSMessage.m_iBytesRead = m_iBytesRead - m_iCompleteBytes;
                                theNFSMessage.m_iBytesRead = Math.min(theNFSMessage.m_iBytesRead, LFSControlManager.NFS_DATA_BLOCK_SIZE);

                                LFSControlManager.Instance().OnRequest(m_theFile.getRemoteAddr(), theNFSMessage, this);
                                
                                return;
                            }
                        } else {
                            // A zero-byte reply marks the end of the data, and the total is cut to
                            // what arrived.
                            m_iBytesRead = m_iCompleteBytes;
                        }
                        
                        m_lOffset = theNFSMessage.m_lOffset;
                        
                        break;
                    case LFSIO_CLASS_IOCONTROL:
                        // IOControl is a single exchange: the offset and both counts come straight
                        // from the reply, and any reply bytes are copied to the start of the
                        // caller's buffer, which IOControl registers with offset 0.
                        m_lOffset = theNFSMessage.m_lOffset;
                        m_iBytesWrite = theNFSMessage.m_iBytesWrite;
                        m_iBytesRead = theNFSMessage.m_iBytesRead;

                        if (m_iBytesRead > 0) {
                            // Rejects a reply claiming more bytes than the caller's buffer or the
                            // reply buffer holds.
                            if (null == m_baDataBuffer || m_iBytesRead > m_baDataBuffer.length
                                    || !isInDataBuffer(theNFSMessage, m_iBytesRead)) {
                                m_iResult = LFSERR_SYSTEM_INTERNAL_ERROR;
                                
                                break;
                            }
                            
                            for (int iBytesIndex = 0; iBytesIndex < m_iBytesRead; ++iBytesIndex) {
                                m_baDataBuffer[iBytesIndex] = theNFSMessage.m_baDataBuffer[theNFSMessage.m_iDataBufferOffset + iBytesIndex];
                            }
                        }
                        
                        break;
                    default:
                        break;
                    }
                    
                    // Any successful reply bound to a file, not only a keep-alive one, refreshes
                    // its respond tick, so ordinary traffic also holds off the keepAlive timeout;
                    // stat and delete leave the file unset and never touch it.
                    if (null != m_theFile) {
                        m_theFile.setKeepAliveRespondTick(new Date().getTime());
                    }
                }
                
                // The flag is set and waiters woken only here, after every result field is written
                // and while the IOCB's lock is held.
                m_bCompleteFlag = true;
                notifyAll();
            }
        }
        
        //
        // internal methods
        //
        private synchronized void resetStatus() {
            m_bCompleteFlag = false;
            m_iCompleteBytes = 0;
        }
        
        /**
         * Checks that iBytes bytes fit in the message buffer from its offset, with the limit
         * written as length minus offset so no sum can overflow. For example, length 100 and
         * offset 90 allow at most 10 bytes.
         */
        private static boolean isInDataBuffer(NFSMessage theNFSMessage, int iBytes) {
            return null != theNFSMessage.m_baDataBuffer
                    && theNFSMessage.m_iDataBufferOffset >= 0
                    && iBytes >= 0
                    && iBytes <= theNFSMessage.m_baDataBuffer.length - theNFSMessage.m_iDataBufferOffset;
        }
        
        private synchronized void setOpenFlag(int iOpenFlag) {
            m_iOpenFlag = iOpenFlag;
        }
        
        private synchronized void setBytesWrite(int iBytesWrite) {
            m_iBytesWrite = iBytesWrite;
        }
        
        private synchronized void setBytesRead(int iBytesRead) {
            m_iBytesRead = iBytesRead;
        }

        /**
         * Stores the caller's array by reference together with the index where transfers start.
         */
        private synchronized void setDataBuffer(byte[]baDataBuffer, int iDataBufferOffset) {
            m_baDataBuffer = baDataBuffer;
            m_iDataBufferOffset = iDataBufferOffset;
        }
        
        private synchronized void setFile(LFSFile theFile) {
            m_theFile = theFile;
        }
        
        private boolean m_bCompleteFlag;
        private int m_iResult = LFSERR_NOERROR;
        private long m_lOffset = LFS_INVALID_OFFSET;
        private int m_iOpenFlag;
        private int m_iBytesWrite;
        private int m_iBytesRead;
        /**
         * Counts bytes finished across all chunks of one read or write; reset to 0 by resetStatus.
         */
        private int m_iCompleteBytes;
        private byte[] m_baDataBuffer;
        private int m_iDataBufferOffset;
        private LFSFileInfo m_theFileInfo;
        private int m_iIOSessionId;
        private LFSControlManager.LFSIOCBTimeoutWatchTask m_theIOTimeoutWatchTask;
        /**
         * The file whose handle and ticks completions update; null for stat and delete.
         */
        private LFSFile m_theFile;
    }
    
    /**
     * LFS文件类
     *  1. open(iOpenFlag): 打开文件
     *  2. open(iOpenFlag, theIOCB): 打开文件
     *  3. close(): 关闭文件
     *  4. close(theIOCB): 关闭文件
     *  5. seek(lOffset): 移动到文件的指定位置
     *  6. seek(lOffset, theIOCB): 移动到文件的指定位置
     *  7. truncate(lOffset): 保留文件从头到lOffset的内容
     *  8. truncate(lOffset, theIOCB): 保留文件从头到lOffset的内容
     *  9. write(baDataBuffer, iDataBufferOffset, iBytesToWrite): 写文件
     * 10. write(baDataBuffer, iDataBufferOffset, iBytesToWrite, theIOCB): 写文件
     * 11. read(baDataBuffer, iDataBufferOffset, iBytesToRead): 读文件
     * 12. read(baDataBuffer, iDataBufferOffset, iBytesToRead, theIOCB): 读文件
     * 13. stat(): 获取文件属性
     * 14. stat(theIOCB): 获取文件属性
     * 15. delete(): 删除文件
     * 16. delete(theIOCB): 删除文件
     * 17. <static> IOCancel(theIOCB): 取消文件操作
     */
    
    public LFSFile(RPCAddress rpcAddress, String filePath) throws LFSException {
        // A null address and a null path are both reported as LFSERR_INVALID_PATH_NAME.
        // Construction only stores them; no request is sent and the handle stays invalid until an
        // open completes.
        if (null == rpcAddress) throw new LFSException(LFSERR_INVALID_PATH_NAME);
        if (null == filePath) throw new LFSException(LFSERR_INVALID_PATH_NAME);
        
        rpc_address = rpcAddress;
        str_filePath = filePath;
    }
    
    /**
     * Reflects only the local handle, which Complete sets on open and clears on close, and
     * keepAlive clears on timeout; no request is made.
     */
    public boolean isOpen() {
        return isOpen(getFileHandle());
    }
    
    public void open(int iOpenFlag) throws LFSException {
        open(iOpenFlag, null);
    }
    
    /**
     * Without an IOCB the call blocks and throws on a negative result; as in every blocking call,
     * an interrupted wait cancels the IO, which throws LFSERR_IO_CANCEL. With an IOCB it returns
     * once the request is sent; the caller must wait on the IOCB and check getResult. Any handle
     * already open is closed first.
     */
    public void open(int iOpenFlag, LFSIOCB theIOCB) throws LFSException {
        // Reopening first closes the current handle with a blocking close, so this call can block
        // and throw even when a caller IOCB is given.
        if (isOpen()) {
            close();
        }
        
        // The address is copied into m_addrRemote, which every handle-based operation and chunk
        // resend uses afterwards.
        setRemoteAddr(rpc_address);
        
        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            // A reused IOCB gets only its flag and chunk counter cleared before it is bound to
            // this file.
            theIOCB.resetStatus();
            bIOCBCreateFlag = false;
        }
        
        theIOCB.setFile(this);
        theIOCB.setOpenFlag(iOpenFlag);
        
        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_OPEN.ordinal();
        theNFSMessage.m_iOpenFlag = iOpenFlag;
        byte[] theFilePathNameArray;
        
        try {
            theFilePathNameArray = str_filePath.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new LFSException(LFSERR_INVALID_PATH_NAME, ex);
        }
        
        // The path is sent as UTF-8 plus one zero byte, since Arrays.copyOf pads the extra slot
        // with 0. For example, "a/b" becomes 3 bytes plus the terminator, 4 in all, and that total
        // must not exceed NFS_DATA_BLOCK_SIZE.
        theNFSMessage.m_iBytesWrite = theFilePathNameArray.length + 1;
        
        if (theNFSMessage.m_iBytesWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE) {
            throw new LFSException(LFSERR_INVALID_PATH_NAME);
        }
        
        theNFSMessage.m_baDataBuffer = Arrays.copyOf(theFilePathNameArray, theNFSMessage.m_iBytesWrite);
        
        LFSControlManager.Instance().OnRequest(rpc_address, theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult < 0) {
                // A failed blocking open is also logged to standard error with the path and code
                // before the exception is thrown.
                System.err.println("Open \"" + str_filePath + "\" failed:\t" + iResult);
                
                throw new LFSException(iResult);
            }
        }
    }
    
    public void close() throws LFSException {
        close(null);
    }
    
    public void close(LFSIOCB theIOCB) throws LFSException {
        // The handle is read once, and that same value is checked and sent, so a later change by
        // keepAlive does not alter what this request names.
        int hFile = getFileHandle();
        
        if (!isOpen(hFile)) {
            throw new LFSException(LFSERR_INVALID_FILE);
        }

        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            bIOCBCreateFlag = false;
        }
        
        theIOCB.setFile(this);

        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_CLOSE.ordinal();
        theNFSMessage.m_hRemoteFile = hFile;
        
        LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult < 0) {
                throw new LFSException(iResult);
            }
        }
    }

    public long seek(long lOffset) throws LFSException {
        return seek(lOffset, null);
    }
    
    public long seek(long lOffset, LFSIOCB theIOCB) throws LFSException {
        // Offsets are unsigned 32-bit on the wire: 0 to 4294967295 is accepted, and anything else
        // fails before any request is sent.
        if (lOffset < 0 || lOffset > 0xFFFFFFFFL) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }

        int hFile = getFileHandle();
        
        if (!isOpen(hFile)) {
            throw new LFSException(LFSERR_INVALID_FILE);
        }

        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            bIOCBCreateFlag = false;
        }
        
        theIOCB.setFile(this);

        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_SEEK.ordinal();
        theNFSMessage.m_hRemoteFile = hFile;
        theNFSMessage.m_lOffset = lOffset;
        
        LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult >= 0) {
                return theIOCB.getOffset();
            } else {
                throw new LFSException(iResult);
            }
        }
        
        // With a caller IOCB the offset is not known yet, so LFS_INVALID_OFFSET is returned and
        // the real value is read later with getOffset.
        return LFS_INVALID_OFFSET;
    }
    
    public long truncate(long lOffset) throws LFSException {
        return truncate(lOffset, null);
    }
    
    public long truncate(long lOffset, LFSIOCB theIOCB) throws LFSException {
        // Same unsigned 32-bit range as seek; the reply's offset is what the blocking form
        // returns.
        if (lOffset < 0 || lOffset > 0xFFFFFFFFL) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        int hFile = getFileHandle();

        if (!isOpen(hFile)) {
            throw new LFSException(LFSERR_INVALID_FILE);
        }
        
        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            bIOCBCreateFlag = false;
        }
        
        theIOCB.setFile(this);

        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_TRUNCATE.ordinal();
        theNFSMessage.m_hRemoteFile = hFile;
        theNFSMessage.m_lOffset = lOffset;
        
        LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult >= 0) {
                return theIOCB.getOffset();
            } else {
                throw new LFSException(iResult);
            }
        }
        
        return LFS_INVALID_OFFSET;
    }
    
    public int write(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToWrite) throws LFSException {
        return write(baDataBuffer, iDataBufferOffset, iBytesToWrite, null);
    }
    
    public int write(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToWrite, LFSIOCB theIOCB) throws LFSException {
        // Checks run in order: a non-empty array, an offset inside it, then a count. A negative
        // count means the rest of the array, so length 10 and offset 4 with -1 gives 6 bytes; zero
        // or more than the rest fails.
        if (null == baDataBuffer || 0 == baDataBuffer.length) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        if (iDataBufferOffset < 0 || iDataBufferOffset >= baDataBuffer.length) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        int iBytesCanWrite = baDataBuffer.length - iDataBufferOffset;

        if (iBytesToWrite < 0) {
            iBytesToWrite = iBytesCanWrite;
        }

        if (0 == iBytesToWrite || iBytesToWrite > iBytesCanWrite) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
                
        int hFile = getFileHandle();
        
        if (!isOpen(hFile)) {
            throw new LFSException(LFSERR_INVALID_FILE);
        }
        
        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            bIOCBCreateFlag = false;
        }
        
        theIOCB.setFile(this);
        theIOCB.setBytesWrite(iBytesToWrite);
        theIOCB.setDataBuffer(baDataBuffer, iDataBufferOffset);
        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_WRITE.ordinal();
        theNFSMessage.m_hRemoteFile = hFile;
        // A fresh IOCB sends LFS_INVALID_OFFSET here, while a reused one sends the offset from its
        // last reply.
        theNFSMessage.m_lOffset = theIOCB.getOffset();
        // Only the first chunk is sent here; Complete sends the rest.
        theNFSMessage.m_iBytesWrite = Math.min(iBytesToWrite, LFSControlManager.NFS_DATA_BLOCK_SIZE);
        theNFSMessage.m_baDataBuffer = baDataBuffer;
        theNFSMessage.m_iDataBufferOffset = iDataBufferOffset;
        
        LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult >= 0) {
                // This is the requested count when every chunk succeeded, or the bytes written
                // before a zero-byte reply.
                return theIOCB.getBytesWrite();
            } else {
                throw new LFSException(iResult);
            }
        }
        
        // With a caller IOCB the count is read from it after completion, so -1 is returned here.
        return -1;
    }
    
    public int read(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToRead) throws LFSException {
        return read(baDataBuffer, iDataBufferOffset, iBytesToRead, null);
    }
    
    public int read(byte[] baDataBuffer, int iDataBufferOffset, int iBytesToRead, LFSIOCB theIOCB) throws LFSException {
        // Same buffer checks as write; a negative count reads up to the end of the array.
        if (null == baDataBuffer || 0 == baDataBuffer.length) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        if (iDataBufferOffset < 0 || iDataBufferOffset >= baDataBuffer.length) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        int iBytesCanRead = baDataBuffer.length - iDataBufferOffset;
        
        if (iBytesToRead < 0) {
            iBytesToRead = iBytesCanRead;
        }
        
        if (0 == iBytesToRead || iBytesToRead > iBytesCanRead) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        int hFile = getFileHandle();
        
        if (!isOpen(hFile)) {
            throw new LFSException(LFSERR_INVALID_FILE);
        }
        
        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            bIOCBCreateFlag = false;
        }
        
        theIOCB.setFile(this);
        theIOCB.setBytesRead(iBytesToRead);
        theIOCB.setDataBuffer(baDataBuffer, iDataBufferOffset);
        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_READ.ordinal();
        theNFSMessage.m_hRemoteFile = hFile;
        theNFSMessage.m_lOffset = theIOCB.getOffset();
        // No buffer is attached to the request; Complete copies each reply's bytes into the
        // caller's array from the offset given.
        theNFSMessage.m_iBytesRead = Math.min(iBytesToRead, LFSControlManager.NFS_DATA_BLOCK_SIZE);
        
        LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult >= 0) {
                // The count comes from the chunk counter, so it is the number of bytes actually
                // stored.
                return theIOCB.m_iCompleteBytes;
            } else if (LFSERR_IO_END_OF_FILE == iResult) {
                return theIOCB.m_iCompleteBytes;
            } else {
                throw new LFSException(iResult);
            }
        }
        
        return -1;
    }
    
    public int IOControl(byte[] baDataBuffer, int iBytesToWrite, int iBytesToRead) throws LFSException {
        return IOControl(baDataBuffer, iBytesToWrite, iBytesToRead, null);
    }
    
    public int IOControl(byte[] baDataBuffer, int iBytesToWrite, int iBytesToRead, LFSIOCB theIOCB) throws LFSException {
        // Both counts must lie between 0 and the array length, be at most one NFS_DATA_BLOCK_SIZE,
        // and not both be zero, because IOControl sends one request with no chunking.
        if (null == baDataBuffer || 0 == baDataBuffer.length) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        if (iBytesToWrite > baDataBuffer.length || iBytesToRead > baDataBuffer.length) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        if (iBytesToWrite < 0 || iBytesToRead < 0 || 0 == iBytesToWrite && 0 == iBytesToRead) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        if (iBytesToWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE || iBytesToRead > LFSControlManager.NFS_DATA_BLOCK_SIZE) {
            throw new LFSException(LFSERR_INVALID_PARAMETER);
        }
        
        int hFile = getFileHandle();
        
        if (!isOpen(hFile)) {
            throw new LFSException(LFSERR_INVALID_FILE);
        }
        
        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            bIOCBCreateFlag = false;
        }

        theIOCB.setFile(this);
        // The same array sends its first iBytesToWrite bytes and receives the reply bytes, both
        // starting at index 0.
        theIOCB.setDataBuffer(baDataBuffer, 0);
        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_IOCONTROL.ordinal();
        theNFSMessage.m_hRemoteFile = hFile;
        theNFSMessage.m_lOffset = theIOCB.getOffset();
        theNFSMessage.m_iBytesWrite = iBytesToWrite;
        theNFSMessage.m_iBytesRead = iBytesToRead;
        theNFSMessage.m_baDataBuffer = baDataBuffer;
        
        LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult >= 0) {
                // Returns the reply's byte count, which is also how many bytes were copied into
                // the array.
                return theIOCB.getBytesRead();
            } else {
                throw new LFSException(iResult);
            }
        }
        
        return -1;
    }
    
    public LFSFileInfo stat() throws LFSException {
        return stat(null);
    }
    
    /**
     * Works by path without an open handle. A supplied IOCB has its file cleared and a new one has
     * none, so the reply never updates keep-alive ticks. The blocking form returns the LFSFileInfo
     * built from the 20-byte reply; with a caller IOCB it returns null.
     */
    public LFSFileInfo stat(LFSIOCB theIOCB) throws LFSException {
        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            theIOCB.setFile(null);
            bIOCBCreateFlag = false;
        }
        
        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_STAT.ordinal();
        byte[] theFilePathNameArray;
        
        try {
            theFilePathNameArray = str_filePath.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new LFSException(LFSERR_INVALID_PATH_NAME, ex);
        }
        
        theNFSMessage.m_iBytesWrite = theFilePathNameArray.length + 1;
        
        if (theNFSMessage.m_iBytesWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE) {
            throw new LFSException(LFSERR_INVALID_PATH_NAME);
        }
        
        theNFSMessage.m_baDataBuffer = Arrays.copyOf(theFilePathNameArray, theNFSMessage.m_iBytesWrite);
        
        LFSControlManager.Instance().OnRequest(rpc_address, theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult >= 0) {
                return theIOCB.getFileInfo();
            } else {
                throw new LFSException(iResult);
            }
        }
        
        return null;
    }
    
    public void delete() throws LFSException {
        delete(null);
    }
    
    /**
     * Like stat, it sends the UTF-8 path with a zero terminator to rpc_address and needs no open
     * handle.
     */
    public void delete(LFSIOCB theIOCB) throws LFSException {
        if (null == str_filePath || null == rpc_address) {
            throw new LFSException(LFSERR_INVALID_PATH_NAME);
        }
        
        boolean bIOCBCreateFlag;
        if (null == theIOCB) {
            theIOCB = new LFSIOCB();
            bIOCBCreateFlag = true;
        } else {
            theIOCB.resetStatus();
            theIOCB.setFile(null);
            bIOCBCreateFlag = false;
        }
        
        NFSMessage theNFSMessage = new NFSMessage();
        theNFSMessage.m_iIOClass = LFSControlManager.LFSIOClass.LFSIO_CLASS_DELETE.ordinal();
        byte[] theFilePathNameArray;
        
        try {
            theFilePathNameArray = str_filePath.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new LFSException(LFSERR_INVALID_PATH_NAME, ex);
        }
        
        theNFSMessage.m_iBytesWrite = theFilePathNameArray.length + 1;
        
        if (theNFSMessage.m_iBytesWrite > LFSControlManager.NFS_DATA_BLOCK_SIZE) {
            throw new LFSException(LFSERR_INVALID_PATH_NAME);
        }
        
        theNFSMessage.m_baDataBuffer = Arrays.copyOf(theFilePathNameArray, theNFSMessage.m_iBytesWrite);
        
        LFSControlManager.Instance().OnRequest(rpc_address, theNFSMessage, theIOCB);
        
        if (bIOCBCreateFlag) {
            if (!theIOCB.WaitForComplete()) {
                IOCancel(theIOCB);
            }
            int iResult = theIOCB.getResult();
            
            if (iResult < 0) {
                throw new LFSException(iResult);
            }
        }
    }
    
    /**
     * Hands the IOCB to the control manager; nothing here changes the IOCB or the file directly.
     */
    public static void IOCancel(LFSIOCB theIOCB) {
        LFSControlManager.Instance().CancelIO(theIOCB);
    }

    //
    // internal method
    //
    void keepAlive() {
        // Checks one open file against two clocks in milliseconds from Date.getTime. If no reply
        // has arrived for more than the respond timeout, the file is dropped; otherwise a probe is
        // sent once the request interval has passed since the request tick. For example, a last
        // reply 12000 ms ago drops the file, while a reply 2000 ms ago with the last request 4000
        // ms ago sends a probe.
        boolean bTimeoutFlag = false;

        int hFile = getFileHandle();
                
        if (isOpen(hFile)) {
            long lCurrentTick = new Date().getTime();
                
            long lKeepAliveRespondTick = getKeepAliveRespondTick();

            if (lCurrentTick - lKeepAliveRespondTick > _LFS_KEEP_ALIVE_RESPOND_TIMEOUT) {
                bTimeoutFlag = true;
            } else {

                long lKeepAliveRequestTick = getKeepAliveRequestTick();


                if (lCurrentTick - lKeepAliveRequestTick > _LFS_KEEP_ALIVE_REQUEST_INTERVAL) {
                    // The probe carries only the handle and uses a fresh IOCB that nothing waits
                    // on; a successful reply refreshes the respond tick through Complete. This
                    // method does not move the request tick itself.
                    LFSIOCB theIOCB = new LFSIOCB();

                    theIOCB.setFile(this);

                    NFSMessage theNFSMessage = new NFSMessage();
                    theNFSMessage.m_hRemoteFile = hFile;

                    try {
                        // A failed send is ignored here; if the respond tick then ages past the
                        // timeout, a later keepAlive drops the file.
                        LFSControlManager.Instance().OnRequest(getRemoteAddr(), theNFSMessage, theIOCB);
                    } catch (LFSException ex) {
                    }
                }
            }
        } else {
            bTimeoutFlag = true;
        }
        
        // Dropping unregisters the file from keep-alive and invalidates the handle locally,
        // without sending a close request.
        if (bTimeoutFlag) {
            LFSControlManager.Instance().UnregisterKeepAlive(this);
            setFileHandle(_LFS_INVALID_HANDLE);
        }
    }
    
    //
    // private members
    //
    private synchronized int getFileHandle() {
        // The handle is written from the calling thread, from Complete and from keepAlive, so
        // every access goes through these synchronized accessors.
        return m_hFile;
    }
    
    private synchronized void setFileHandle(int hFile) {
        m_hFile = hFile;
    }
    
    private synchronized RPCAddress getRemoteAddr() {
        return m_addrRemote;
    }       

    private synchronized void setRemoteAddr(RPCAddress addrRemote) {
        m_addrRemote = addrRemote;
    }

    private synchronized long getKeepAliveRequestTick() {
        return m_lKeepAliveRequestTick;
    }
    
    private synchronized void setKeepAliveRequestTick(long lKeepAliveRequestTick) {
        m_lKeepAliveRequestTick = lKeepAliveRequestTick;
    }
    
    private synchronized long getKeepAliveRespondTick() {
        return m_lKeepAliveRespondTick;
    }
    
    private synchronized void setKeepAliveRespondTick(long lKeepAliveRespondTick) {
        m_lKeepAliveRespondTick = lKeepAliveRespondTick;
    }
    
    //
    // _LFS_INVALID_HANDLE: 无效文件句柄
    // _LFS_DEFAULT_TIMEOUT: 默认超时(9s)
    // _LFS_KEEP_ALIVE_REQUEST_INTERVAL: 发起Keep-Alive请求的时间间隔
    // _LFS_KEEP_ALIVE_RESPOND_TIMEOUT: 判定Keep-Alive失败的超时时间
    //
    static final int _LFS_INVALID_HANDLE = -1;
    static final int _LFS_DEFAULT_TIMEOUT = 9000;
    /**
     * Both keep-alive values are compared with differences of Date.getTime, so they are
     * milliseconds: a probe after 3 s, a drop after 10 s.
     */
    static final int _LFS_KEEP_ALIVE_REQUEST_INTERVAL = 3000;
    static final int _LFS_KEEP_ALIVE_RESPOND_TIMEOUT = 10000;
    
    // 文件句柄
    private int  m_hFile = _LFS_INVALID_HANDLE;
    /**
     * Set by open from rpc_address; handle-based calls and chunk resends use this copy, while
     * open, stat and delete use rpc_address directly.
     */
    private RPCAddress m_addrRemote;
    /**
     * The request tick is set only through LFSIOCB.updateKeepAliveRequestTick and the respond tick
     * by each successful reply bound to this file; both start at 0.
     */
    private long m_lKeepAliveRequestTick;
    private long m_lKeepAliveRespondTick;
    
    private RPCAddress rpc_address = null;
    private String str_filePath = null;
    
    /**
     * Any value other than -1 counts as open; the check is local and asks nothing of the server.
     */
    private static boolean isOpen(int hFile) {
        if (_LFS_INVALID_HANDLE != hFile) {
            return true;
        }
        
        return false;
    }
}
