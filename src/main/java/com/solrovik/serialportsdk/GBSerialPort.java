/*
 * Drives one or more dispensing control boards over a single serial port. It builds checksummed
 * command frames, writes them, reassembles and verifies reply frames, and reports results to
 * listeners on the Android main thread. Delivery commands wait in sendQueue, and SendMsgThread
 * releases them one at a time once currentPacket is cleared and sendIntervalMs has passed since
 * the last final report; scans, storey, door and acknowledgement frames skip the queue and go
 * through the thread pool. Commands that wait for a reply are registered under a string key in
 * pendingPackets and timeoutDeadlines. ReadMsgThread feeds receiveBuffer, processReceiveBuffer
 * cuts out whole frames, decode matches them to those keys, and TimeOutCheckThread reports keys
 * whose deadline passes. Sending needs init first, and recycle stops the threads and closes the
 * port.
 */
package com.solrovik.serialportsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.serialport.YySerialPort;
import android.text.TextUtils;
import android.util.Log;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.SerialPortHolder;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.serialportsdk.entity.LCMotorPacket;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.DateUtils;
import com.solrovik.serialportsdk.utils.LiftUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 出货控制板串口通讯
 */
public final class GBSerialPort {

    private static final String LOG_TAG = GBSerialPort.class.getSimpleName();

    /**
     * 分隔符
     */
    public final static String SEPARATOR = "_";
    /**
     * 查询机器标志
     */
    public final static String SEQ_MACHINE = "MACHINE";

    /**
     * ISO-8859-1 maps each byte 0x00 to 0xFF to exactly one char and back, which is why
     * receiveBuffer, a StringBuilder, can hold raw serial bytes without changing any value.
     */
    private static final String ENCODING_ISO_8859_1 = "ISO-8859-1";

    /**
     * 查询当前连接的机器超时，时间单位：MS
     */
    private final static int QUERY_MACHINE_TIMEOUT = 150;
    private final static int RESPONSE_WAIT_MS = 30;
    /**
     * 默认超时时间，时间单位：MS
     */
    private static final int DEFAULT_TIMEOUT = 12000;
    /**
     * 0x51 出货指令超时时间，时间单位：MS
     */
    private static final int LONG_OPERATION_TIMEOUT = 90000;
    /**
     * 0x71 出货指令超时时间，时间单位：MS
     */
    private static final int LIFT_OPERATION_TIMEOUT = 20000;
    /**
     * 单个层高设置超时时间，时间单位：MS
     */
    private static final int STOREY_OPERATION_TIMEOUT = 30000;

    // 结果分发类型
    private static final int DISPATCH_DELIVERY = 1001;
    /**
     * DISPATCH_DELIVERY_FAILED sends the board's code through mapSubCodePair instead of
     * mapCodeToPair. DISPATCH_COMMAND covers lift, storey and door replies, and
     * DISPATCH_QUERY_STATE hands state and values over unchanged. The end of a machine scan is
     * posted with the literal type 2, which has no constant.
     */
    private static final int DISPATCH_DELIVERY_FAILED = 1002;
    private static final int DISPATCH_COMMAND = 1003;
    private static final int DISPATCH_QUERY_STATE = 1004;

    /**
     * Goods-road types accepted by sendDeliveryPacketMsg; they pick the command byte and, for the
     * lift types, the mode byte of the frame. Any other value is answered with
     * DELIVER_EMBODY_AISLE_ERROR and nothing is sent.
     */
    public final static int GOODS_ROAD_TYPE_SPRING = 1;
    public final static int GOODS_ROAD_TYPE_GRID = 2;
    public final static int GOODS_ROAD_TYPE_LIFT_SPRING = 3;
    public final static int GOODS_ROAD_TYPE_LIFT_TRACK = 4;
    public final static int GOODS_ROAD_TYPE_TRACK = 5;
    public final static int GOODS_ROAD_TYPE_LIFT_NO_PRESSURE_TRACK = 6;
    public final static int GOODS_ROAD_TYPE_LIFT_XY_SPRING = 7;
    public final static int GOODS_ROAD_TYPE_LIFT_XY_TRACK = 8;

    // 0x51 出货包中的出货模式
    private final static int MODE_SINGLE = 1;
    /**
     * Mode byte placed in an OP_COMMAND_LEFT_DELIVERY frame, chosen in sendDeliveryPacketMsg: lift
     * spring 1, lift track 2, lift XY spring 3, lift XY track 4, lift no-pressure track 6.
     */
    private final static int MODE_DOUBLE = 2;
    private final static int MODE_TRIPLE = 3;
    private final static int MODE_QUAD = 4;
    private final static int MODE_SIX = 6;
    private final static int MODE_DUAL_ALT = 2;
    private final static int MODE_TRIPLE_ALT = 3;
    private static final int RESPONSE_DELAY_MS = 1000;
    private static final int MAX_DELAY_MS = 20000;

    /**
     * receiver buffer
     */
    private StringBuilder receiveBuffer;

    /**
     * 最后回复时间
     */
    private long lastReplyTime;

    /**
     * 发送包间隔，时间单位：MS
     */
    private static int sendIntervalMs = 1200;

    /**
     * 无效值定义
     */
    private static final int INVALID_VALUE = -2;

    /**
     * 默认不开启Log
     */
    private static boolean showLog = false;

    /**
     * 当前串口的操作句柄
     */
    private SerialPortHolder serialPortHolder;

    /**
     * 校验工具类
     */
    private PacketCheck packetCheck;
    /**
     * 消息发送线程
     */
    private SendMsgThread sendThread;
    /**
     * 消息接收线程
     */
    private ReadMsgThread readThread;
    /**
     * 超时检查线程
     */
    private TimeOutCheckThread timeOutThread;
    /**
     * 当前串口的通信流
     */
    private InputStream inputStream;
    /**
     * Both streams come from the port opened in init and are set to null by recycle; sendBytes and
     * both worker loops treat a null stream as a closed port.
     */
    private OutputStream outputStream;
    /**
     * 消息发送队列
     */
    private volatile List<byte[]> sendQueue;
    /**
     * 当前正在处理的Packet
     */
    private volatile BasePacket currentPacket;
    /**
     * 当前正在等待回复的机器查询key
     */
    private volatile List<String> queryingSeqs;
    /**
     * 当前处理的seq
     */
    private volatile String currentSeq;
    /**
     * 串口返回监听
     */
    private SerialPortResponseListener responseListener;
    /**
     * 机器查询结束监听
     */
    private MachineQueryResponseListener machineQueryListener;

    /**
     * Receives a hex dump of every frame written by sendBytes and every frame handed to decode;
     * null turns it off.
     */
    private SerialLogListener logListener;
    /**
     * 超时判断集合
     * value 为超时时间的时间戳
     */
    private volatile ConcurrentHashMap<String, Long> timeoutDeadlines;
    /**
     * 等待回复的包
     */
    private volatile ConcurrentHashMap<String, BasePacket> pendingPackets;

    /**
     * Machines found by the last scan, keyed by the hex MCU id taken from the query reply; that id
     * is what the public methods call the machine number. sendQueryMachineMsg and recycle empty
     * it.
     */
    private ConcurrentHashMap<String, LCMachineInfo> machineInfoMap;

    /**
     * Source of the random seq strings returned for rejected deliveries and of the random byte
     * appended to each command frame.
     */
    private Random random;

    /**
     * mainHandler
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 线程池
     */
    protected ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * 存放各命令字的超时时间
     */
    private final HashMap<Byte, Integer> commandTimeouts;

    /**
     * 重发包集合，key 为重发包的key，value 为原始包的key
     */
    private final ConcurrentHashMap<String, String> resendDeliverMap;


    public GBSerialPort(Context context) {
        // Fills commandTimeouts before any thread can read it. SendMsgThread falls back to
        // DEFAULT_TIMEOUT for a missing command byte, but the direct senders unbox
        // commandTimeouts.get(...) for their own byte, so each byte they use needs an entry here.
        packetCheck = new PacketCheck();
        timeoutDeadlines = new ConcurrentHashMap<>();
        pendingPackets = new ConcurrentHashMap<>();
        resendDeliverMap = new ConcurrentHashMap<>();
        sendQueue = Collections.synchronizedList(new LinkedList<byte[]>());
        queryingSeqs = Collections.synchronizedList(new ArrayList<String>());
        random = new Random();
        machineInfoMap = new ConcurrentHashMap<>();
        receiveBuffer = new StringBuilder();
        commandTimeouts = new HashMap<>();
        commandTimeouts.put(GBKeys.OP_COMMAND_MACHINE_NUMBER, QUERY_MACHINE_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_DELIVERY, DEFAULT_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_LEFT_DELIVERY, LONG_OPERATION_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_TRACK_DELIVERY, LIFT_OPERATION_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_SET_ALL_STOREY, DEFAULT_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_QUERY_ALL_STOREY, DEFAULT_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_RESET_STOREY, DEFAULT_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_SET_SINGLE_STOREY, STOREY_OPERATION_TIMEOUT);
        commandTimeouts.put(GBKeys.OP_COMMAND_OPEN_DOOR, DEFAULT_TIMEOUT);

        // Every send method draws its seq from this shared generator, which is set up with the
        // context here.
        LCSeqGenerate.getInstance().init(context);
    }

    /**
     * 设置超时时间
     *
     * @param flag    包的命令字
     * @param timeout 超时时间
     */
    public void setTimeout(byte flag, int timeout) {
        // Adds or replaces the deadline in milliseconds for one command byte. Deadlines are
        // computed when a frame is written, so the change only affects frames sent after the call.
        commandTimeouts.put(flag, timeout);
    }

