/*
 * Drives a serial port with three long-lived worker threads and a thread pool. A reader polls the
 * input stream and hands chunks to joinPacket, a queue sender sends queued packets one at a time,
 * and a timeout checker expires outstanding packets. Subclasses supply the protocol through
 * IPacketOperator, mainly getPacketIdentity, whose result keys the shared maps sentPacketMap and
 * sentTimeRecordMap. A queued packet stays current until finishMsg, clearTask or release clears
 * it, and that unblocks the next queued send. init opens the port and starts the threads; release
 * stops them, clears all pending state and closes the port.
 */
package com.solrovik.serialportsdk.base;

import android.text.TextUtils;
import android.util.Log;

import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.ExceptionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseSerialPort implements IPacketOperator {
    protected static String TAG = BaseSerialPort.class.getSimpleName();

    private static final int defaultTimeoutMs = 12 * 1000;

    /**
     * Packets awaiting a reply or a timeout, keyed by getPacketIdentity of their data; only queued
     * packets and immediate sends with recordTimeout are put here.
     */
    protected volatile ConcurrentHashMap<String, BasePacket> sentPacketMap;
    /**
     * Absolute deadline in epoch milliseconds (send time plus getPacketOperationTimeOut) for each
     * packet identity; TimeOutCheckThread compares these with the current time.
     */
    protected volatile ConcurrentHashMap<String, Long> sentTimeRecordMap;
    /**
     * FIFO of packets for SendMsgQueueThread, which always takes index 0; it is wrapped as a
     * synchronized list because callers add while the queue thread removes.
     */
    protected volatile List<BasePacket> sendQueueList;
    /**
     * Runs one SendMsgRunnable per immediate send; release shuts it down and sets it to null, and
     * sendImmediatelyMsg then builds a new one.
     */
    protected ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 15, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Shared by every instance; it gates printLog only, so printErrorLog always writes.
     */
    public static boolean isShowLog = true;

    /**
     * Queued packet currently in flight; while it is non-null the queue thread sends nothing
     * further.
     */
    protected volatile BasePacket currentSendQueuePacket;
    protected volatile String currentSendQueuePacketSeq; // 用于超时检测 delay
    protected volatile TimeOutCheckThread timeOutCheckThread;
    protected volatile SendMsgQueueThread sendMsgThread;
    protected volatile ReadMsgThread readMsgThread;

    protected SerialPortHolder serialPortHolder;
    protected String serialPortPath;
    protected int baudrate;
    /**
     * Per-command timeout overrides in milliseconds, keyed by getPacketCommand; it is a plain
     * HashMap that the sender threads read through getPacketOperationTimeOut.
     */
    protected HashMap<Byte, Integer> operationTimeoutMap;

    /**
     * A queued packet is only taken once queueLastSendOverTime + queueSendInerval is earlier than
     * now; with both at 0, as here, that holds at once.
     */
    protected int queueSendInerval = 0; // 队列发送间隔
    protected long queueLastSendOverTime = 0; // 上一个包发送结束的时间

    private SerialportEventListener serialportEventListener;

    /**
     * Set to true only after the port is open and all three threads have started.
     */
    protected boolean isInitFinish = false;

    protected String serialportAliasName;


    public BaseSerialPort() {
        initObj();
    }

    /**
     * Threads are created here but not started; init starts them, and its null checks recreate
     * them after release has cleared them.
     */
    protected void initObj() {
        sendMsgThread = new SendMsgQueueThread(this);
        timeOutCheckThread = new TimeOutCheckThread(this);
        readMsgThread = new ReadMsgThread(this);
        sentTimeRecordMap = new ConcurrentHashMap<>();
        sentPacketMap = new ConcurrentHashMap<>();
        sendQueueList = Collections.synchronizedList(new LinkedList<BasePacket>());
        operationTimeoutMap = new HashMap<>();
    }

    public void init(String serialPortPath, int baudrate) {
        // Defaults passed on are no flow control, 0 data bits, 0 stop bits and parity '0'.
        init(serialPortPath, baudrate, false, 0, 0, '0');
    }

    /**
     * 初始化
     *
     * @note 打开串口
     */
    public void init(String serialPortPath, int baudrate, boolean flowControl, int dataBits, int stopBits, char parity) {
        try {
            this.serialPortPath = serialPortPath;
            this.baudrate = baudrate;
            // An IOException from opening the port or its streams is printed and swallowed,
            // leaving the threads unstarted and isInitFinish false; InvalidParameterException from
            // SerialPortHolder is unchecked and propagates to the caller.
            serialPortHolder = new SerialPortHolder(serialPortPath, baudrate, flowControl, dataBits, stopBits, parity);
            inputStream = serialPortHolder.getSerialPort().getInputStream();
            outputStream = serialPortHolder.getSerialPort().getOutputStream();
            // A Thread can be started only once, so init is meant for fresh thread objects: either
            // after construction or after release has nulled them.
            if (timeOutCheckThread == null)
                timeOutCheckThread = new TimeOutCheckThread(this);
            timeOutCheckThread.start();

            if (readMsgThread == null) {
                readMsgThread = new ReadMsgThread(this);
            }
            readMsgThread.start();

            if (sendMsgThread == null) {
                sendMsgThread = new SendMsgQueueThread(this);
            }
            sendMsgThread.start();
            isInitFinish = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送包数据
     */
    protected synchronized void executeSendPacket(byte[] packet) {
        // The method is synchronized so writes from pool threads and from the queue thread cannot
        // interleave, and the 5 ms sleep inside the lock keeps consecutive writes at least 5 ms
        // apart. Any exception, including one from a null stream before init, is logged and
        // reported to the listener, not rethrown.
        try {
            outputStream.write(packet, 0, packet.length);
            printLog("VendingMachine Transport " + ByteUtils.byteArrayToHexStrLabel(packet));
            sendData("VendingMachine Transport " + ByteUtils.byteArrayToHexStrLabel(packet));
            Thread.sleep(5);
        } catch (Exception e) {
            printLog("发送数据异常:" + e);
            sendData("VendingMachine Transport exception " + ByteUtils.byteArrayToHexStrLabel(packet) + " \n" + ExceptionUtils.getThrowableMsg(e));
            e.printStackTrace();
        }
    }

    /**
     * 立即发送消息
     */
    public String sendPromplyMsg(BasePacket packet) {
        // The identity is computed on the caller's thread and returned before the pool has
        // necessarily sent anything.
        return sendPacketAndGetIdentity(packet, false);
    }


    /**
     * 立即发送消息
     */
    public void sendImmediatelyMsg(BasePacket packet) {
        sendImmediatelyMsg(packet, false);
    }

    /**
     * 立即发送消息
     *
     * @param recordTimeout 是否记录超时时间
     */
    public void sendImmediatelyMsg(BasePacket packet, boolean recordTimeout) {
        // The rebuilt pool allows at most 10 threads, unlike the 15 of the initial one.
        if (threadPoolExecutor == null)
            threadPoolExecutor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        threadPoolExecutor.execute(new SendMsgRunnable(this, packet, recordTimeout));
    }

    /**
     * 立即发送消息
     * 并且记录超时时间
     */
    public String sendPromplyMsgAndRecordTimeout(BasePacket packet) {
        return sendPacketAndGetIdentity(packet, true);
    }

    private String sendPacketAndGetIdentity(BasePacket packet, boolean recordTimeout) {
        sendImmediatelyMsg(packet, recordTimeout);
        return getPacketIdentity(packet.data);
    }

    /**
     * 发送队列化消息
     */
    public String sendQueueMsg(BasePacket packet) {
        // setResume wakes the queue thread if it has suspended on an empty list; the returned
        // identity is the key later passed to finishMsg or used for timeout tracking.
        sendQueueList.add(packet);
        sendMsgThread.setResume();
        return getPacketIdentity(packet.data);
    }

    @Override
    public long getPacketOperationTimeOut(BasePacket packet) {
        // Example: after addOperationTimeout((byte) 0x10, 3000), a packet whose command byte is
        // 0x10 gets 3000 ms; any other command falls back to getDefaultTiemout. The byte argument
        // is autoboxed to Byte, so it matches the map's keys.
        byte command = getPacketCommand(packet);
        if (operationTimeoutMap.containsKey(command))
            return operationTimeoutMap.get(command);
        return getDefaultTiemout();
    }

    /**
     * 400 ms unless a subclass overrides it.
     */
    protected long getDefaultTiemout() {
        return 400;
    }

    protected void sendData(String publicDesc) {
        // Every listener message is prefixed with the alias name, or the path when no alias is
        // set.
        if (serialportEventListener != null)
            serialportEventListener.serialportEvent(getSerialPortAliasName() + " " + publicDesc);

    }

    protected void receivedData(String publicDesc) {
        sendData("Received " + publicDesc);
    }

    /**
     * Both entries are removed, so the timeout checker ignores this identity from then on. The
     * current queued packet is cleared only when the identity matches, so finishing an immediate
     * send leaves the queue blocked; once it is cleared, the queue thread takes the next packet on
     * its next 60 ms poll.
     */
    protected void finishMsg(String packetSeq) {
        printLog("任务完结 " + packetSeq + "   " + currentSendQueuePacketSeq);
        sentPacketMap.remove(packetSeq);
        sentTimeRecordMap.remove(packetSeq);
        if (packetSeq.equals(currentSendQueuePacketSeq)) {
            currentSendQueuePacketSeq = null;
            currentSendQueuePacket = null;
        }
    }

    /**
     * 读取线程
     */
    protected static class ReadMsgThread extends Thread {
        /**
         * A weak reference, so the thread does not keep the port reachable; the loop returns once
         * the port is collected or release clears the reference.
         */
        private volatile WeakReference<BaseSerialPort> portRef;
        private boolean stopFlag = false;

        public void stopRun() {
            stopFlag = true;
        }

        public ReadMsgThread(BaseSerialPort port) {
            this.portRef = new WeakReference<>(port);
        }

        public void run() {

            int size = -1;
            // A single read yields at most 35 bytes, so longer frames arrive in several chunks and
            // joinPacket must reassemble them.
            byte[] buffer = new byte[35];

            while (!isInterrupted() && !stopFlag) {

                if (portRef == null || portRef.get() == null)
                    return;
                BaseSerialPort port = portRef.get();

                if (port == null || port.inputStream == null)
                    return;

                try {
                    size = 0;
                    // Reading only when available() reports bytes keeps the loop from blocking, so
                    // stopFlag is rechecked every pass; when nothing is read, the thread sleeps 1
                    // ms.
                    if (port.inputStream.available() > 0) {
                        size = port.inputStream.read(buffer);
                    }

                    // Data read after a stop request is dropped instead of being delivered.
                    if (stopFlag) {
                        return;
                    }

                    if (size > 0) {
                        byte[] receivedData = new byte[size];
                        // A copy is needed because buffer is overwritten on the next pass.
                        System.arraycopy(buffer, 0, receivedData, 0, size);
                        printLog("接收到数据,长度为 " + size + "  " + ByteUtils.byteArrayToHexStrLabel(receivedData));
                        port.receivedData(ByteUtils.byteArrayToHexStrLabel(receivedData));
                        port.joinPacket(receivedData);
                    } else {
                        try {
                            sleep(1);
                        } catch (InterruptedException e) {
                            printErrorLog("ReadMsgThread InterruptedException ", e);
                        }
                    }
                } catch (IOException e) {
                    // Any IOException, such as one after the port is closed, ends the reader
                    // silently.
                    return;
                }
            }
        }


        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }
    }


    /**
     * One-shot task for an immediate send; it drops its references after running so the pool does
     * not keep the port or packet alive.
     */
    protected static class SendMsgRunnable implements Runnable {
        private volatile WeakReference<BaseSerialPort> portRef;
        private BasePacket packet;
        private boolean recordTimeout;

        public SendMsgRunnable(BaseSerialPort port, BasePacket packet) {
            this(port, packet, false);
        }

        public SendMsgRunnable(BaseSerialPort port, BasePacket packet, boolean recordTimeout) {
            this.portRef = new WeakReference<>(port);
            this.packet = packet;
            this.recordTimeout = recordTimeout;
        }

        @Override
        public void run() {
            if (portRef == null || portRef.get() == null)
                return;
            BaseSerialPort port = portRef.get();
            if (null != port) {
                // The deadline and packet are registered before the write, so the timeout window
                // includes the write itself; without recordTimeout the packet is never tracked or
                // timed out.
                if (recordTimeout) {
                    String packetSeq = port.getPacketIdentity(packet.data);
                    long timeout = port.getPacketOperationTimeOut(packet);
                    port.sentTimeRecordMap.put(packetSeq, System.currentTimeMillis() + timeout);
                    port.sentPacketMap.put(packetSeq, packet);
                }
                port.executeSendPacket(packet.data);

                // The checker suspends whenever the deadline map is empty, so it must be woken
                // after each registration.
                if (port.timeOutCheckThread != null) {// 激活延时判断,延时判断赋值了超时后会自动挂起
                    port.timeOutCheckThread.setResume();
                }
            }

            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
            packet = null;
        }
    }

    /**
     * 检测是否需要超时操作,主动取消超时事务
     * 指令队列超时检测延时发送判断
     */
    protected static class TimeOutCheckThread extends Thread {
        private volatile boolean suspended = false;
        private volatile WeakReference<BaseSerialPort> portRef;
        private boolean stopFlag = false;

        public void setSuspended() {
            suspended = true;
        }

        public void setResume() {
            suspended = false;
        }

        public void stopRun() {
            stopFlag = true;
        }

        public TimeOutCheckThread(BaseSerialPort port) {
            this.portRef = new WeakReference<>(port);
        }

        public void run() {


            // Ends on interrupt, stopRun, or a cleared or collected port reference.
            while (!isInterrupted() && !stopFlag && portRef != null && portRef.get() != null) {

                BaseSerialPort port = portRef.get();

                try {

                    if (null != port && port.sentTimeRecordMap.size() > 0) {

                        // The keys are iterated from a snapshot so that concurrent removals by
                        // finishMsg cannot disturb the loop; each key is rechecked against the
                        // live map before use.
                        HashMap<String, Long> delayHashMap = new HashMap<>(port.sentTimeRecordMap);
                        Set<String> keys = delayHashMap.keySet();
                        for (String key : keys) {
                            if (!port.isContainsOfSendTimeRecordMap(key))
                                continue;

                            Long delayInteval = port.sentTimeRecordMap.get(key);
                            // 判断超时
                            if (null != delayInteval && delayInteval <= System.currentTimeMillis()) {
                                if (port.isContainsOfSendPacketMap(key)) {
                                    BasePacket packet = port.sentPacketMap.get(key);
                                    if (packet != null) {
                                        // receiverTimeout runs before finishMsg, so the packet is
                                        // still in both maps during the callback.
                                        port.receiverTimeout(packet);// 返回超时
                                        printLog("任务超时：" + key);
                                        port.finishMsg(key); // 任务完结
                                    }
                                }
                            }
                        }
                        keys.clear();
                        keys = null;
                        delayHashMap.clear();
                        delayHashMap = null;
                        // While anything is pending, the maps are rescanned about every
                        // millisecond.
                        Thread.sleep(1);
                    } else {
                        // With nothing pending, the thread polls every 60 ms until a sender calls
                        // setResume or stopRun is called.
                        setSuspended();
                        while (suspended && !stopFlag) {
                            Thread.sleep(60);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the checker.
                    return;
                }

            }
        }


        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }
    }

    /**
     * 按队列发送命令
     */
    protected static class SendMsgQueueThread extends Thread {
        private volatile boolean suspended = false;
        private volatile WeakReference<BaseSerialPort> portRef;
        private boolean stopFlag = false;

        public void setSuspended() {
            suspended = true;
        }

        public void setResume() {
            suspended = false;
        }

        public void stopRun() {
            stopFlag = true;
        }

        public SendMsgQueueThread(BaseSerialPort port) {
            this.portRef = new WeakReference<>(port);
        }

        public void run() {

            BasePacket packet;

            while (!isInterrupted() && !stopFlag && portRef != null && portRef.get() != null) {
                try {
                    BaseSerialPort port = portRef.get();

                    if (null != port && port.sendQueueList.size() > 0) {
                        // Only one queued packet is in flight at a time; the next is taken only
                        // after the current one is cleared and the send interval has passed.
                        if (port.currentSendQueuePacket == null && port.queueLastSendOverTime + port.queueSendInerval < System.currentTimeMillis()) {
                            packet = port.sendQueueList.remove(0);
                            port.currentSendQueuePacket = packet;
                            String packetSeq = port.getPacketIdentity(packet.data);
                            port.currentSendQueuePacketSeq = packetSeq;
                            long timeout = port.getPacketOperationTimeOut(packet);
                            // Registered before the write so the timeout checker sees the packet
                            // as soon as it is resumed.
                            port.sentTimeRecordMap.put(packetSeq, System.currentTimeMillis() + timeout);
                            if (port.currentSendQueuePacket != null)// 说明需要进行任务缓存了
                                port.sentPacketMap.put(packetSeq, port.currentSendQueuePacket);
                            port.executeSendPacket(packet.data);
                            if (port.timeOutCheckThread != null) {// 激活延时判断,延时判断赋值了超时后会自动挂起
                                port.timeOutCheckThread.setResume();
                            }
                        } else {
                            // The current packet is still outstanding, so the queue is polled
                            // again in 60 ms.
                            Thread.sleep(60);
                        }
                    } else {
                        // Empty queue: the thread idles in 60 ms polls until sendQueueMsg calls
                        // setResume.
                        setSuspended();
                        while (suspended && !stopFlag) {
                            Thread.sleep(60);
                        }
                    }
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt status, so the loop keeps
                    // running; only stopRun, release or loss of the port ends it.
                    e.printStackTrace();

                }
            }

        }


        public void release() {
            if (portRef != null) {
                portRef.clear();
                portRef = null;
            }
        }
    }


    public boolean isContainsOfSendPacketMap(String key) {
        return sentPacketMap.containsKey(key);
    }

    public boolean isContainsOfSendTimeRecordMap(String key) {
        return sentTimeRecordMap.containsKey(key);
    }

    public void addOperationTimeout(byte command, int timeout) {
        operationTimeoutMap.put(command, timeout);
    }

    /**
     * Drops queued and outstanding packets without calling receiverTimeout; the worker threads
     * keep running.
     */
    public void clearTask() {
        if (sendQueueList != null)
            sendQueueList.clear();

        if (sentTimeRecordMap != null)
            sentTimeRecordMap.clear();

        if (sentPacketMap != null)
            sentPacketMap.clear();

        currentSendQueuePacket = null;
        currentSendQueuePacketSeq = null;
    }

    public void clearReceivedCacheData() {

    }

    public boolean isInitFinish() {
        return isInitFinish;
    }

    /**
     * @return 是否正常运行
     */
    public boolean isNormalRunning() {
        // Only checks that these objects exist, not that the threads are alive or that init
        // succeeded; after release the threads are null, so it returns false.
        if (sendMsgThread != null && serialPortHolder != null && timeOutCheckThread != null && readMsgThread != null)
            return true;
        return false;
    }


    public BasePacket getCurrentSendQueuePacket() {
        return currentSendQueuePacket;
    }

    public String getCurrentSendQueuePacketSeq() {
        return currentSendQueuePacketSeq;
    }

    public static void printLog(String msg) {
        if (isShowLog)
            Log.d(TAG, msg);
    }

    public static void printErrorLog(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }

    /**
     * Workers are stopped by flag, not by interrupt: suspended threads leave their 60 ms poll once
     * stopFlag is set, and the reader leaves within its 1 ms sleep. The pool is shut down, which
     * lets tasks already submitted still run.
     */
    public void release() {
        if (sendMsgThread != null) {
            sendMsgThread.stopRun();
            sendMsgThread.release();
            sendMsgThread = null;
        }

        if (timeOutCheckThread != null) {
            timeOutCheckThread.stopRun();
            timeOutCheckThread.release();
            timeOutCheckThread = null;
        }

        if (readMsgThread != null) {
            readMsgThread.stopRun();
            readMsgThread.release();
            readMsgThread = null;
        }

        if (threadPoolExecutor != null && !threadPoolExecutor.isShutdown()) {
            threadPoolExecutor.shutdown();
            threadPoolExecutor = null;
        }

        if (sendQueueList != null)
            sendQueueList.clear();
        if (sentTimeRecordMap != null)
            sentTimeRecordMap.clear();
        if (sentPacketMap != null)
            sentPacketMap.clear();
        currentSendQueuePacket = null;
        currentSendQueuePacketSeq = null;

        if (inputStream != null)
            inputStream = null;
        if (outputStream != null)
            outputStream = null;

        // serialPortHolder itself is kept; closeSerialPort nulls its port, so a repeated release
        // does not close it twice.
        if (serialPortHolder != null)
            serialPortHolder.closeSerialPort();

        isInitFinish = false;

    }

    public void setSerialportEventListener(SerialportEventListener serialportEventListener) {
        this.serialportEventListener = serialportEventListener;
    }

    public String getSerialPortAliasName() {
        // An alias that is null or empty falls back to the device path.
        if (TextUtils.isEmpty(serialportAliasName))
            return serialPortPath;
        return serialportAliasName;
    }

    public void setSerialPortAliasName(String serialportAliasName) {
        this.serialportAliasName = serialportAliasName;
    }

    /**
     * ISO-8859-1 maps each byte value 0 to 255 to one char, so byte arrays can round-trip through
     * Strings unchanged.
     */
    public static final String charset = "ISO-8859-1";


}