    /**
     * 环境的初始化
     *
     * @param path     端口的路径
     * @param baudrate 端口的波特率
     */
    public void init(String path, int baudrate) {
        // If SerialPortHolder throws, the error is only printed and serialPortHolder stays null,
        // so the send methods that check it refuse to send. timeOutThread is created before
        // sendThread because the send loop calls its wakeUp after every write. The threads start
        // only after both streams are set, because each loop exits as soon as it sees a null
        // stream.
        try {
            serialPortHolder = new SerialPortHolder(path, baudrate);

            inputStream = serialPortHolder.getSerialPort().getInputStream();
            outputStream = serialPortHolder.getSerialPort().getOutputStream();
            timeOutThread = new TimeOutCheckThread(this);
            timeOutThread.start();
            readThread = new ReadMsgThread(this);
            readThread.start();
            sendThread = new SendMsgThread(this);
            sendThread.start();
            Log.d(LOG_TAG, "初始化下位机控制对象，路径：" + path + "，波特率：" + baudrate);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //回收当前对象
    public void recycle() {
        // Order matters here. clearTask, which sends clear-seq frames, runs while sendThread is
        // still set, because sendClearAllSeqMsg refuses to send otherwise. The worker threads are
        // then flagged to stop and lose their weak reference, and only after that is the port
        // closed and the pool shut down.
        logOfDebug("对象回收");
        if (responseListener != null) {
            responseListener = null;
        }
        if (machineQueryListener != null) {
            machineQueryListener = null;
        }
        if (logListener != null) {
            logListener = null;
        }
        if (sendThread != null) {
            clearTask();
        }

        // Setting stopped and clearing the reference does not interrupt a thread; each loop
        // notices on its next pass, after its current sleep ends.
        if (readThread != null) {
            readThread.stopped = true;
            readThread.release();
            readThread = null;
        }
        if (sendThread != null) {
            sendThread.stopped = true;
            sendThread.release();
            sendThread = null;
        }

        if (timeOutThread != null) {
            timeOutThread.stopped = true;
            timeOutThread.release();
            timeOutThread = null;
        }

        if (inputStream != null) {
            inputStream = null;
        }
        if (outputStream != null) {
            outputStream = null;
        }
        if (serialPortHolder != null) {
            serialPortHolder.closeSerialPort();
        }

        if (sendQueue != null) {
            sendQueue.clear();
        }

        machineInfoMap.clear();

        if (!threadPoolExecutor.isShutdown()) {
            threadPoolExecutor.shutdown();
        }
    }

    /**
     * 直接发送消息，不在队列内等待发送
     *
     * @param msg 要发送的数据
     */
    protected void sendPromplyMsg(byte[] msg) {
        // The write runs on the pool, not on the caller's thread. With five core threads and an
        // unbounded queue, frames submitted back to back can reach sendBytes in any order; only
        // the sendBytes lock keeps their bytes from mixing.
        logOfDebug("直接发送数据包：" + ByteUtils.byteArrayToHexStr(msg));
        threadPoolExecutor.execute(new SendMsgRunnable(this, msg));
    }

    /**
     * 完结包处理
     *
     * @param seq 完成的包seq
     */
    private void finishTask(String seq) {
        // currentPacket is only cleared when the finished key is the one SendMsgThread or a resend
        // last made current. Clearing it is what lets the next queued delivery go out.
        removeTask(seq);
        if (seq.equals(currentSeq)) {
            currentPacket = null;
        }
    }

    /**
     * 移除对应的超时判断和发送缓存
     *
     * @param seqKey seq缓存对应的key
     */
    private void removeTask(String seqKey) {
        // Dropping the deadline stops TimeOutCheckThread from reporting this key, and dropping the
        // pending packet makes decode ignore any later reply carrying the same key.
        logOfDebug("任务完结 " + seqKey);
        pendingPackets.remove(seqKey);
        timeoutDeadlines.remove(seqKey);
    }

    /**
     * 包的简单封装
     * @param prefix1 包头1
     * @param prefix2 包头2
     * @param type 命令字
     * @param data 包数据
     * @return 包的字节数组形式
     */
    private byte[] buildPacket(byte prefix1, byte prefix2, byte type, byte... data) {
        //获取数组长度
        int dataLen = 0;
        // A null data array gives just the four header bytes with length 1. Example: prefixes A
        // and B, type T and data {3, 4} give {A, B, 3, T, 3, 4}.
        if (data != null) {
            dataLen = data.length;
        }
        //两个包头 + 长度 + 命令字 + 数据
        byte[] payload = new byte[4 + dataLen];
        int idx = 0;
        payload[idx++] = prefix1;
        payload[idx++] = prefix2;
        //长度为数据长度加上命令字
        payload[idx++] = (byte) (dataLen + 1);
        payload[idx++] = type;
        //后添加数据位
        for (int i = 0; i < dataLen; i++) {
            payload[idx++] = data[i];
        }
        return payload;
    }

    /**
     * 待发送消息加入发送队列，并唤醒发送线程
     * 如果不需要等待上一个包完成，则直接调用{@link GBSerialPort#sendPromplyMsg(byte[])}
     *
     * @param type 机器端口
     * @param flag 命令字
     * @param seq  消息包序列
     * @return 消息包序列
     */
    private int enqueuePacket(byte prefix1, byte prefix2, byte type, byte flag, byte seq, byte... data) {
        // This only queues the frame; SendMsgThread creates the deadline and pending entry when it
        // actually writes it, so a queued delivery cannot time out while it waits its turn. The
        // returned int is the seq byte sign-extended, e.g. 200 comes back as -56.
        byte[] payload = buildFramedPacket(prefix1, prefix2, type, flag, seq, data);

        sendQueue.add(payload);
        //唤醒发送线程
        sendThread.wakeUp();
        //返回对应的包seq
        return seq;
    }

    /**
     * Finished layout: ROUTING_HEAD_DOWN, port, prefix1, prefix2, length, flag, data, seq, random
     * byte, CRC, so a frame is the data length plus nine bytes. The CRC covers prefix1 through the
     * random byte but not the routing head or the port. Example: two data bytes give an 11-byte
     * frame whose CRC is computed over bytes 2 to 9 and stored in byte 10.
     */
    private byte[] buildFramedPacket(byte prefix1, byte prefix2, byte type, byte flag, byte seq, byte[] data) {
        byte[] packet = buildPacket(prefix1, prefix2, flag, data);
        //在原始数据后追加seq和一个随机字节
        byte[] check = new byte[packet.length + 2];

        System.arraycopy(packet, 0, check, 0, packet.length);

        // The seq ends up third from the end of the finished frame, just before the random byte
        // and the CRC.
        check[check.length - 2] = seq;
        //0-255 的随机数
        int randomValue = randomByte();
        check[check.length - 1] = (byte) randomValue;

        //计算该数据包的crc的值
        int crc = PacketCheck.getPacketCrc(check);
        //第一个字节为0xFC，第二个字节为机器端口，最后一个字节为crc校验位
        byte[] payload = new byte[check.length + 3];
        // Copied in at offset 2 to leave room for the routing head and port in front.
        System.arraycopy(check, 0, payload, 2, check.length);
        //添加包头
        payload[0] = GBKeys.ROUTING_HEAD_DOWN;
        //添加包的地址
        payload[1] = type;
        //添加包的校验
        payload[payload.length - 1] = (byte) crc;
        return payload;
    }

    /**
     * 根据命令字，生成不同类型的packet对象
     *
     * @param data 数据
     * @return packet对象
     */
    private BasePacket createPacket(byte[] data) {
        // Machine-number queries get a plain BasePacket, and every other command becomes an
        // LCMotorPacket whose state field decode sets and the timeout thread reads. decode casts
        // pending delivery entries to LCMotorPacket, so this split has to match the commands that
        // reach those branches.
        final byte flag = PacketDecoder.getFlagByte(data);
        switch (flag) {
            case GBKeys.OP_COMMAND_MACHINE_NUMBER:
                return new BasePacket(data);
            default:
                return new LCMotorPacket(data);
        }
    }

    /**
     * 发送单个货道出货
     *
     * @param machineNumber  机器编号
     * @param deliveryNum 行
     * @param columnNum   列
     */
    public String sendDeliveryPacketMsg(String machineNumber, int deliveryNum, int columnNum) {
        // Uses a plain spring goods road as the type.
        return sendDeliveryPacketMsg(machineNumber, deliveryNum, columnNum, GOODS_ROAD_TYPE_SPRING);
    }

    /**
     * Returns the key under which the result is later reported. For a frame that is sent this is
     * port_seq; for a rejected request it is a random int string, and the failure is posted to the
     * main thread, not called directly. An uninitialised or released port returns "-1" with no
     * callback.
     */
    public String sendDeliveryPacketMsg(String machineNumber, int deliveryNum, int columnNum, int type) {
        if (serialPortHolder == null || sendThread == null) {
            logOfError("GBSerialPort未初始化或已经释放");
            return "-1";
        }
        String seq = "";
        // 判断输入参数
        if (TextUtils.isEmpty(machineNumber) || !machineInfoMap.containsKey(machineNumber)) {
            // An empty or unscanned machine number has no port, so no frame is built. The posted
            // error carries code, row, column and type, and the dispatcher reads the code at index
            // 0 and the row and column at 1 and 2.
            int randomSeq = random.nextInt();
            mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_DELIVERY, new CommandResult(machineNumber, GBKeys.OP_COMMAND_DELIVERY, GBKeys.RESPONSE_STATE_ERROR, randomSeq + "", GBCode.DELIVER_EMBODY_MACHINE_ABSENT, deliveryNum, columnNum, type)));
            seq = randomSeq + "";
        } else if (type == GOODS_ROAD_TYPE_LIFT_TRACK ||
                type == GOODS_ROAD_TYPE_SPRING ||
                type == GOODS_ROAD_TYPE_GRID ||
                type == GOODS_ROAD_TYPE_TRACK ||
                type == GOODS_ROAD_TYPE_LIFT_SPRING ||
                type == GOODS_ROAD_TYPE_LIFT_XY_TRACK ||
                type == GOODS_ROAD_TYPE_LIFT_XY_SPRING ||
                type == GOODS_ROAD_TYPE_LIFT_NO_PRESSURE_TRACK) {
            logOfDebug("生成出货包：machineNumber：" + machineNumber + "   row：" + deliveryNum + "  column：" + columnNum + " type：" + type);
            // The seq generator is asked with the port's signed decimal string; port byte 0xCA,
            // for example, becomes "-54".
            byte port = getMachinePortByNumber(machineNumber);
            int seqDeliver = LCSeqGenerate.getInstance().getSeqDeliver(port + "");
            if (type == GOODS_ROAD_TYPE_TRACK) {
                enqueuePacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_TRACK_DELIVERY, (byte) seqDeliver, (byte) deliveryNum, (byte) columnNum);
            } else if (type == GOODS_ROAD_TYPE_LIFT_SPRING || type == GOODS_ROAD_TYPE_LIFT_TRACK || type == GOODS_ROAD_TYPE_LIFT_XY_TRACK
                    || type == GOODS_ROAD_TYPE_LIFT_XY_SPRING || type == GOODS_ROAD_TYPE_LIFT_NO_PRESSURE_TRACK) {
                // Lift deliveries carry the local time as six single bytes, the year as two
                // digits.
                byte year = (byte) DateUtils.getDoubleDigitOfYear();
                byte month = (byte) DateUtils.getMonth();
                byte day = (byte) DateUtils.getDay();
                byte hour = (byte) DateUtils.getHour();
                byte minute = (byte) DateUtils.getMinute();
                byte second = (byte) DateUtils.getSecond();
                int mode = MODE_SINGLE;
                if (type == GOODS_ROAD_TYPE_LIFT_SPRING) {
                    mode = MODE_SINGLE;
                } else if (type == GOODS_ROAD_TYPE_LIFT_TRACK) {
                    mode = MODE_DOUBLE;
                } else if (type == GOODS_ROAD_TYPE_LIFT_XY_TRACK) {
                    mode = MODE_QUAD;
                } else if (type == GOODS_ROAD_TYPE_LIFT_XY_SPRING) {
                    mode = MODE_TRIPLE;
                } else if (type == GOODS_ROAD_TYPE_LIFT_NO_PRESSURE_TRACK) {
                    mode = MODE_SIX;
                }
                // Data bytes are row, column, mode, two 0xFF bytes and the six time bytes, eleven
                // in all.
                enqueuePacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_LEFT_DELIVERY, (byte) seqDeliver, (byte) deliveryNum, (byte) columnNum,
                        (byte) mode, (byte) 0xFF, (byte) 0xFF, year, month, day, hour, minute, second);
            } else if (type == GOODS_ROAD_TYPE_SPRING || type == GOODS_ROAD_TYPE_GRID) {
                enqueuePacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_DELIVERY, (byte) seqDeliver, (byte) deliveryNum, (byte) columnNum);
            }
            // 返回出货的seq
            seq = seqKey(seqDeliver, port);
        } else {
            // Any type outside the eight known ones is rejected here with
            // DELIVER_EMBODY_AISLE_ERROR.
            int randomSeq = random.nextInt();
            seq = randomSeq + "";
            mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_DELIVERY, new CommandResult(machineNumber, GBKeys.OP_COMMAND_DELIVERY, GBKeys.RESPONSE_STATE_ERROR, randomSeq + "", GBCode.DELIVER_EMBODY_AISLE_ERROR, deliveryNum, columnNum, type)));
        }
        return seq;
    }

    /**
     * 出货重发
     *
     * @param machineNumber 机器编号
     * @param keyResend     原始包的key
     * @param deliverNumber 行
     * @param columnNumber  列
     */
    private String sendDeliverPacket(String machineNumber, String keyResend, int deliverNumber, int columnNumber) {
        // Unlike a queued delivery, this frame is written at once through the pool and registers
        // its own deadline, pending entry and currentPacket. resendDeliverMap links the new key
        // back to keyResend, so decode and the timeout thread report under the key the caller was
        // first given. The frame uses OP_COMMAND_DELIVERY with the row and column taken from the
        // original frame.
        byte port = getMachinePortByNumber(machineNumber);
        int seqDeliver = LCSeqGenerate.getInstance().getSeqDeliver(port + "");

        // 构建出货数据包
        byte[] packet = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_DELIVERY, (byte) seqDeliver, new byte[]{(byte) deliverNumber, (byte) columnNumber});

        String key = seqKey(seqDeliver, port);
        resendDeliverMap.put(key, keyResend);
        currentSeq = key;
        currentPacket = createPacket(packet);
        pendingPackets.put(key, currentPacket);
        timeoutDeadlines.put(key, System.currentTimeMillis() + commandTimeouts.get(GBKeys.OP_COMMAND_DELIVERY));
        // The timeout thread may be idling in its pause loop; wakeUp ends that wait now that a new
        // deadline exists.
        timeOutThread.wakeUp();
        sendPromplyMsg(packet);
        return key;
    }


    /**
     * 查询当前连接的机器
     */
    public void sendQueryMachineMsg() {
        // Scans every route in MACHINE_ROUTE_ARRAYS. All keys, deadlines and pending entries are
        // registered before the first frame is written, so a reply that arrives quickly still
        // finds its key. Each route that answers or times out is removed from queryingSeqs, and
        // the query listener is notified when none are left.
        if (serialPortHolder == null || sendThread == null) {
            logOfError("GBSerialPort未初始化或已经释放");
            return;
        }

        //每次扫描前，清除之前扫描的数据
        queryingSeqs.clear();
        machineInfoMap.clear();
        List<byte[]> queryPackets = new ArrayList<>();
        for (int i = 0; i < GBKeys.MACHINE_ROUTE_ARRAYS.length; i++) {
            int seq = LCSeqGenerate.getInstance().getSeqNormal();
            // Query keys carry the MACHINE prefix, e.g. "MACHINE_-54_3", so they can never collide
            // with delivery keys such as "-54_3".
            String key = machineSeqKey(seq, GBKeys.MACHINE_ROUTE_ARRAYS[i]);
            queryingSeqs.add(key);

            byte[] packet = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, GBKeys.MACHINE_ROUTE_ARRAYS[i], GBKeys.OP_COMMAND_MACHINE_NUMBER, (byte) seq, null);
            timeoutDeadlines.put(key, System.currentTimeMillis() + commandTimeouts.get(GBKeys.OP_COMMAND_MACHINE_NUMBER));
            pendingPackets.put(key, new BasePacket(packet));
            timeOutThread.wakeUp();
            queryPackets.add(packet);
        }

        for (byte[] packet : queryPackets) {
            sendPromplyMsg(packet);
        }

        queryPackets.clear();
        queryPackets = null;
    }


    /**
     * Key form for scans, storey and door commands: MACHINE, the port in signed decimal and the
     * seq, joined by SEPARATOR.
     */
    private String machineSeqKey(int seq, byte port) {
        return SEQ_MACHINE + SEPARATOR + port + SEPARATOR + seq;
    }

    /**
     * Key form for delivery frames: port_seq, e.g. port byte 0x0A with seq 12 gives "10_12".
     */
    private String seqKey(int seq, byte port) {
        return port + SEPARATOR + seq;
    }

    /**
     * 发送清除seq指令
     *
     * @param machineNumber 机器编号
     */
    public void sendClearSeqMsg(String machineNumber) {
        // An unknown machine number turns into port -1, and the frame is still sent to that port
        // value.
        byte port = getMachinePortByNumber(machineNumber);
        sendClearSeqMsg(port);
    }


    /**
     * 清除指定端口的seq
     *
     * @param machine 机器端口
     */
    public void sendClearSeqMsg(byte machine) {
        if (serialPortHolder == null || sendThread == null) {
            logOfError("GBSerialPort未初始化或已经释放");
            return;
        }

        // Fire-and-forget: nothing is registered, so no reply is matched and no timeout fires for
        // this frame.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        byte[] data = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, machine, GBKeys.OP_COMMAND_CLEAR_SEQ, (byte) seq, null);
        //直接发送清除命令
        sendPromplyMsg(data);
    }


    /**
     * 向所有端口发送清除seq的命令
     */
    public void sendClearAllSeqMsg() {
        if (serialPortHolder == null || sendThread == null) {
            logOfError("GBSerialPort未初始化或已经释放");
            return;
        }

        // Covers every route, including routes where the last scan found no machine.
        for (byte b : GBKeys.MACHINE_ROUTE_ARRAYS) {
            sendClearSeqMsg(b);
        }
    }

    /**
     * 判断当前映射之中是否有此编号的机器
     *
     * @param machineNumber 机器编号
     * @return true 则存在此信息，否则不存在
     */
    public boolean isExistMachineNumber(String machineNumber) {
        if (TextUtils.isEmpty(machineNumber)) {
            return false;
        }
        boolean flag = machineInfoMap.containsKey(machineNumber);
        return flag;
    }

    /**
     * 通过机器编号获得端口
     *
     * @param machineNumber 机器编号
     * @return 端口，未找到返回-1
     */
    public byte getMachinePortByNumber(String machineNumber) {
        // -1 doubles as the not-found result, so a caller cannot tell it apart from a real port
        // byte of 0xFF.
        if (TextUtils.isEmpty(machineNumber) || !machineInfoMap.containsKey(machineNumber)) {
            return -1;
        }
        return machineInfoMap.get(machineNumber).getPort();
    }


    /**
     * 通过端口获得机器编号，需要在查询过当前连接的机器之后使用
     *
     * @param machine 机器端口
     * @return 机器编号，未找到返回空字符串
     */
    public String getMachineNumberByPort(byte machine) {
        // Linear scan. If two entries share a port, the last one visited wins; with no match the
        // empty string comes back, never null.
        String machineNumber = "";
        Set<String> keys = machineInfoMap.keySet();
        for (String machineNuumberKey : keys) {
            if (machineInfoMap.get(machineNuumberKey).getPort() == machine) {
                machineNumber = machineNuumberKey;
            }
        }

        return machineNumber;
    }

    /**
     * 通过端口获得机器版本号
     *
     * @param machine 机器端口
     * @return 机器版本号，未找到返回-1
     */
    public int getMachineVersionByPort(byte machine) {
        // Same scan as getMachineNumberByPort, returning the version of the last matching entry or
        // -1.
        int machineVersion = -1;
        Set<String> keys = machineInfoMap.keySet();
        for (String machineNuumberKey : keys) {
            if (machineInfoMap.get(machineNuumberKey).getPort() == machine) {
                machineVersion = machineInfoMap.get(machineNuumberKey).getVersion();
            }
        }

        return machineVersion;
    }


    /**
     * 通过机器编号获得版本号
     *
     * @param machineNumber 机器编号
     * @return 版本号，未找到返回-1
     */
    public int getMachineVersionByNumber(String machineNumber) {
        if (TextUtils.isEmpty(machineNumber) || !machineInfoMap.containsKey(machineNumber)) {
            return -1;
        }
        return machineInfoMap.get(machineNumber).getVersion();
    }


    /**
     * 获得当前的机器编号以及其对应的端口
     */
    public HashMap<String, Byte> getCurrentMachineMap() {
        // Builds a new HashMap, so later scans do not change a map that has already been handed to
        // a listener.
        Set<String> keys = machineInfoMap.keySet();
        HashMap<String, Byte> map = new HashMap<>();
        for (String machineNumber : keys) {
            map.put(machineNumber, machineInfoMap.get(machineNumber).getPort());
        }
        return map;
    }

    /**
     * 设置su的路径
     */
    public static void setSuPath(String path) {
        YySerialPort.setSuPath(path);
    }

    /**
     * Framing for acknowledgements: routing head, port, the built packet, then the echoed seq as
     * the last byte. Unlike buildFramedPacket, no random byte or CRC is added, so a 4-byte packet
     * becomes 7 bytes.
     */
    private byte[] wrapPacket(byte port, byte[] packet, byte seqNumber) {
        byte[] payload = new byte[packet.length + 3];
        System.arraycopy(packet, 0, payload, 2, packet.length);
        payload[payload.length - 1] = seqNumber;
        payload[0] = GBKeys.ROUTING_HEAD_DOWN;
        payload[1] = port;
        return payload;
    }

    /**
     * 包的分发
     * @param data 完整的接收包
     */
    public void decode(byte[] data) {
        // Runs on the read thread for one frame that already passed checkPacket. Flag, status, seq
        // and port are read once, and the first matching PacketDecoder predicate picks the branch.
        // Most branches rebuild the key the request was stored under and ignore frames whose key
        // is no longer pending, which also drops repeats after finishTask.
        if (logListener != null) {
            logListener.log("Receiver：" + ByteUtils.byteArrayToHexStr(data));
        }
        byte flag = PacketDecoder.getFlagByte(data);
        byte status = PacketDecoder.getStatusByte(data);
        int seq = PacketDecoder.getTrailingValue(data);
        int machine = PacketDecoder.getFrameType(data);
        if (PacketDecoder.isReply1Or2(status, flag)) {
            String oldKey = machineSeqKey(seq, (byte) machine);
            // The pending entry is removed before the queryingSeqs check, so even a reply from an
            // earlier scan clears its stale entry.
            pendingPackets.remove(oldKey);
            if (!queryingSeqs.contains(oldKey)) {
                logOfDebug("非当前机器查询seq，不予处理 " + oldKey + "    " + queryingSeqs);
                return;
            }

            // With the deadline gone, the timeout thread cannot also finish this route.
            timeoutDeadlines.remove(oldKey);
            int length = PacketDecoder.getDataLength(data);
            if (length == GBKeys.MACHINE_QUERY_COMMAND_ORIGINAL_LENGTH || length == GBKeys.MACHINE_QUERY_COMMAND_MUTATION_LENGTH) {
                LCMachineInfo machineInfo = new LCMachineInfo();
                // The id bytes are hex-encoded and become the machine number used by every public
                // method.
                String mcuid = ByteUtils.byteArrayToHexStr(PacketDecoder.getPayload12(data));
                machineInfo.setMcuid(mcuid);
                machineInfo.setPort((byte) machine);

                // The version comes from a fixed byte offset of the reply.
                machineInfo.setVersion(data[18]);

                logOfDebug("machineInfo  ： " + machineInfo);

                if (length == GBKeys.MACHINE_QUERY_COMMAND_MUTATION_LENGTH) {
                    machineInfo.setMachineType(PacketDecoder.getStatusCode(data));
                }

                // Two routes reporting the same id leave only the entry from the later reply.
                machineInfoMap.put(mcuid, machineInfo);
            }

            logOfDebug("packet reply 查询到机器 ： " + machineInfoMap);
            // The route counts as answered whether or not the length matched, so the scan can
            // still complete.
            queryMachineNumberFinish(oldKey);
            return;
        } else if (PacketDecoder.isReply4(status, flag)) {
            // Intermediate delivery reply. It is acknowledged, and the pending packet's state
            // becomes DELIVER_AFFIRM_RESUMT_ABSENT, which the dispatcher's timeout branch reports
            // as success if no final report arrives. The key stays pending.
            String oldKey = seqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(oldKey)) {
                logOfDebug("出货应答出货失败，未查询到seq");
                return;
            }
            //发送确认包
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.COMMAND_CONFIRM_DELIVERY, null);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            final boolean hasOld = pendingPackets.containsKey(oldKey);

            if (hasOld) {
                LCMotorPacket motorCheckPacket = (LCMotorPacket) pendingPackets.get(oldKey);
                motorCheckPacket.state = GBCode.DELIVER_AFFIRM_RESUMT_ABSENT;
            }

            int[] dataIntArray = PacketDecoder.extractValues(data, 6);
            //返回值非0且当前包不是重发包时，换新的seq重发一次
            if (dataIntArray != null && dataIntArray.length == 2 && (dataIntArray[0] != 0 || dataIntArray[1] != 0) && !resendDeliverMap.containsKey(currentSeq)) {
                // A resend gets a new seq and key through sendDeliverPacket; the check on
                // resendDeliverMap keeps a resend from being resent again.
                logOfDebug("出现已发送指令，seq自增并再次发送");
                String machineNumber = getMachineNumberByPort((byte) machine);
                if (serialPortHolder == null || sendThread == null || TextUtils.isEmpty(machineNumber) || !machineInfoMap.containsKey(machineNumber)) {
                    logOfDebug("出现已发送指令，seq自增并再次发送时检测到数据异常");
                    return;
                }

                // The old key is dropped before the resend registers its own, so only the new key
                // can time out or be finished.
                if (pendingPackets.get(oldKey) != null) {
                    int[] deliverColumn = PacketDecoder.getAddressPair(pendingPackets.get(oldKey).data);
                    pendingPackets.remove(oldKey);
                    timeoutDeadlines.remove(oldKey);
                    sendDeliverPacket(machineNumber, oldKey, deliverColumn[0], deliverColumn[1]);
                }
            }
            return;
        }
        //出货完成
        else if (PacketDecoder.isStatus1(status, flag)) {
            // Final success report. After the ack, the caller's original key is recovered through
            // resendDeliverMap and [code, row, column] is posted. lastReplyTime is then stamped so
            // SendMsgThread waits sendIntervalMs before the next queued delivery, and finishTask
            // frees the gate.
            String oldKey = seqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(oldKey)) {
                logOfDebug("出货应答出货失败，未查询到seq");
                return;
            }
            //发送确认包
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.COMMAND_REPLY_DELIVERY_REPORT, null);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            String waitKey = oldKey;
            if (resendDeliverMap.containsKey(oldKey)) {
                waitKey = resendDeliverMap.get(waitKey);
                resendDeliverMap.remove(oldKey);
            }
            int[] dataIntArray = PacketDecoder.extractValues(data, 6);
            // Row and column come from the frame that was sent, not from the reply.
            int[] deliverColumn = PacketDecoder.getAddressPair(pendingPackets.get(oldKey).data);
            int[] commandVals = {dataIntArray[0], deliverColumn[0], deliverColumn[1]};
            String machineNumber = getMachineNumberByPort((byte) machine);
            if (responseListener != null) {
                mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_DELIVERY, new CommandResult(machineNumber, GBKeys.OP_COMMAND_DELIVERY, machineNumber == null ? GBKeys.RESPONSE_STATE_ERROR : GBKeys.RESPONSE_STATE_NORMAL, waitKey, commandVals)));
            }
            lastReplyTime = System.currentTimeMillis();
            finishTask(oldKey);
            return;
        } else if (PacketDecoder.isStatus33Or65(status, flag)) {
            // Handled like the intermediate reply above, except that only the first returned value
            // decides whether to resend.
            String oldKey = seqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(oldKey)) {
                return;
            }

            //发送确认包
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.COMMAND_CONFIRM_DELIVERY, null);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            final boolean hasOld = pendingPackets.containsKey(oldKey);

            if (hasOld) {
                LCMotorPacket motorCheckPacket = (LCMotorPacket) pendingPackets.get(oldKey);
                motorCheckPacket.state = GBCode.DELIVER_AFFIRM_RESUMT_ABSENT;
            }

            int[] dataIntArray = PacketDecoder.extractValues(data, 6);
            //返回值非0且当前包不是重发包时，换新的seq重发一次
            if (dataIntArray != null && dataIntArray.length == 2 && dataIntArray[0] != 0 && !resendDeliverMap.containsKey(currentSeq)) {
                logOfDebug("出现已发送指令，seq自增并再次发送");
                String machineNumber = getMachineNumberByPort((byte) machine);
                if (serialPortHolder == null || sendThread == null || TextUtils.isEmpty(machineNumber) || !machineInfoMap.containsKey(machineNumber)) {
                    logOfError("出现已发送指令，seq自增并再次发送时检测到数据异常");
                    return;
                }
                if (pendingPackets.get(oldKey) != null) {
                    int[] deliverColumn = PacketDecoder.getAddressPair(pendingPackets.get(oldKey).data);
                    pendingPackets.remove(oldKey);
                    timeoutDeadlines.remove(oldKey);
                    sendDeliverPacket(machineNumber, oldKey, deliverColumn[0], deliverColumn[1]);
                }
            }
            return;
        }
        //出货失败
        else if (PacketDecoder.isReply36Or68(status, flag)) {
            // Final failure report, handled like the success report but posted as
            // DISPATCH_DELIVERY_FAILED, so the dispatcher maps the code with mapSubCodePair.
            String oldKey = seqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(oldKey)) {
                return;
            }
            //发送确认包
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.COMMAND_REPLY_DELIVERY_REPORT, null);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            String waitKey = oldKey;
            if (resendDeliverMap.containsKey(oldKey)) {
                waitKey = resendDeliverMap.get(waitKey);
                resendDeliverMap.remove(oldKey);
            }
            int[] dataIntArray = PacketDecoder.extractValues(data, 6);
            //命令字为36时，除15以外的失败码都按2处理
            if (flag == GBKeys.COMMAND_REPLY_GRID_DELIVERY_REPORT && dataIntArray[0] != 15) {
                // Example: a grid report with code 7 is passed on as 2, while code 15 is kept.
                dataIntArray[0] = 2;
            }
            int[] deliverColumn = PacketDecoder.getAddressPair(pendingPackets.get(oldKey).data);
            int[] commandVals = {dataIntArray[0], deliverColumn[0], deliverColumn[1]};
            String machineNumber = getMachineNumberByPort((byte) machine);
            if (responseListener != null) {
                mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_DELIVERY_FAILED, new CommandResult(machineNumber, GBKeys.OP_COMMAND_DELIVERY, machineNumber == null ? GBKeys.RESPONSE_STATE_ERROR : GBKeys.RESPONSE_STATE_NORMAL, waitKey, commandVals)));
            }
            lastReplyTime = System.currentTimeMillis();
            finishTask(oldKey);
            return;
        } else if (PacketDecoder.isRequest81(status, flag)) {
            // Progress report for a lift delivery. It is acknowledged with the six tail bytes
            // echoed and the state is marked, but the key stays pending until the final report or
            // its timeout.
            String oldKey = seqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(oldKey)) {
                return;
            }
            //回复确认包，带上收到的尾部6个字节
            byte[] tailBytes = PacketDecoder.getTailBytes(data);
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.OMMAND_CONFIRM_LEFT_DELIVERY, tailBytes[0], tailBytes[1], tailBytes[2], tailBytes[3], tailBytes[4], tailBytes[5]);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            final boolean hasOld = pendingPackets.containsKey(oldKey);

            if (hasOld) {
                LCMotorPacket motorCheckPacket = (LCMotorPacket) pendingPackets.get(oldKey);
                motorCheckPacket.state = GBCode.DELIVER_AFFIRM_RESUMT_ABSENT;
            }
            return;
        } else if (PacketDecoder.isReplyA5(status, flag)) {
            // Posts only the first value and leaves the key pending, so the same command can still
            // end in a final result or a timeout.
            String oldKey = seqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(oldKey)) {
                return;
            }
            int[] checkState = PacketDecoder.extractValues(data, 6);
            if (responseListener != null) {
                String machineNumber = getMachineNumberByPort((byte) machine);
                mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_COMMAND, new CommandResult(machineNumber, flag, GBKeys.RESPONSE_STATE_NORMAL, oldKey, checkState[0])));
            }
            return;
        } else if (PacketDecoder.isReply54(status, flag)) {
            // Final lift delivery report. commandVals holds row, column and then every returned
            // value, the layout the dispatcher's OP_COMMAND_LEFT_DELIVERY branch expects when it
            // strips the first two before resolveStatusCodes. Example: returned {0, 5} for row 2,
            // column 3 gives {2, 3, 0, 5}.
            String oldKey = seqKey(seq, (byte) machine);
            String waitKey = oldKey;
            if (!pendingPackets.containsKey(oldKey)) {
                return;
            }

            //回复确认包，带上收到的尾部6个字节
            byte[] tailBytes = PacketDecoder.getTailBytes(data);
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.COMMAND_RESPONSE_LEFT_DELIVERY, tailBytes[0], tailBytes[1], tailBytes[2], tailBytes[3], tailBytes[4], tailBytes[5]);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            if (resendDeliverMap.containsKey(oldKey)) {
                waitKey = resendDeliverMap.get(waitKey);
                resendDeliverMap.remove(oldKey);
            }

            //前两位为行列，之后为返回的数据
            int[] dataIntArray = PacketDecoder.extractValues(data, 6);
            int[] deliverColumn = PacketDecoder.getAddressPair(pendingPackets.get(oldKey).data);
            int[] commandVals = new int[dataIntArray.length + 2];
            commandVals[0] = deliverColumn[0];
            commandVals[1] = deliverColumn[1];
            System.arraycopy(dataIntArray, 0, commandVals, 2, dataIntArray.length);
            String machineNumber = getMachineNumberByPort((byte) machine);
            if (responseListener != null) {
                mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_COMMAND, new CommandResult(machineNumber, GBKeys.OP_COMMAND_LEFT_DELIVERY, machineNumber == null ? GBKeys.RESPONSE_STATE_ERROR : GBKeys.RESPONSE_STATE_NORMAL, waitKey, commandVals)));
            }
            lastReplyTime = System.currentTimeMillis();
            finishTask(oldKey);
            return;
        } else if (PacketDecoder.isRequest113(status, flag)) {
            // Intermediate reply for a track delivery: acknowledged and marked like the other
            // progress replies, and the key stays pending.
            String oldKey = seqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(oldKey)) {
                return;
            }

            //发送确认包
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.COMMAND_CONFRIM_TRACK_DELIVER, null);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            final boolean hasOld = pendingPackets.containsKey(oldKey);

            if (hasOld) {
                LCMotorPacket motorCheckPacket = (LCMotorPacket) pendingPackets.get(oldKey);
                motorCheckPacket.state = GBCode.DELIVER_AFFIRM_RESUMT_ABSENT;
            }
            return;
        } else if (PacketDecoder.isReply116(status, flag)) {
            // Final report for a track delivery, posted as an ordinary delivery result with [code,
            // row, column], so the listener sees it the same way as a spring delivery.
            String oldKey = seqKey(seq, (byte) machine);
            String waitKey = oldKey;
            if (!pendingPackets.containsKey(oldKey)) {
                return;
            }

            //发送确认包
            byte[] paramBytes = buildPacket(GBKeys.REPLY_HEAD0, GBKeys.REPLY_HEAD1_ONE, GBKeys.COMMAND_REPLY_TRACK_DELIVER_REPORT, null);
            byte[] ackPacket = wrapPacket((byte) machine, paramBytes, (byte) seq);
            sendPromplyMsg(ackPacket);

            if (resendDeliverMap.containsKey(oldKey)) {
                waitKey = resendDeliverMap.get(waitKey);
                resendDeliverMap.remove(oldKey);
            }

            int[] dataIntArray = PacketDecoder.extractValues(data, 6);
            int[] deliverColumn = PacketDecoder.getAddressPair(pendingPackets.get(oldKey).data);
            int[] commandVals = {dataIntArray[0], deliverColumn[0], deliverColumn[1]};
            String machineNumber = getMachineNumberByPort((byte) machine);
            if (responseListener != null) {
                mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_DELIVERY, new CommandResult(machineNumber, GBKeys.OP_COMMAND_DELIVERY, machineNumber == null ? GBKeys.RESPONSE_STATE_ERROR : GBKeys.RESPONSE_STATE_NORMAL, waitKey, commandVals)));
            }
            lastReplyTime = System.currentTimeMillis();
            finishTask(oldKey);
            return;
        } else if (PacketDecoder.isRequest11(status, flag) || PacketDecoder.isRequest12(status, flag)
                || PacketDecoder.isRequest13(status, flag)) {
            // Storey replies are looked up with machineSeqKey because the storey commands register
            // that way. The key is finished even when no listener is set.
            String seqKey = machineSeqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(seqKey)) {
                return;
            }
            if (responseListener != null) {
                int[] gearNumInts = PacketDecoder.extractValues(data, 6);
                logOfDebug("获取层高数据：" + Arrays.toString(gearNumInts));
                //每两个字节组成一个层高值
                int valueSize = gearNumInts.length / 2;
                int[] gearNumberConversion = new int[valueSize];
                for (int i = 0; i < valueSize; i++) {
                    // Each value is two bytes, high byte first: {1, 44, 0, 200} gives {300, 200}.
                    // An odd trailing byte is dropped.
                    gearNumberConversion[i] = (gearNumInts[i * 2] << 8) + gearNumInts[i * 2 + 1];
                }
                String machineNumber = getMachineNumberByPort((byte) machine);
                mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_COMMAND, new CommandResult(machineNumber, flag, GBKeys.RESPONSE_STATE_NORMAL, seqKey, gearNumberConversion)));
            }
            finishTask(seqKey);
            return;
        } else if (PacketDecoder.isRequest14(status, flag)) {
            // A first value of 0 means success; anything else is reported as an error, together
            // with all returned values.
            String seqKey = machineSeqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(seqKey)) {
                return;
            }

            if (responseListener != null) {
                int[] commandResult = PacketDecoder.extractValues(data, 6);
                int setResult;
                if (commandResult[0] == 0) {
                    setResult = GBKeys.RESPONSE_STATE_NORMAL;
                } else {
                    setResult = GBKeys.RESPONSE_STATE_ERROR;
                }
                String machineNumber = getMachineNumberByPort((byte) machine);
                mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_COMMAND, new CommandResult(machineNumber, flag, setResult, seqKey, commandResult)));
            }
            finishTask(seqKey);
            return;
        } else if (PacketDecoder.isRequest10(status, flag)) {
            // Unlike the branches above, this posts even when no listener is set; the dispatcher
            // then returns without calling anyone. Only success or error is passed on, with no
            // values.
            String seqKey = machineSeqKey(seq, (byte) machine);
            if (!pendingPackets.containsKey(seqKey)) {
                return;
            }

            int[] commandResult = PacketDecoder.extractValues(data, 6);
            int setResult;
            if (commandResult[0] == 0) {
                setResult = GBKeys.RESPONSE_STATE_NORMAL;
            } else {
                setResult = GBKeys.RESPONSE_STATE_ERROR;
            }
            String machineNumber = getMachineNumberByPort((byte) machine);
            mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_COMMAND, new CommandResult(machineNumber, flag, setResult, seqKey, null)));
            finishTask(seqKey);
            return;
        } else if (PacketDecoder.isRequest2(status, flag)) {
            // Not matched against pendingPackets, and nothing is finished. The key is built with
            // machineSeqKey from the reply's own seq, and the state is 1002 when the first value
            // is non-zero, otherwise 1001; the listener gets both unchanged.
            String machineNumber = getMachineNumberByPort((byte) machine);
            int[] commandResult = PacketDecoder.extractValues(data, 6);
            String oldKey = machineSeqKey(seq, (byte) machine);
            final int state;
            if (commandResult[0] != 0) {
                state = 1002;
            } else {
                state = 1001;
            }
            mainHandler.post(new ResultDispatchRunnable(this, DISPATCH_QUERY_STATE, new CommandResult(machineNumber, flag, state, oldKey, commandResult)));
            return;
        }
    }

    /**
     * 通过串口发送数据
     *
     * @param bytes 数据
     */
    private synchronized void sendBytes(byte[] bytes) {
        // Synchronized so the send thread and the pool threads never interleave bytes from two
        // frames. The 5 ms sleep happens while the lock is held, so consecutive writes start at
        // least 5 ms apart. A null stream, as after recycle, drops the frame silently, and write
        // errors are only printed.
        try {
            if (outputStream == null) {
                return;
            }
            outputStream.write(bytes, 0, bytes.length);

            if (logListener != null) {
                logListener.log("Send：" + ByteUtils.byteArrayToHexStr(bytes));
            }
            logOfDebug("thread id :" + Thread.currentThread().getId() + "  send packet " + ByteUtils.byteArrayToHexStr(bytes));
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 检测数据是否是完整有效的包
     *
     * @param data 被检测的数据
     * @return true,是有效数据包，false，否则
     */
    private boolean isValidPacket(byte[] data) {
        byte prefix1 = data[0];
        byte prefix2 = data[2];
        //判断是否是以0xFD,0xFF作为前缀，如果不是，则是无用数据
        if (prefix1 != GBKeys.ROUTING_HEAD_UP || prefix2 != GBKeys.REPLY_HEAD0) {
            logOfDebug("接收到无效包： " + ByteUtils.byteArrayToHexStr(data));
            return false;
        }

        int length = PacketDecoder.getDataLength(data);
        if (length <= 0) {
            return false;
        }
        if (length > data.length - 6) {
            logOfDebug("命令字长度异常：" + ByteUtils.byteArrayToHexStr(data));
            return false;
        }
        int datalength = length + 5;
        byte[] check = new byte[datalength];
        System.arraycopy(data, 2, check, 0, check.length);

        //得到校验值
        int crc = ByteUtils.byteToPositive(data[2 + check.length]);

        if (PacketCheck.getPacketCrc(check) == crc) {
            if (2 + check.length + 1 != data.length) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * 生成0-255的随机数
     */
    private synchronized int randomByte() {
        // Yields 0 to 255; the byte cast in buildFramedPacket keeps the bit pattern, so values
        // above 127 are stored as negative bytes.
        return random.nextInt(256);
    }

    /**
     * 设置查询结束操作
     */
    public synchronized void queryMachineNumberFinish(String key) {
        // Called from both the read thread, on a reply, and the timeout thread, on expiry. When
        // the last outstanding route is removed, type 2 is posted, and the listener gets the
        // machine map as it stands when that task runs on the main thread. Without a query
        // listener nothing is posted.
        queryingSeqs.remove(key);
        if (queryingSeqs.size() == 0 && machineQueryListener != null) {
            mainHandler.post(new ResultDispatchRunnable(this, 2, null));
        }
    }

    public void setSerialPortResponseListener(SerialPortResponseListener serialPortResponseListener) {
        // decode checks this field before posting, and the dispatcher reads it again on the main
        // thread, so replacing it also affects results already posted but not yet run.
        responseListener = serialPortResponseListener;
    }

    /**
     * 设置机器的查询监听
     *
     * @param serialPortResponseListener 查询监听
     */
    public void setMachineQueryResponseListener(MachineQueryResponseListener serialPortResponseListener) {
        machineQueryListener = serialPortResponseListener;
    }

    public void setMessageListener(SerialLogListener serialLogListener) {
        // Called on the read thread and on whichever thread writes a frame, never through the main
        // thread.
        logListener = serialLogListener;
    }

    /**
     * 处理接收缓存中的数据，拼接并拆分出完整的包
     *
     * @throws UnsupportedEncodingException 错误编码异常
     */
    private void processReceiveBuffer() throws UnsupportedEncodingException {
        // 用拉丁文编码，保证字节与字符一一对应
        byte[] allReceiverBytes = receiveBuffer.toString().getBytes(ENCODING_ISO_8859_1);
        // Runs on the read thread after each chunk is appended. It finds headers in a hex copy of
        // the buffer, cuts anything before the first one, then classifies the first frame with
        // checkPacket. A complete valid frame is decoded and removed, a frame failing its CRC is
        // dropped up to the next header, and an incomplete one is kept unless a later header
        // already starts a valid frame. It calls itself again while more frames may remain.
        if (allReceiverBytes == null || allReceiverBytes.length < 5) {
            return;
        }
        String receiveData = ByteUtils.byteArrayToHexStr(allReceiverBytes);
        logOfDebug("拼接处理，当前数据：" + receiveData);
        // The header search works on hex text, where a match at hex index i stands for byte i/2,
        // rounded up by getHeadIndex when i is odd.
        int headCount = getHeadCount(receiveData, 0, 0);
        if (headCount > 0) {
            int index = getHeadIndex(receiveData, 0);
            // Example: two stray bytes before the first header give index 2; those bytes are cut
            // so the frame starts at byte 0, where checkPacket looks for its prefix.
            if (index > 0) {
                // 进行裁剪，去除包头之前的数据
                receiveBuffer.replace(0, index, "");
                allReceiverBytes = receiveBuffer.toString().getBytes(ENCODING_ISO_8859_1);
                receiveData = ByteUtils.byteArrayToHexStr(allReceiverBytes);
            }
            int newLength = 0;
            boolean reconductor = false;
            int result = checkPacket(allReceiverBytes);
            // A second header means bytes remain after this frame, so another pass is worth
            // making.
            if (headCount > 1) {
                reconductor = true;
            }
            if (result == 2) {
                logOfDebug("数据验证不通过");
                if (headCount > 1) {
                    // Drops the bad frame up to the next header, or the whole buffer if there is
                    // none.
                    newLength = getHeadIndex(receiveData, 1);
                } else {
                    newLength = receiveBuffer.length();
                }
            } else if (result == 3) {
                logOfDebug("数据验证通过");
                int dataLength = packetLength(allReceiverBytes);
                if (dataLength == -1) {
                    logOfDebug("数据正确，但在数据处理时出现问题");
                } else {
                    newLength = dataLength;
                    // Example: 20 buffered bytes and a 12-byte frame leave 8 bytes, so another
                    // pass runs.
                    if (dataLength != allReceiverBytes.length) {
                        reconductor = true;
                    }
                    // Decoding happens here on the read thread, before the frame is removed from
                    // the buffer further down.
                    byte[] realData = receiveBuffer.subSequence(0, dataLength).toString().getBytes(ENCODING_ISO_8859_1);
                    decode(realData);
                }
            } else {
                //包数据不完整
                if (headCount > 1) {
                    // An incomplete first frame is given up only if the next header already begins
                    // a full valid frame. Otherwise the bytes are kept until more data arrives,
                    // and no further pass is made now.
                    int newIndex = getHeadIndex(receiveData, 1);
                    byte[] newData = receiveBuffer.subSequence(newIndex, receiveBuffer.length()).toString().getBytes(ENCODING_ISO_8859_1);
                    int newCheck = checkPacket(newData);
                    if (newCheck == 3) {
                        newLength = newIndex;
                        logOfDebug("拼接数据，第一个数据存在异常，进行清理");
                    } else {
                        logOfDebug("拼接数据，数据不全，不做处理 ");
                        reconductor = false;
                    }
                } else {
                    logOfDebug("拼接数据，数据不全，不做处理 ");
                }
            }
            // 截取数组，去除已处理或无效的数据
            receiveBuffer.replace(0, newLength, "");
            // 还有剩余的包时继续处理
            if (reconductor) {
                processReceiveBuffer();
            }
        } else if (allReceiverBytes.length >= 10) {
            // Ten or more bytes with no header anywhere are thrown away; shorter data is kept in
            // case it is the start of a header.
            receiveBuffer.setLength(0);
        }
    }

    /**
     * headIndex is a position in the hex text, not in bytes, so passing 1 skips a header at the
     * very start and finds the next one. Returns -1 when there is no match at or after that
     * position.
     */
    public static int getHeadIndex(String receiveData, int headIndex) {
        int index = -1;
        Pattern pattern = Pattern.compile("FD(CA|CB|CC)FF");
        Matcher matcher = pattern.matcher(receiveData);
        while (matcher.find()) {
            int currentIndex = matcher.start();
            if (currentIndex >= headIndex) {
                index = currentIndex;
                break;
            }
        }
        // 十六进制字符串下标换算为字节下标
        if (index > -1) {
            // Example: hex index 14 gives byte 7, while hex index 15, a match straddling two
            // bytes, gives byte 8.
            if (index % 2 > 0) {
                index = (index / 2) + 1;
            } else {
                index = index / 2;
            }
        }
        return index;
    }

    /**
     * Counts every header match in the whole hex text.
     */
    public static int getHeadCount(String receiveData, int headIndex, int index) {
        int count = 0;
        Pattern pattern = Pattern.compile("FD(CA|CB|CC)FF");
        Matcher matcher = pattern.matcher(receiveData);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * 获取包的长度，用来进行裁剪
     * @param allData 数据包
     * @return 包的长度，-1则表示数据不对
     */
    private static int packetLength(byte[] allData) {
        // A frame is the value of its length byte plus 8 bytes, five before the counted bytes and
        // three after; length 3 means an 11-byte frame. Returns -1 while the buffer is still
        // shorter than that.
        if (allData == null || allData.length <= 5) {
            return -1;
        }
        int dataLength = PacketDecoder.getDataLength(allData);
        if (dataLength <= 0) {
            return -1;
        }
        if (allData.length < 5 + dataLength + 3) {
            return -1;
        }
        return 5 + dataLength + 3;
    }

    /**
     * 检查包，验证是否是有效包，是否需要继续进行拼接
     * @param allData 包的数据数组
     * @return
     * 1：数据无效或不完整
     * 2：校验不通过
     * 3：数据正确可以进行数据处理
     */
    private int checkPacket(byte[] allData) {
        // The CRC is computed over length + 5 bytes starting at index 2 and compared with the byte
        // right after them, the frame's last byte. Example: length 3 checks bytes 2 to 9 against
        // byte 10. Bytes after the frame do not affect the result, and a wrong prefix counts as
        // incomplete (1), not as a CRC failure.
        if (allData == null || allData.length <= 5) {
            return 1;
        }
        byte prefix1 = allData[0];
        byte prefix2 = allData[2];
        //判断是否是以0xFD,0xFF作为前缀，如果不是，则是无用数据
        if (prefix1 != GBKeys.ROUTING_HEAD_UP || prefix2 != GBKeys.REPLY_HEAD0) {
            logOfDebug("接收到无效包： " + ByteUtils.byteArrayToHexStr(allData));
            return 1;
        }

        int length = PacketDecoder.getDataLength(allData);
        if (length <= 0) {
            return 1;
        }
        if (allData.length < 5 + length + 3) {
            return 1;
        }
        int datalength = length + 5;
        byte[] check = new byte[datalength];
        System.arraycopy(allData, 2, check, 0, check.length);

        //得到校验值
        int crc = ByteUtils.byteToPositive(allData[2 + check.length]);

        if (PacketCheck.getPacketCrc(check) == crc) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * 设置是否开启控制台输出日志 默认是关闭
     */
    public void setShowLog(boolean showLog) {
        // The flag is static, so this switches logging for every instance at once.
        GBSerialPort.showLog = showLog;
    }

    /**
     * 清空所有的队列和缓存，并向所有端口发送清除seq的命令
     */
    public void clearTask() {
        // Drops all queued, pending and timed work without reporting any of it, empties the
        // receive buffer, and clears currentPacket so SendMsgThread is free again. It then asks
        // every route to clear its seq through the pool.
        sendQueue.clear();
        currentPacket = null;
        currentSeq = "";
        pendingPackets.clear();
        timeoutDeadlines.clear();
        resendDeliverMap.clear();
        receiveBuffer.setLength(0);
        sendClearAllSeqMsg();
    }

    public static void logOfDebug(String msg) {
        if (showLog) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static void logOfError(String msg, Throwable error) {
        Log.e(LOG_TAG, msg, error);
    }

    public static void logOfError(String msg) {
        Log.e(LOG_TAG, msg);
    }

    /*
     * 升降机相关指令
     */

    /**
     * 设置所有的层高数据
     *
     * @param machineNumber 机器编号
     * @param highs       层高数据
     * @return 当前命令的key
     */
    public String setAllStoreyOfLifeMachine(String machineNumber, int[] highs) {
        // Storey commands skip both the queue and the init check: they register a MACHINE_ key
        // with its deadline and are written at once through the pool. An unknown machine number
        // puts port -1 into both the frame and the key.
        byte[] packet = LiftUtils.conversionStorey(highs);

        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte port = getMachinePortByNumber(machineNumber);
        String seqKey = machineSeqKey(seq, port);

        byte[] payload = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_SET_ALL_STOREY, (byte) seq, packet);
        timeoutDeadlines.put(seqKey, System.currentTimeMillis() + commandTimeouts.get(GBKeys.OP_COMMAND_SET_ALL_STOREY));
        pendingPackets.put(seqKey, new BasePacket(payload));
        timeOutThread.wakeUp();
        sendPromplyMsg(payload);
        return seqKey;
    }

    /**
     * 重置层高
     *
     * @param machineNumber 机器编号
     * @return 当前命令的key
     */
    public String resetStoreyOfLifeMachine(String machineNumber) {
        // Registered and sent like setAllStoreyOfLifeMachine, with no data bytes.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte port = getMachinePortByNumber(machineNumber);
        String seqKey = machineSeqKey(seq, port);

        byte[] payload = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_RESET_STOREY, (byte) seq, null);
        timeoutDeadlines.put(seqKey, System.currentTimeMillis() + commandTimeouts.get(GBKeys.OP_COMMAND_RESET_STOREY));
        pendingPackets.put(seqKey, new BasePacket(payload));
        timeOutThread.wakeUp();
        sendPromplyMsg(payload);
        return seqKey;
    }

    /**
     * 查询所有层高
     *
     * @param machineNumber 机器编号
     * @return 当前命令的key
     */
    public String queryAllStoreyOfLifeMachine(String machineNumber) {
        // decode combines the reply's two-byte heights into ints before they reach the listener.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte port = getMachinePortByNumber(machineNumber);
        String seqKey = machineSeqKey(seq, port);

        byte[] payload = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_QUERY_ALL_STOREY, (byte) seq, null);
        timeoutDeadlines.put(seqKey, System.currentTimeMillis() + commandTimeouts.get(GBKeys.OP_COMMAND_QUERY_ALL_STOREY));
        pendingPackets.put(seqKey, new BasePacket(payload));
        timeOutThread.wakeUp();
        sendPromplyMsg(payload);
        return seqKey;
    }

    /**
     * 设置单层的层高
     *
     * @param machineNumber 机器编号
     * @param column      层
     * @param high        层高
     * @return 当前命令的key
     */
    public String setSingleStoreyOfLifeMachine(String machineNumber, int column, int high) {
        // The data is the column followed by the two bytes splitIntBits returns for the height,
        // three bytes in all.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte port = getMachinePortByNumber(machineNumber);
        String seqKey = machineSeqKey(seq, port);

        byte[] packet = new byte[3];
        byte[] storeys = ByteUtils.splitIntBits(high);
        packet[0] = (byte) column;
        packet[1] = storeys[0];
        packet[2] = storeys[1];
        byte[] payload = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_SET_SINGLE_STOREY, (byte) seq, packet);
        timeoutDeadlines.put(seqKey, System.currentTimeMillis() + commandTimeouts.get(GBKeys.OP_COMMAND_SET_SINGLE_STOREY));
        pendingPackets.put(seqKey, new BasePacket(payload));
        timeOutThread.wakeUp();
        sendPromplyMsg(payload);
        return seqKey;
    }

    /**
     * 开门
     * @param machineNumber 机器编号
     * @return 当前命令的key
     */
    public String sendOpenTheDoor(String machineNumber) {
        // Registered and sent the same way as the storey commands, with its own deadline from
        // commandTimeouts.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte port = getMachinePortByNumber(machineNumber);
        String seqKey = machineSeqKey(seq, port);

        byte[] payload = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_OPEN_DOOR, (byte) seq, null);
        timeoutDeadlines.put(seqKey, System.currentTimeMillis() + commandTimeouts.get(GBKeys.OP_COMMAND_OPEN_DOOR));
        pendingPackets.put(seqKey, new BasePacket(payload));
        timeOutThread.wakeUp();
        sendPromplyMsg(payload);
        return seqKey;
    }

    /**
     * 发送控制灯亮度的包，不等待回复
     * @param machineNumber 机器编号
     * @param brightness 亮度
     * @return 当前命令的key
     */
    public String sendLightBrightness(String machineNumber, byte brightness) {
        // The returned key is never registered, so no reply or timeout is ever reported under it.
        // The data is {1, brightness}.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        byte port = getMachinePortByNumber(machineNumber);
        String seqKey = machineSeqKey(seq, port);

        byte[] payload = buildFramedPacket(GBKeys.PACKET_HEAD0_DOWN, GBKeys.PACKET_HEAD1_DOWN, port, GBKeys.OP_COMMAND_LIGHT_BRIGHTNESS, (byte) seq, new byte[]{(byte) 1, brightness});
        sendPromplyMsg(payload);
        return seqKey;
    }

    /**
     * 结果回调数据
     */
    private static class CommandResult {
        /**
         * operation usually holds a command byte widened to int, and state holds a RESPONSE_STATE
         * value or, for state reports, 1001 or 1002. The layout of commandVals depends on the
         * operation.
         */
        String machineNumber;
        int operation;
        int state;
        String seq;
        int[] commandVals;

        /**
         * Varargs: passing a single null leaves commandVals null, which the dispatcher treats as
         * zero values.
         */
        public CommandResult(String machineNumber, int opration, int state, String seq, int... commandVals) {
            this.machineNumber = machineNumber;
            this.operation = opration;
            this.state = state;
            this.seq = seq;
            this.commandVals = commandVals;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "machine='" + machineNumber + '\'' +
                    ", opration=" + operation +
                    ", state=" + state +
                    ", seq=" + seq +
                    ", commandVals=" + Arrays.toString(commandVals) +
                    '}';
        }
    }

    /**
     * 在主线程中把结果转换后回调给监听
     */
    static class ResultDispatchRunnable implements Runnable {
        private WeakReference<GBSerialPort> reference;
        private int type;
        private CommandResult result;

        public ResultDispatchRunnable(GBSerialPort serialPort, int type, CommandResult result) {
            this.reference = new WeakReference<>(serialPort);
            this.type = type;
            this.result = result;
        }

        @Override
        public void run() {
            // Runs on the main thread; if the GBSerialPort has been collected, the result is
            // dropped. resultArray gets one slot per commandVals entry, so the delivery branches
            // that fill indices 0 to 2 need at least three values.
            if (reference == null || reference.get() == null) {
                return;
            }
            GBSerialPort gbSerialPort = reference.get();
            int length = 0;
            if (result != null && result.commandVals != null) {
                length = result.commandVals.length;
            }
            int[] resultArray = new int[length];
            int status = 0;
            // Delivery results carry [code, row, column]. A timeout reports the packet's last
            // state, counting DELIVER_AFFIRM_RESUMT_ABSENT as success and anything else as
            // failure. A normal reply maps the board's code through mapCodeToPair into a status
            // and a result code, and an error keeps its own code.
            if (type == DISPATCH_DELIVERY) {
                logOfDebug("出货指令处理： " + result);
                if (gbSerialPort.responseListener == null) {
                    return;
                }
                if (result.operation == GBKeys.OP_COMMAND_DELIVERY) {
                    int state = result.state;
                    status = GBKeys.STATE_FAIL;
                    resultArray[0] = GBCode.DELIVER_EMBODY_UNKNOWN_ERROR;
                    if (state == GBKeys.RESPONSE_STATE_TIMEOUT) {
                        resultArray[0] = result.commandVals[0];
                        if (resultArray[0] == GBCode.DELIVER_AFFIRM_DELIVER_TIMEOUT) {
                            status = GBKeys.STATE_FAIL;
                        } else if (resultArray[0] == GBCode.DELIVER_AFFIRM_RESUMT_ABSENT) {
                            status = GBKeys.STATE_SUCCESS;
                        }
                    } else if (state == GBKeys.RESPONSE_STATE_NORMAL) {
                        int[] pair = PacketDecoder.mapCodeToPair(result.commandVals[0]);
                        status = pair[0];
                        resultArray[0] = pair[1];
                    } else if (state == GBKeys.RESPONSE_STATE_ERROR) {
                        status = GBKeys.STATE_FAIL;
                        resultArray[0] = result.commandVals[0];
                    }
                    resultArray[1] = result.commandVals[1];
                    resultArray[2] = result.commandVals[2];
                } else if (result.state == GBKeys.RESPONSE_STATE_NORMAL) {
                    status = GBKeys.STATE_SUCCESS;
                } else {
                    status = GBKeys.STATE_FAIL;
                }

                gbSerialPort.responseListener.response(result.machineNumber, result.operation, status, result.seq, resultArray);
            } else if (type == DISPATCH_DELIVERY_FAILED) {
                logOfDebug("出货指令处理： " + result);
                if (gbSerialPort.responseListener == null) {
                    return;
                }
                // Failure reports use mapSubCodePair for the code, and an error state becomes
                // DELIVER_EMBODY_MACHINE_ABSENT; row and column still come from indices 1 and 2.
                if (result.operation == GBKeys.OP_COMMAND_DELIVERY) {
                    int state = result.state;
                    if (state == GBKeys.RESPONSE_STATE_NORMAL) {
                        int[] pair = PacketDecoder.mapSubCodePair(result.commandVals[0]);
                        status = pair[0];
                        resultArray[0] = pair[1];
                    } else if (state == GBKeys.RESPONSE_STATE_ERROR) {
                        status = GBKeys.STATE_FAIL;
                        resultArray[0] = GBCode.DELIVER_EMBODY_MACHINE_ABSENT;
                    }
                    resultArray[1] = result.commandVals[1];
                    resultArray[2] = result.commandVals[2];
                } else if (result.state == GBKeys.RESPONSE_STATE_NORMAL) {
                    status = GBKeys.STATE_SUCCESS;
                } else {
                    status = GBKeys.STATE_FAIL;
                }

                gbSerialPort.responseListener.response(result.machineNumber, result.operation, status, result.seq, resultArray);
            } else if (type == 2) {
                // Ends a machine scan; the map is built at this point, on the main thread, from
                // machineInfoMap.
                if (gbSerialPort.machineQueryListener != null) {
                    gbSerialPort.machineQueryListener.queryListener(gbSerialPort.getCurrentMachineMap());
                }
            } else if (type == DISPATCH_COMMAND) {
                if (gbSerialPort.responseListener == null) {
                    return;
                }
                // Lift results are reported as ordinary deliveries. Their commandVals put row and
                // column first, so the timeout state sits at index 2 and the codes to resolve
                // start there; row and column then move to indices 1 and 2. Example: {2, 3, 0, 5}
                // resolves {0, 5} and reports row 2, column 3.
                if (result.operation == GBKeys.OP_COMMAND_LEFT_DELIVERY) {
                    // 0x51 出货结果按出货操作回调
                    result.operation = GBKeys.OP_COMMAND_DELIVERY;
                    int state = result.state;
                    status = GBKeys.STATE_FAIL;
                    resultArray[0] = GBCode.DELIVER_EMBODY_UNKNOWN_ERROR;
                    if (state == GBKeys.RESPONSE_STATE_TIMEOUT) {
                        resultArray[0] = result.commandVals[2];
                        if (resultArray[0] == GBCode.DELIVER_AFFIRM_DELIVER_TIMEOUT) {
                            status = GBKeys.STATE_FAIL;
                        } else if (resultArray[0] == GBCode.DELIVER_AFFIRM_RESUMT_ABSENT) {
                            status = GBKeys.STATE_SUCCESS;
                        }
                    } else if (state == GBKeys.RESPONSE_STATE_NORMAL) {
                        int[] res = new int[result.commandVals.length - 2];
                        System.arraycopy(result.commandVals, 2, res, 0, res.length);
                        int[] pair = PacketDecoder.resolveStatusCodes(res);
                        status = pair[0];
                        resultArray[0] = pair[1];
                    } else if (state == GBKeys.RESPONSE_STATE_ERROR) {
                        status = GBKeys.STATE_FAIL;
                        resultArray[0] = GBCode.DELIVER_EMBODY_MACHINE_ABSENT;
                    }
                    resultArray[1] = result.commandVals[0];
                    resultArray[2] = result.commandVals[1];
                } else if (result.operation == GBKeys.OP_COMMAND_OPEN_DOOR) {
                    // Door results carry no meaningful values, only success or failure.
                    if (result.state == GBKeys.RESPONSE_STATE_NORMAL) {
                        status = GBKeys.STATE_SUCCESS;
                    } else {
                        status = GBKeys.STATE_FAIL;
                    }
                } else if (result.operation == GBKeys.OP_COMMAND_LIFT_DOOR_OPENED) {
                    resultArray = result.commandVals;
                    if (result.state == GBKeys.RESPONSE_STATE_NORMAL) {
                        status = GBKeys.STATE_SUCCESS;
                    } else {
                        status = GBKeys.STATE_FAIL;
                    }
                } else if (result.operation != GBKeys.OP_COMMAND_SET_ALL_STOREY && result.operation != GBKeys.OP_COMMAND_QUERY_ALL_STOREY && result.operation != GBKeys.OP_COMMAND_RESET_STOREY) {
                    // Single-storey results pass null as the value array; any other command here
                    // gets a status and an array of zeros.
                    if (result.operation == GBKeys.OP_COMMAND_SET_SINGLE_STOREY) {
                        resultArray = null;
                        if (result.state == GBKeys.RESPONSE_STATE_NORMAL) {
                            status = GBKeys.STATE_SUCCESS;
                        } else {
                            status = GBKeys.STATE_FAIL;
                        }
                    } else if (result.state == GBKeys.RESPONSE_STATE_NORMAL) {
                        status = GBKeys.STATE_SUCCESS;
                    } else {
                        status = GBKeys.STATE_FAIL;
                    }
                } else {
                    // Set-all, query-all and reset storey pass their values through unchanged,
                    // such as the combined heights from decode; on a timeout that array is null.
                    resultArray = result.commandVals;
                    if (result.state == GBKeys.RESPONSE_STATE_NORMAL) {
                        status = GBKeys.STATE_SUCCESS;
                    } else {
                        status = GBKeys.STATE_FAIL;
                    }
                }
                gbSerialPort.responseListener.response(result.machineNumber, result.operation, status, result.seq, resultArray);
            } else if (type == DISPATCH_QUERY_STATE) {
                if (gbSerialPort.responseListener == null) {
                    return;
                }
                // State reports pass the raw state and values straight through.
                gbSerialPort.responseListener.response(result.machineNumber, result.operation, result.state, result.seq, result.commandVals);
            }
        }
    }

    /**
     * The layout of commandVals depends on commandType; deliveries always arrive as [code, row,
     * column].
     */
    public interface SerialPortResponseListener {

        /**
         * 串口命令回调
         *
         * @param machine       对应的机器编号
         * @param commandType   命令类型
         * @param commandResult 命令结果
         * @param commandKey    命令的key
         * @param commandVals   命令对应的返回值
         */
        void response(String machine, int commandType, int commandResult, String commandKey, int... commandVals);

    }

    /**
     * 查询机器回调
     */
    public interface MachineQueryResponseListener {

        /**
         * 返回查询结果
         *
         * @param map 机器编号与端口的映射
         */
        void queryListener(Map<String, Byte> map);

    }

    /**
     * 日志监听
     */
    public interface SerialLogListener {

        /**
         * @param msg 日志内容
         */
        void log(String msg);

    }

    /**
     * 超时检查线程，处理未回复的包
     */
    private static class TimeOutCheckThread extends Thread {
        /**
         * 弱引用
         */
        private WeakReference<GBSerialPort> reference;
        /**
         * 是否已停止
         */
        private boolean stopped = false;
        /**
         * 当前线程是否为等待状态
         */
        private volatile boolean actived = false;

        void pause() {
            // actived set to true means idle. pause and wakeUp only flip the flag, and the run
            // loop polls it every 200 ms.
            this.actived = true;
        }

        void wakeUp() {
            this.actived = false;
        }

        public TimeOutCheckThread(GBSerialPort serialPort) {
            this.reference = new WeakReference<>(serialPort);
        }

        @Override
        public void run() {
            // Scans a snapshot of timeoutDeadlines, because decode and the senders change the live
            // maps while it runs; each key is checked again against the live maps before anything
            // is done. An expired key is reported according to its command type and then finished,
            // which also frees the delivery gate if it was the current packet.
            while (!isInterrupted() && !stopped && reference != null && reference.get() != null) {
                GBSerialPort serialPort = reference.get();
                try {
                    int timeoutSize = serialPort.timeoutDeadlines.size();
                    if (timeoutSize > 0) {
                        // Copying avoids iterating the live map while decode removes keys from it.
                        HashMap<String, Long> timeDeadlinesClone = new HashMap<>(serialPort.timeoutDeadlines);
                        Set<String> keys = timeDeadlinesClone.keySet();
                        for (String seqKey : keys) {
                            if (!serialPort.timeoutDeadlines.containsKey(seqKey)) {
                                continue;
                            }
                            Long deadline = serialPort.timeoutDeadlines.get(seqKey);
                            if (null != deadline && deadline <= System.currentTimeMillis() && serialPort.pendingPackets.containsKey(seqKey)) {
                                byte[] data = serialPort.pendingPackets.get(seqKey).data;
                                if (data != null) {
                                    logOfDebug("packet responseTimeout ：" + ByteUtils.byteArrayToHexStr(data));
                                    String machineNumber = serialPort.getMachineNumberByPort((byte) PacketDecoder.getFrameType(data));
                                    byte flag = PacketDecoder.getFlagByte(data);
                                    byte status = PacketDecoder.getStatusByte(data);

                                    if (PacketDecoder.isCommand7(status, flag)) {
                                        // A scan query only marks its route as finished; no result
                                        // goes to the response listener.
                                        if (serialPort.queryingSeqs.contains(seqKey)) {
                                            serialPort.queryMachineNumberFinish(seqKey + "");
                                        } else {
                                            logOfDebug("查询超时，非当前机器查询seq，不予处理");
                                        }
                                    } else if (PacketDecoder.isCommand1(status, flag) || PacketDecoder.isCommand113(status, flag)) {
                                        // Spring and track deliveries report the last recorded
                                        // state with row and column, under the caller's original
                                        // key when the key belongs to a resend.
                                        if (serialPort.responseListener != null) {
                                            if (!serialPort.pendingPackets.containsKey(seqKey)) {
                                                continue;
                                            }

                                            String waitKey = seqKey;
                                            if (serialPort.resendDeliverMap.containsKey(waitKey)) {
                                                logOfDebug("出货超时，发现重复包");
                                                waitKey = serialPort.resendDeliverMap.get(seqKey);
                                                serialPort.resendDeliverMap.remove(seqKey);
                                                logOfDebug("resendDeliverMap " + serialPort.resendDeliverMap);
                                            }

                                            LCMotorPacket motorPacket = (LCMotorPacket) serialPort.pendingPackets.get(seqKey);
                                            int[] commandVals;
                                            int resultMode = 1;
                                            if (resultMode == 1) {
                                                int[] deliverColumn = PacketDecoder.getAddressPair(data);
                                                commandVals = new int[]{motorPacket.state, deliverColumn[0], deliverColumn[1]};
                                            } else {
                                                commandVals = new int[]{motorPacket.state};
                                            }

                                            mainHandler.post(new ResultDispatchRunnable(serialPort, DISPATCH_DELIVERY, new CommandResult(machineNumber, resultMode, GBKeys.RESPONSE_STATE_TIMEOUT, waitKey, commandVals)));
                                        }
                                    } else if (PacketDecoder.isCommand81(status, flag)) {
                                        // Lift deliveries are posted as DISPATCH_COMMAND with
                                        // [row, column, state], the order the dispatcher's lift
                                        // branch reads.
                                        if (serialPort.responseListener != null) {
                                            if (!serialPort.pendingPackets.containsKey(seqKey)) {
                                                continue;
                                            }
                                            LCMotorPacket motorPacket = (LCMotorPacket) serialPort.pendingPackets.get(seqKey);
                                            int[] commandVals;
                                            if (flag == GBKeys.OP_COMMAND_LEFT_DELIVERY) {
                                                int[] deliverColumn = PacketDecoder.getAddressPair(data);
                                                commandVals = new int[]{deliverColumn[0], deliverColumn[1], motorPacket.state};
                                            } else {
                                                commandVals = new int[]{motorPacket.state};
                                            }

                                            mainHandler.post(new ResultDispatchRunnable(serialPort, DISPATCH_COMMAND, new CommandResult(machineNumber, flag, GBKeys.RESPONSE_STATE_TIMEOUT, seqKey, commandVals)));
                                        }
                                    } else if (PacketDecoder.isCommand13(status, flag) || PacketDecoder.isCommand11(status, flag)
                                            || PacketDecoder.isCommand12(status, flag) || PacketDecoder.isCommand14(status, flag)
                                            || PacketDecoder.isCommand10(status, flag)) {
                                        // These timeouts are posted with no values.
                                        if (!serialPort.pendingPackets.containsKey(seqKey)) {
                                            continue;
                                        }
                                        mainHandler.post(new ResultDispatchRunnable(serialPort, DISPATCH_COMMAND, new CommandResult(machineNumber, flag, GBKeys.RESPONSE_STATE_TIMEOUT, seqKey, null)));
                                    }
                                    // Every expired key with frame data is finished here, whether
                                    // or not a result was posted, e.g. when no listener is set.
                                    serialPort.finishTask(seqKey);
                                }
                            }
                        }
                        keys.clear();
                        keys = null;
                        timeDeadlinesClone = null;
                        // A 1 ms pause between scans keeps deadline checks close to their
                        // timestamps while any are pending.
                        sleep(1);
                    } else {
                        // With nothing to watch, the thread idles in 200 ms steps until wakeUp or
                        // a new deadline appears.
                        pause();
                        while (actived && !stopped && serialPort != null && serialPort.timeoutDeadlines.size() == 0) {
                            sleep(200);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends this thread for good.
                    logOfError("TimeOutCheckThread exception ", e);
                    break;
                }
            }
        }


        public void release() {
            // Clearing the weak reference makes the run loop's condition fail on its next check.
            if (reference != null) {
                reference.clear();
                reference = null;
            }
        }
    }

    /**
     * 发送消息线程，按顺序发送队列中的包
     */
    private static class SendMsgThread extends Thread {
        /**
         * 弱引用
         */
        private WeakReference<GBSerialPort> reference;
        /**
         * 是否已停止
         */
        private boolean stopped = false;
        /**
         * 当前线程是否为等待状态
         */
        private volatile boolean actived = false;

        void pause() {
            this.actived = true;
        }

        void wakeUp() {
            this.actived = false;
        }

        public SendMsgThread(GBSerialPort serialPort) {
            this.reference = new WeakReference<>(serialPort);
        }

        @Override
        public void run() {
            // Releases one queued frame at a time, only when no packet is current and more than
            // sendIntervalMs have passed since lastReplyTime. Key, deadline and pending entry are
            // registered before the write, so a fast reply is still matched.
            while (!isInterrupted() && !stopped && reference != null && reference.get() != null) {
                GBSerialPort serialPort = reference.get();
                try {
                    if (serialPort.outputStream != null) {
                        if (serialPort.sendQueue.size() > 0) {
                            // 上一个包处理完并且距离上次回复超过发送间隔才发送下一个包
                            if (serialPort.currentPacket == null && (serialPort.lastReplyTime + sendIntervalMs) < System.currentTimeMillis()) {
                                byte[] packet = serialPort.sendQueue.remove(0);

                                // Becoming currentPacket closes the gate until finishTask, a
                                // timeout or clearTask clears it.
                                serialPort.currentPacket = serialPort.createPacket(packet);

                                String seq = serialPort.seqKey(PacketDecoder.getTrailingValue(packet), (byte) PacketDecoder.getFrameType(packet));
                                serialPort.currentSeq = seq;

                                byte cmd = PacketDecoder.getFlagByte(packet);
                                // Command bytes without an entry in commandTimeouts get
                                // DEFAULT_TIMEOUT, 12 s.
                                int timeout = DEFAULT_TIMEOUT;

                                if (serialPort.commandTimeouts.containsKey(cmd)) {
                                    timeout = serialPort.commandTimeouts.get(cmd);
                                }

                                serialPort.timeoutDeadlines.put(seq, System.currentTimeMillis() + timeout);

                                if (serialPort.currentPacket != null) {
                                    serialPort.pendingPackets.put(seq, serialPort.currentPacket);
                                }

                                serialPort.sendBytes(packet);

                                // 唤醒超时检查线程
                                serialPort.timeOutThread.wakeUp();
                            } else {
                                // Waits 80 ms while the previous delivery is unresolved or the
                                // interval has not passed. Example: a final report at t=0 lets the
                                // next queued frame go only after t=1200 ms.
                                sleep(80);
                            }
                        } else {
                            // With an empty queue, idles in 200 ms steps until wakeUp or a new
                            // frame.
                            pause();
                            while (actived && !stopped && serialPort != null && serialPort.sendQueue.size() == 0) {
                                sleep(200);
                            }
                        }
                    } else {
                        // A null stream, as after recycle, ends the thread.
                        break;
                    }
                } catch (Exception e) {
                    logOfError("SendMsgThread exception ", e);
                    // Any exception stops this thread, and frames still queued are never sent.
                    break;
                }
            }
        }

        public void release() {
            if (reference != null) {
                reference.clear();
                reference = null;
            }
        }
    }

    protected static class SendMsgRunnable implements Runnable {
        private WeakReference<GBSerialPort> reference;
        private byte[] msg;

        public SendMsgRunnable(GBSerialPort serialPort, byte[] msg) {
            this.reference = new WeakReference<>(serialPort);
            this.msg = msg;
        }

        @Override
        public void run() {
            // One-shot: the reference and the bytes are dropped after the write. If the port
            // object has already been collected, the frame is skipped and only logged.
            if (reference != null && reference.get() != null) {
                GBSerialPort serialPort = reference.get();
                serialPort.sendBytes(msg);
                reference.clear();
                reference = null;
                msg = null;
            } else {
                logOfDebug("直接发送出错，reference：" + reference + "为空");
            }
        }

        public void release() {
            if (reference != null) {
                reference.clear();
                reference = null;
            }
            msg = null;
        }
    }

    /**
     * 读取消息线程 从串口中读取消息内容
     */
    private static class ReadMsgThread extends Thread {
        /**
         * 弱引用 防止内存发生泄露
         */
        private WeakReference<GBSerialPort> reference;
        /**
         * 是否已停止
         */
        private boolean stopped = false;

        public ReadMsgThread(GBSerialPort serialPort) {
            this.reference = new WeakReference<>(serialPort);
        }

        @Override
        public void run() {
            int size;
            // At most 35 bytes are read per call; longer frames are put back together across calls
            // in receiveBuffer.
            byte[] buffer = new byte[35];
            while (!isInterrupted() && !stopped) {
                //检查弱引用的对象是否还未回收
                if (reference == null || reference.get() == null) {
                    break;
                }
                size = 0;

                GBSerialPort serialPort = reference.get();
                try {
                    if (serialPort.inputStream != null) {
                        // Polling available() keeps read from blocking, so the stopped flag is
                        // seen within about a millisecond when the line is quiet.
                        if (serialPort.inputStream.available() > 0) {
                            size = serialPort.inputStream.read(buffer);
                        }

                        if (!stopped) {
                            if (size > 0) {
                                logOfDebug("接收数据，长度为： " + size);
                                logOfDebug("thread id :" + Thread.currentThread().getName() + "  " + "receiver thread id " + Thread.currentThread().getId() + "\n" + "receiver packet : " + ByteUtils.byteArrayToHexStr(buffer));
                                serialPort.receiveBuffer.append(new String(buffer, 0, size, ENCODING_ISO_8859_1));
                                // Parsing runs right here, so decode, the acknowledgements it
                                // submits and the result posts all start on this thread.
                                serialPort.processReceiveBuffer();
                            } else {
                                sleep(1);
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    // An I/O error ends the thread.
                    logOfError("ReadMsgThread exception ", e);
                    break;
                } catch (InterruptedException e) {
                    // An interrupt during the 1 ms sleep is only logged; sleep clears the
                    // interrupt status when it throws, so the loop keeps running.
                    logOfError("ReadMsgThread InterruptedException ", e);
                }
            }
        }

        public void release() {
            if (reference != null) {
                reference.clear();
                reference = null;
            }
        }
    }
}
