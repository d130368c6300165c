/*
 * Drives a serial link to one or more vending-machine control boards. It finds the boards, builds
 * delivery, lift, storey, temperature, replenish and upgrade command packets, and routes replies
 * and timeouts to parser objects. A query pass fills machineNewMap through addMachineInfo, and
 * most senders take a board's port from that map, so sendQueryMachineMsg should complete after
 * init before deliveries can reach a real board. Delivery senders record each packet's seq label
 * with its delivery type, parsers report back through the listener methods, and ResultTask hands
 * results to the registered listeners on the main thread. A delivery packet still waiting for
 * confirmation is re-sent at most once, one second after it goes out.
 */
package com.solrovik.serialportsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.serialportsdk.entity.LCMotorPacket;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.DateUtils;
import com.solrovik.serialportsdk.utils.LiftUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自动售卖机
 *
 */
public class VendingMachineMananger extends BaseVendingMachine implements Handler.Callback, BaseVendingMachineParse.IVendingMachineParseListener {

    /**
     * Parsers tried before any machine-type parser when a packet is labelled, decoded or timed
     * out. initParse puts only the machine-query parser here, so query replies are always checked
     * first.
     */
    protected List<BaseVendingMachineParse> parseList = new ArrayList<>();

    /**
     * Machine-type parsers keyed by the type a board reports. The receive path picks one by the
     * type of the board on the reply's port, and the other paths scan all values. Being a HashMap,
     * it does not iterate in insertion order, so when two parsers accept the same command, which
     * one wins a scan is not set by the order in initParse.
     */
    protected Map<Integer, BaseVendingMachineParse> machineParseList = new HashMap<>();


    /**
     * Receives the list of known boards once every outstanding query seq has been removed in
     * queryMachineNumberFinish.
     */
    protected MachineQueryResponseListener mMachineQueryResponseListener;

    /**
     * Receives every result posted through ResultTask except machine-query results. sendFinishMsg
     * posts nothing at all while this is null.
     */
    protected VendingmachineResponseListener mSerialPortResponseListener;

    /**
     * Seq labels of query packets still waiting for an answer. The constructor wraps it in a
     * synchronized list, and the moment it becomes empty is what triggers the machine-query
     * callback.
     */
    protected volatile List<String> machineQueryList;
    /**
     * Known boards by machine number, filled by addMachineInfo as query replies are parsed and
     * cleared by every new query and by release. Methods that call get on it without a containsKey
     * check, such as the XY storey setters, need the number to be present.
     */
    protected volatile ConcurrentHashMap<String, LCMachineInfo> machineNewMap;


    /**
     * <seq,类型> 用于记录出货包的类型
     */
    protected volatile ConcurrentHashMap<String, Integer> deliverPacketAisleTypeMap;


    /**
     * Timeout registered only for the machine-query operation, far shorter than any other entry,
     * because each board is asked separately and an absent board should not hold up the pass.
     */
    private static final int TIMEOUT_SHORT = 150;

    private static final int TIMEOUT_TINY = 30;

    /**
     * 12 * 1000 = 12000, shared by general delivery, door opening, the three storey-wide lift
     * commands, the two XY storey commands and temperature control.
     */
    private static final int TIMEOUT_NORMAL = 12 * 1000;

    /**
     * Longest of the delivery timeouts except the lift XY delivery, used for the older timestamped
     * lift delivery command.
     */
    private static final int TIMEOUT_LONG = 90 * 1000;

    private static final int TIMEOUT_20S = 20 * 1000;

    private static final int TIMEOUT_30S = 30 * 1000;

    private static final int TIMEOUT_80S = 80 * 1000;

    /**
     * Used for OP_COMMAND_LEFT_XY_DELIVERY, the command the instant-drink, fresh-eating,
     * department-store and other timestamped XY deliveries are built with.
     */
    private static final int TIMEOUT_180S = 180 * 1000;

    private static final int TIMEOUT_70S = 70 * 1000;

    /**
     * Delay before the single re-send of a delivery packet that is still waiting for confirmation.
     * It is passed to Handler.sendMessageDelayed, which counts milliseconds.
     */
    private static final int DELAY_1S = 1000;

    private static final int DELAY_2S = DELAY_1S * 2;


    /**
     * Needed only to initialise LCSeqGenerate in init; release sets it to null.
     */
    private Context context;

    /**
     * 主线程Handler，用于回调结果和延时补发出货包
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Registers a timeout for each long-running operation code in the inherited
     * operationTimeoutMap and then builds the parsers. setOperationTimeout can replace any of
     * these entries later.
     */
    public VendingMachineMananger(Context context) {
        // 通过同步列表，防止多个地方同时对列表数据进行修改而崩溃
        machineQueryList = Collections.synchronizedList(new ArrayList<String>());
        // Created once per instance. release clears the maps rather than replacing them, so the
        // same objects are reused after a later init.
        machineNewMap = new ConcurrentHashMap<>();
        deliverPacketAisleTypeMap = new ConcurrentHashMap<>();
        this.context = context;


        // 查询机器
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_MACHINE_NUMBER, TIMEOUT_SHORT);
        // 通用出货
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_DELIVERY, TIMEOUT_NORMAL);
        // 旧协议出货
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_LEFT_DELIVERY, TIMEOUT_LONG);
        // 门控出货
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_TRACK_DELIVERY, TIMEOUT_20S);

        // 设置全部层高
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_SET_ALL_STOREY, TIMEOUT_NORMAL);
        // 查询全部层高
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY, TIMEOUT_NORMAL);
        // 重置全部层高
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_RESET_STOREY, TIMEOUT_NORMAL);
        // 设置单层层高
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY, TIMEOUT_30S);
        // 开门
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_OPEN_DOOR, TIMEOUT_NORMAL);
        // 升降机出货
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY, TIMEOUT_180S);


        /*************************XY轴 相关指令超时时间设置************************************************/
        // 设置/查询XY轴的层号与坐标
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD, TIMEOUT_NORMAL);
        // 查询XY轴机器的全部层
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY, TIMEOUT_NORMAL);
        // 自动复位
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY, TIMEOUT_80S);
        /***********************************************************************************************/
        /*************************全纵向 相关指令超时时间设置************************************************/
        // 全纵向自动复位
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN, TIMEOUT_80S);

        /***********************************************************************************************/
        // 升降机复位与状态查询
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_EXTRA, TIMEOUT_30S);
        // 温控指令
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL, TIMEOUT_NORMAL);
        // 升降机部件控制
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA, TIMEOUT_20S);
        // 并行微超出货
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA, TIMEOUT_80S);
        // 微步电机补货开始
        operationTimeoutMap.put(VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_START, TIMEOUT_70S);


        // Builds the parser set. init calls the same method again if release has emptied both
        // collections.
        initParse();
    }

    /**
     * <p>Description: 初始化解析类 </p>
     * <p>写法注意：通用的写在前面，具体的写在后面</p>
     */
    protected void initParse() {
        // General parsers go into parseList first and specific ones after, following the note on
        // this method.
        printLog("下位机添加请求解析对象");
        // The query parser is the only entry in parseList, so every path that scans parseList
        // first tests query replies before any delivery parser.
        parseList.add(new VendingMachineParseQueryMachine(this));


        // Each board type gets its own parser instance. Receive handling picks one by looking up
        // the type of the board whose port the reply came from.
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_GENERAL, new VendingMachineParseDeliverGeneral(this));
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_LIFT, new VendingMachineParseDeliverLift(this));
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_LIFT_XY, new VendingMachineParseDeliverLiftXY(this));
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_INSTANT_DRINKS, new VendingMachineParseDeliverInstantDrink(this));
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_DEPARTMANT_STORE, new VendingMachineParseDeliverDepartmentStore(this));
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_FRESH_EATING, new VendingMachineParseDeliverFreshEating(this));
        // The robotic type is served by a separate instance of the fresh-eating parser class, not
        // by a shared one.
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_ROBOTIC, new VendingMachineParseDeliverFreshEating(this));

        machineParseList.put(VendingMachineKey.MACHINE_TYPE_MEDICINE_MACHINE, new VendingMachineParseDeliverMedicine(this));


        // The mini-heating type is handled by the lift-step parser class.
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_MINI_HEATING_MACHINE, new VendingMachineParseDeliverLiftStep(this));

        // MACHINE_TYPE_ALL maps to the common parser, which takes part in the scans over all
        // values like any other entry.
        machineParseList.put(VendingMachineKey.MACHINE_TYPE_ALL, new VendingMachineParseCommon(this));
    }

    /**
     * 查询设备
     */
    public void sendQueryMachineMsg() {
        // Without an open port and send thread no query is sent, and the known-board state is left
        // as it was.
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            return;
        }
        // Clearing happens before the upgrade-mode check, so in upgrade mode the call still
        // forgets all known boards and outstanding queries while sending nothing.
        machineQueryList.clear();
        machineNewMap.clear();
        if (isOpenUpgradeModel)
            return;
        // One packet is built per candidate board. Each seq label is recorded before its packet is
        // sent, so that queryMachineNumberFinish, which removes labels as parsers finish them,
        // fires only after the last one.
        List<BasePacket> packetList = VendingMachineUtils.getQueryMachinePacket(coreDataStartPosition);
        for (BasePacket packet : packetList) {
            String seq = VendingMachineUtils.getSeqLabelOfGeneral(packet.data, coreDataStartPosition);

            // 添加到查询队列
            machineQueryList.add(seq);
            // Sent at once, not queued, with the short query timeout recorded for it.
            this.sendPromplyMsgAndRecordTimeout(packet);
        }
    }

    @Override
    public void init(String serialPortPath, int baudrate, boolean daemon, int dataBits, int stopBits, char parity) {
        // release empties both parser collections, so this test is what restores them when a
        // released manager is opened again.
        if (!hasParseReceiver()) // release 清空了解析器，重新初始化时恢复
            initParse();
        // The port is opened first, and then the sequence generator is initialised for that serial
        // port path.
        super.init(serialPortPath, baudrate, daemon, dataBits, stopBits, parity);
        LCSeqGenerate.getInstance().init(context, serialPortPath);
    }

    /**
     * 出货
     *
     * @param machineNumber
     * @param row
     * @param column
     * @return
     */
    public String sendDeliveryPacketMsg(String machineNumber, int row, int column) {
        // Uses delivery type 1 and a trailing 0, so the varargs form sees {row, column, 1, 0}.
        return sendDeliveryPacketMsg(machineNumber, row, column, 1, 0);
    }

    /**
     * 出货
     *
     * @param machineNumber
     * @param row
     * @param column
     * @param deliverType
     * @return
     */
    public String sendDeliveryPacketMsg(String machineNumber, int row, int column, int deliverType) {
        // Adds a trailing 0 so that types reading values[3] find a value.
        return sendDeliveryPacketMsg(machineNumber, row, column, deliverType, 0);
    }

    /**
     * 出货
     *
     * @param machineNumber 机器编号
     * @param values        0:货道行号，1：货道号，2：出货类型，（公共参数）  3、4：部分出货类型的附加参数
     */
    public String sendDeliveryPacketMsg(String machineNumber, int... values) {
        // values needs at least row, column and delivery type. Micro-step and fresh-eating
        // deliveries also read values[3], and instant drinks read values[3] and values[4], so a
        // shorter array throws ArrayIndexOutOfBoundsException. Every path returns a seq label. On
        // failure the label is a random number posted with a failure result, not a packet
        // identity.
        printLog("出货信息：machineNumber：" + machineNumber + "     " + Arrays.toString(values));
        String seq;

        int row = values[0];
        int column = values[1];
        int deliverType = values[2];

        // 内部对象没有初始化
        if (serialPortHolder == null || sendMsgThread == null) {
            // The first check is whether the port or the send thread is missing; nothing can be
            // sent in that case.
            printLog("GBSerialPort未初始化或已经释放");
            // A random seq lets the caller match the failure result posted to the main thread.
            // Code 3002 is passed as the failure detail.
            int randomNumber = VendingMachineUtils.getRAM();
            seq = randomNumber + "";
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    3002, row, column)));
            printLog("内部对象未初始化");

            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            return seq;
        }
        // 当前设备不存在
        else if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            // Reached for an empty or null number, or for one no query has reported. isEmpty
            // covers null before containsKey is asked.
            printLog("出货设备不存在");
            int randomNumber = VendingMachineUtils.getRAM();

            seq = randomNumber + "";
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    GBCode.DELIVER_EMBODY_MACHINE_ABSENT, row, column)));

            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");
            return seq;
        }
        // 设备存在，且货道类型存在
        else if ((Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_ARRAYS, deliverType)) > -1) {
            // This branch was chosen by Arrays.binarySearch, which gives a correct answer only if
            // MACHINE_AISLE_TYPE_ARRAYS is sorted ascending. A negative result sends the call to
            // the final else, which posts an aisle error.
            printLog("生成出货包：machineNumber：" + machineNumber + "" + row + "  column：" + column + " type：" + deliverType + "   " + Arrays.toString(values));
            BasePacket packet = null;
            // Port of the known board. The delivery sequence is kept per port, and because it is
            // cast to a byte in the packet only its low 8 bits travel; for example, 300 becomes
            // 44.
            final byte port = getMachinePortByNumber(machineNumber);
            byte[] protocolSend;
            int sequenceNumber = LCSeqGenerate.getInstance().getSeqDeliver(port + "");


            // Track aisles use their own command code with only row and column after the sequence
            // byte.
            if (deliverType == VendingMachineKey.AISLE_TYPE_TRACK) {
                protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_TRACK_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column
                );
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
            } else if (deliverType != VendingMachineKey.AISLE_TYPE_GRID && deliverType != VendingMachineKey.AISLE_TYPE_SPRING) {
                // Grid and spring have already gone to the plain delivery command in the final
                // else. Every other listed type is handled inside this branch or leaves packet
                // null.
                if (deliverType == VendingMachineKey.AISLE_TYPE_MICRO_STEP_MOTOR) {
                    // Micro-step motor deliveries add the door-control value from values[3] as a
                    // fourth data byte after row and column.
                    int isOpenLCDoor = values[3];     // 门控参数

                    protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column,
                            (byte) isOpenLCDoor
                    );
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
                } else if (Arrays.binarySearch(VendingMachineKey.HAS_DATA_PACKET_OLD, deliverType) > -1) {
                    // Types found in HAS_DATA_PACKET_OLD carry a timestamp; binarySearch needs
                    // that array sorted too. A listed type that is neither micro-step nor in this
                    // array leaves packet null and ends in the aisle-error result below.
                    byte[] dataArrays = new byte[]{};
                    // 获取出货的时间
                    byte year = (byte) DateUtils.getDoubleDigitOfYear();
                    // Current local time as six one-byte fields, each read from DateUtils and
                    // narrowed with a cast.
                    byte month = (byte) DateUtils.getMonth();
                    byte day = (byte) DateUtils.getDay();

                    byte hour = (byte) DateUtils.getHour();
                    byte minute = (byte) DateUtils.getMinute();
                    byte second = (byte) DateUtils.getSecond();
                    // 转换原有的多层，冷饮，茶饮，药品等类型
                    byte aisleType = VendingMachineUtils.getAisleTypeOfLift(deliverType);
                    // Older lift types: row and column come before the type byte, then the fixed
                    // bytes -1 and 0, then the time. Unlike the XY form, the sequence is not
                    // repeated at the end.
                    if ((Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_LEFT_ARRAYS, deliverType)) > -1) {
                        dataArrays = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column, aisleType
                                , (byte) -1, (byte) 0
                                , year, month, day, hour, minute
                                , second);
                        packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(dataArrays, coreDataStartPosition, port));
                    } else if (VendingMachineKey.AISLE_TYPE_INSTANT_DRINK == deliverType) {
                        // Instant drinks: the type byte comes before row and column. It is
                        // followed by the lift and heat speeds from values[3] and values[4], the
                        // time, and the sequence byte repeated last.
                        int lift_speed = values[3];
                        int heat_speed = values[4];

                        dataArrays = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY,
                                (byte) sequenceNumber,
                                aisleType,
                                (byte) row, (byte) column,
                                (byte) lift_speed, (byte) heat_speed,
                                year, month, day, hour, minute
                                , second, (byte) sequenceNumber);
                        packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(dataArrays, coreDataStartPosition, port));

                    } else {
                        // Remaining timestamped types use the XY command. Fresh-eating boards put
                        // values[3] as an LED byte followed by 0, and other boards put -1, -1 in
                        // those two slots. The board type is read from the entry the earlier
                        // containsKey check found.
                        if (this.machineNewMap.get(machineNumber).getMachineType() == VendingMachineKey.MACHINE_TYPE_FRESH_EATING) {
                            int lift_led = values[3];

                            dataArrays = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY,
                                    (byte) sequenceNumber,
                                    aisleType, (byte) row, (byte) column, (byte) lift_led, (byte) 0,
                                    year, month, day, hour, minute
                                    , second, (byte) sequenceNumber);
                        } else {
                            dataArrays = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY,
                                    (byte) sequenceNumber,
                                    aisleType, (byte) row, (byte) column, (byte) -1, (byte) -1,
                                    year, month, day, hour, minute
                                    , second, (byte) sequenceNumber);
                        }

                        // Both XY variants share this wrapping step, which adds the board's port.
                        packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(dataArrays, coreDataStartPosition, port));
                    }
                }
            } else {
                // Grid and spring: plain delivery command with row and column only.
                protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column
                );
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
            }

            // packet is null only for a type that matched no branch above.
            if (packet != null) {
                // The seq label is derived from the finished packet bytes through
                // getPacketIdentity, the same parser chain used when replies and timeouts are
                // labelled.
                seq = getPacketIdentity(packet.data);
                // 添加到队列
                this.sendQueueMsg(packet);

                // The packet is queued first and its type is recorded after. ResultTask removes
                // the entry when a result carrying command values for this seq is delivered.
                deliverPacketAisleTypeMap.put(seq, deliverType);
                // 添加日志过程
                if (deliverEventListener != null)
                    deliverEventListener.deliverEvent("VendingMachine Deliver info add queue");
            } else {
                int randomNumber = VendingMachineUtils.getRAM();
                // 出货类型没有被处理
                seq = randomNumber + "";
                // The type passed the listed-types check but no packet form exists for it here, so
                // the aisle-error code is reported.
                mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                        GBCode.DELIVER_EMBODY_AISLE_ERROR, row, column)));
                printLog("出货类型没有被处理");

                // 添加日志过程
                if (deliverEventListener != null)
                    deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not dispose");

            }
        } else {
            // Type not in MACHINE_AISLE_TYPE_ARRAYS: no sequence number is taken and nothing is
            // sent.
            int randomNumber = VendingMachineUtils.getRAM();
            // 出货类型不存在
            seq = randomNumber + "";
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    GBCode.DELIVER_EMBODY_AISLE_ERROR, row, column)));
            printLog("出货类型不存在");
            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not found");

        }
        // The same label is used whether the delivery was queued or failed, so the caller can
        // always wait for one result under it.
        return seq;
    }


    /**
     * 并行出货，不经过发送队列
     *
     */
    public String sendParallelDeliveryPacketMsg(String machineNumber, int row, int column, int deliverType) {
        // Parallel delivery skips the send queue through sendParallelPacket and accepts only
        // spring, grid, track and the three department-store types. Unlike sendDeliveryPacketMsg,
        // its early failure paths also record the random seq with its type.
        printLog("并行出货信息：machineNumber：" + machineNumber + "    row = " + row + "  column = " + " " + column + "   type " + deliverType);

        String seq;

        // 内部对象没有初始化
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            int randomNumber = VendingMachineUtils.getRAM();
            seq = randomNumber + "";
            // Recording the type even on failure keeps getDeliverPacketType usable for this random
            // seq until ResultTask removes it.
            deliverPacketAisleTypeMap.put(seq, deliverType);
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    3002, row, column)));
            printLog("内部对象未初始化");

            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            return seq;
        }

        // 当前设备不存在
        if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            printLog("出货设备不存在");
            int randomNumber = VendingMachineUtils.getRAM();

            seq = randomNumber + "";
            deliverPacketAisleTypeMap.put(seq, deliverType);
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    GBCode.DELIVER_EMBODY_MACHINE_ABSENT, row, column)));

            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");
            return seq;
        }

        // 仅支持部分出货类型
        if ((VendingMachineKey.AISLE_TYPE_SPRING == deliverType || VendingMachineKey.AISLE_TYPE_GRID == deliverType
                || VendingMachineKey.AISLE_TYPE_TRACK == deliverType || VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING == deliverType || VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_TRACK == deliverType
                || VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK == deliverType)) {
            // Only the six types admitted by the outer check reach the packet-building code below.
            printLog("生成出货包：machineNumber：" + machineNumber + "" + row + "  column：" + column + " type：" + deliverType + "   ");
            final byte port = getMachinePortByNumber(machineNumber);
            byte[] protocolSend;
            // Uses the same per-port delivery sequence as queued deliveries, so parallel and
            // queued packets to one board draw from one counter.
            int sequenceNumber = LCSeqGenerate.getInstance().getSeqDeliver(port + "");
            BasePacket packet = null;

            // Track aisles: same packet form as in the queued method.
            if (deliverType == VendingMachineKey.AISLE_TYPE_TRACK) {
                protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_TRACK_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column
                );
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));

            } else if (deliverType != VendingMachineKey.AISLE_TYPE_GRID && deliverType != VendingMachineKey.AISLE_TYPE_SPRING) {
                // Department-store types use the timestamped XY command with -1, -1 in the two
                // option slots and the sequence repeated last. Given the outer filter, no other
                // type reaches this inner branch.
                if (VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING == deliverType || VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_TRACK == deliverType || VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK == deliverType) {
                    byte[] dataArrays = new byte[]{};
                    // 获取出货的时间
                    byte year = (byte) DateUtils.getDoubleDigitOfYear();
                    byte month = (byte) DateUtils.getMonth();
                    byte day = (byte) DateUtils.getDay();

                    byte hour = (byte) DateUtils.getHour();
                    byte minute = (byte) DateUtils.getMinute();
                    byte second = (byte) DateUtils.getSecond();
                    // 转换原有的多层，冷饮，茶饮，药品等类型
                    byte aisleType = VendingMachineUtils.getAisleTypeOfLift(deliverType);

                    dataArrays = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY, (byte) sequenceNumber, aisleType, (byte) row, (byte) column, (byte) -1, (byte) -1
                            , year, month, day, hour, minute
                            , second, (byte) sequenceNumber);

                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(dataArrays, coreDataStartPosition, port));
                }
            } else {
                // Grid and spring: plain delivery command.
                protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column
                );
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
            }

            if (packet != null) {
                seq = getPacketIdentity(packet.data);

                // Here the type is recorded before the packet is sent, so it is already present
                // when a reply for this seq is parsed.
                deliverPacketAisleTypeMap.put(seq, deliverType);

                // Sent outside the queue, so it can run while a queued delivery is still pending.
                sendParallelPacket(packet);
                // 添加日志过程
                if (deliverEventListener != null)
                    deliverEventListener.deliverEvent("VendingMachine Deliver info add queue");
            } else {
                int randomNumber = VendingMachineUtils.getRAM();
                // 出货类型没有被处理
                seq = randomNumber + "";
                mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                        GBCode.DELIVER_EMBODY_AISLE_ERROR, row, column)));
                printLog("出货类型没有被处理");

                // 添加日志过程
                if (deliverEventListener != null)
                    deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not dispose");

            }

            // 其他的出货类型
        } else {
            // Types outside the six accepted ones fail with the aisle-error code and no sequence
            // number is used.
            int randomNumber = VendingMachineUtils.getRAM();
            // 出货类型不存在
            seq = randomNumber + "";
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    GBCode.DELIVER_EMBODY_AISLE_ERROR, row, column)));
            printLog("出货类型不存在");
            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not found");

        }
        return seq;
    }


    /**
     *
     * 并行微超机器出货
     *
     * @param machineNumber
     * @param optType
     * @param deliverType
     * @param row
     * @param column
     * @param hotTime
     * @param values        values[0]：类型为7时的门控参数，缺省为0x0F
     * @return
     */
    public String sendParallelDeliveryStepPacketMsg(String machineNumber, int optType,int deliverType, int row, int column, int hotTime,int... values) {
        // Parallel step delivery sends one OP_COMMAND_DELIVERY_STEP_EXTRA packet outside the
        // queue. It carries a sub-command byte, the lift type byte, optType, row, column, hotTime,
        // a door byte, the time and the sequence byte again. Failures are posted under
        // OP_DELIVER_STEP with optType passed to the Result. No delivery-type check is made: any
        // deliverType is converted by getAisleTypeOfLift and sent.
        printLog("并行" + " 微超出货信息：" +
                "machineNumber：" + machineNumber +
                "  optType" + optType +
                "    row = " + row +
                "  column = " + " " + column +
                "   type " + deliverType +
                "   hottime " + hotTime);
        String seq;

        // 内部对象没有初始化
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");
            int randomNumber = VendingMachineUtils.getRAM();
            seq = randomNumber + "";
            deliverPacketAisleTypeMap.put(seq, deliverType);
            // Failures here use OP_DELIVER_STEP, so ResultTask sends them through its step branch
            // rather than the general delivery branch.
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER_STEP, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    3002, row, column, optType)));
            printLog("内部对象未初始化");

            // 添加日志过程
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            }

            return seq;
        }

        // 当前设备不存在
        if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            printLog("出货设备不存在");
            int randomNumber = VendingMachineUtils.getRAM();

            seq = randomNumber + "";
            deliverPacketAisleTypeMap.put(seq, deliverType);
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER_STEP, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    GBCode.DELIVER_EMBODY_MACHINE_ABSENT, row, column, optType)));

            // 添加日志过程
            if (deliverEventListener != null) {
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");
            }
            return seq;
        }

        // From here on a packet is always built and sent; this method has no aisle-error path.
        BasePacket packet = null;
        final byte port = getMachinePortByNumber(machineNumber);
        int sequenceNumber = LCSeqGenerate.getInstance().getSeqDeliver(port + "");

        // 转换原有的多层，冷饮，茶饮，药品等类型
        byte aisleType = VendingMachineUtils.getAisleTypeOfLift(deliverType);

        // Current time as six narrowed bytes, as in the other timestamped deliveries.
        byte year = (byte) DateUtils.getDoubleDigitOfYear();
        byte month = (byte) DateUtils.getMonth();
        byte day = (byte) DateUtils.getDay();

        byte hour = (byte) DateUtils.getHour();
        byte minute = (byte) DateUtils.getMinute();
        byte second = (byte) DateUtils.getSecond();

        // 仅类型7时使用门控参数，其他类型为-1
        int liftDoor = -1 ;

        // The door byte is taken from values[0] only when the lift type byte is 7, and defaults to
        // 0x0F when no extra value is given. In every other case -1 is sent, which travels as
        // 0xFF.
        if(aisleType == 7){
            if(values != null && values.length != 0){
                liftDoor = values[0];
            }else{
                liftDoor = 0x0F;
            }
        }

        // The fixed sub-command byte OP_COMMAND_DELIVERY_STEP_DELIVER follows the sequence, and
        // all int arguments are narrowed to their low 8 bits.
        byte[] dataArrays = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA,
                (byte) sequenceNumber,
                VendingMachineKey.OP_COMMAND_DELIVERY_STEP_DELIVER,
                aisleType, (byte) optType, (byte) row, (byte) column, (byte) hotTime,
                (byte) liftDoor,
                year, month, day, hour, minute
                , second, (byte) sequenceNumber);

        packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(dataArrays, coreDataStartPosition, port));

        // The packet is sent before its seq is computed and recorded, so the type entry appears
        // after the send has started.
        sendParallelPacket(packet);

        seq = getPacketIdentity(packet.data);
        deliverPacketAisleTypeMap.put(seq, deliverType);

        return seq;
    }

    /**
     * 测试出货
     *
     * @param machineNumber
     * @param deliveryTest  是否为测试出货
     * @param values        0:货道行号，1：货道号，2：出货类型，（公共参数）  3、4：部分出货类型的附加参数
     */
    public String sendDeliveryTestPacketMsg(String machineNumber,boolean deliveryTest, int... values) {
        // Same branch structure as sendDeliveryPacketMsg, but the older lift form and the default
        // XY form carry a test flag where the normal method sends -1. Every branch queues its own
        // packet, and the failure paths record the random seq with its type.
        String seq;

        // As in the normal method, values needs at least three entries, and some types read
        // values[3] or values[4].
        int row = values[0];
        int column = values[1];
        int deliverType = values[2];

        // 内部对象没有初始化
        if (serialPortHolder == null || sendMsgThread == null) {
            printLog("GBSerialPort未初始化或已经释放");

            int randomNumber = VendingMachineUtils.getRAM();

            seq = randomNumber + "";
            deliverPacketAisleTypeMap.put(seq, deliverType);
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    3002, row, column)));
            printLog("内部对象未初始化");

            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine uninitialized ，serialPortHolder == " + serialPortHolder + "  sendMsgThread ==  " + sendMsgThread);
            return seq;
        }

        // 当前设备不存在
        if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            // Unlike the other delivery methods, this branch does not return. The else-if chain
            // skips the remaining branches, and the random seq reaches the final return.
            printLog("出货设备不存在");
            int randomNumber = VendingMachineUtils.getRAM();
            seq = randomNumber + "";
            deliverPacketAisleTypeMap.put(seq, deliverType);
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    GBCode.DELIVER_EMBODY_MACHINE_ABSENT, row, column)));

            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，not found device");

        }

        // 设备存在，且货道类型存在
        else if ((Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_ARRAYS, deliverType)) > -1) {
            printLog("生成出货包：machineNumber：" + machineNumber + "" + row + "  column：" + column + " type：" + deliverType + "   " + Arrays.toString(values));
            final byte port = getMachinePortByNumber(machineNumber);
            byte[] protocolSend;
            int sequenceNumber = LCSeqGenerate.getInstance().getSeqDeliver(port + "");
            BasePacket packet = null;

            if (deliverType == VendingMachineKey.AISLE_TYPE_TRACK) {
                // Track aisles queue the plain track command right away; the shared code after the
                // branches only computes the label.
                protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_TRACK_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column
                );
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
                sendQueueMsg(packet);
            } else if (deliverType != VendingMachineKey.AISLE_TYPE_GRID && deliverType != VendingMachineKey.AISLE_TYPE_SPRING) {
                if (deliverType == VendingMachineKey.AISLE_TYPE_MICRO_STEP_MOTOR) {
                    // Door-control byte for micro-step motors, as in the normal delivery.
                    int isOpenLCDoor = values[3];     //门控

                    protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column,
                            (byte) isOpenLCDoor
                    );
                    packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
                    sendQueueMsg(packet);
                } else if (Arrays.binarySearch(VendingMachineKey.HAS_DATA_PACKET_OLD, deliverType) > -1) {
                    // 获取出货的时间
                    byte year = (byte) DateUtils.getDoubleDigitOfYear();
                    byte month = (byte) DateUtils.getMonth();
                    byte day = (byte) DateUtils.getDay();

                    byte hour = (byte) DateUtils.getHour();
                    byte minute = (byte) DateUtils.getMinute();
                    byte second = (byte) DateUtils.getSecond();

                    // 转换原有的多层，冷饮，茶饮，药品等类型
                    byte aisleType = VendingMachineUtils.getAisleTypeOfLift(deliverType);

                    // 测试标志：测试出货为1，否则为-1
                    int testFlag = -1;
                    // The test flag is 1 for a test delivery and -1 otherwise; it occupies the
                    // slot the normal method fills with a fixed -1.
                    if (deliveryTest) {
                        testFlag = 1;
                    }

                    if ((Arrays.binarySearch(VendingMachineKey.MACHINE_AISLE_TYPE_LEFT_ARRAYS, deliverType)) > -1) {
                        // Older lift form with the test flag in place of the -1 that follows the
                        // type byte.
                        protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column, aisleType, (byte) testFlag
                                , (byte) 0, year, month, day, hour, minute
                                , second);
                        packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));

                    }else if(VendingMachineKey.AISLE_TYPE_INSTANT_DRINK == deliverType){
                        // Instant-drink packets carry no test flag; speeds come from values[3] and
                        // values[4] exactly as in the normal method.
                        int lift_speed = values[3];
                        int heat_speed = values[4];

                        protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY,
                                (byte) sequenceNumber,
                                aisleType,
                                (byte) row, (byte) column,
                                (byte) lift_speed, (byte) heat_speed,
                                year, month, day, hour, minute
                                , second, (byte) sequenceNumber);
                        packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));

                    } else {
                        // Fresh-eating boards send the LED byte and 0 without a test flag; other
                        // boards put the test flag in the first option slot.
                        if (machineNewMap.get(machineNumber).getMachineType() == VendingMachineKey.MACHINE_TYPE_FRESH_EATING) {
                            int lift_led = values[3];

                            protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY,
                                    (byte) sequenceNumber,
                                    aisleType, (byte) row, (byte) column, (byte) lift_led, (byte) 0,
                                    year, month, day, hour, minute
                                    , second, (byte) sequenceNumber);
                        } else {
                            protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY,
                                    (byte) sequenceNumber,
                                    aisleType, (byte) row, (byte) column, (byte) testFlag, (byte) -1,
                                    year, month, day, hour, minute
                                    , second, (byte) sequenceNumber);
                        }

                        packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
                    }

                    // Queued once for every timestamped type; each inner branch above assigns
                    // packet before this point.
                    sendQueueMsg(packet);
                }
            } else {
                protocolSend = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY, (byte) sequenceNumber, (byte) row, (byte) column
                );
                packet = new LCMotorPacket(VendingMachineUtils.wrapPacket(protocolSend, coreDataStartPosition, port));
                sendQueueMsg(packet);
            }

            // When a listed type has no packet form here, packet stays null, a random seq is
            // returned and recorded, and no failure result is posted for it.
            if (packet != null) {
                seq = getPacketIdentity(packet.data);
            } else {
                int randomNumber = VendingMachineUtils.getRAM();
                seq = randomNumber + "";
            }
            // Recorded after the packet is queued, as in sendDeliveryPacketMsg.
            deliverPacketAisleTypeMap.put(seq, deliverType);

            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine Deliver info add queue");
        } else {
            int randomNumber = VendingMachineUtils.getRAM();
            // 出货类型不存在
            seq = randomNumber + "";
            deliverPacketAisleTypeMap.put(seq, deliverType);
            mainHandler.post(new VendingMachineMananger.ResultTask(this, VendingMachineKey.OP_DELIVER, new Result(machineNumber, VendingMachineKey.STATE_FAIL, seq, deliverType,
                    GBCode.DELIVER_EMBODY_AISLE_ERROR, row, column)));
            printLog("出货类型不存在");
            // 添加日志过程
            if (deliverEventListener != null)
                deliverEventListener.deliverEvent("VendingMachine Deliver fail ，Deliver Type not found");

        }
        return seq;
    }

    /**
     * 清除设备的序号
     *
     * @param machineNumber
     */
    public void sendClearSeqMsg(String machineNumber) {
        // Takes a sequence from the normal counter, not the per-port delivery counter.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The clear-seq command carries no data bytes after the sequence.
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_CLEAR_SEQ, (byte) seq, null);

        // An unknown machine number is addressed to MACHINE_ROUTE_MIDDLE through
        // getMachinePortByNumber.
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        // Sent with sendPromplyMsg, unlike most commands here, which use
        // sendPromplyMsgAndRecordTimeout.
        sendPromplyMsg(packet);
    }

    /**
     * 清除所有的序号
     */
    public void sendClearAllSeqMsg() {
        // 遍历所有
        Set<String> machineNumbers = machineNewMap.keySet();
        int seq;
        // The keySet view of a ConcurrentHashMap tolerates changes during iteration. Each board
        // gets its own fresh normal sequence number.
        for (String machineNumber : machineNumbers) {
            seq = LCSeqGenerate.getInstance().getSeqNormal();
            final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_CLEAR_SEQ, (byte) seq, null);

            BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
            sendPromplyMsg(packet);
        }
    }

    /**
     * 判断机器是否存在
     *
     * @param machineNumber
     * @return
     */
    public boolean isExistMachineNumber(String machineNumber) {
        // Returns false for an empty or null number before containsKey is asked, because
        // ConcurrentHashMap.containsKey throws NullPointerException for a null key.
        if (TextUtils.isEmpty(machineNumber))
            return false;
        else
            return machineNewMap.containsKey(machineNumber);
    }

    /**
     * 设置指示灯亮度
     *
     * @param machineNumber 机器编号
     * @param value         亮度值
     * @return
     */
    public String sendLightBrightness(String machineNumber, byte value) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        // The data is a fixed 0x01 byte followed by the brightness value.
        byte[] dataArrays = new byte[]{0x01, value};
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LIGHT_BRIGHTNESS, (byte) seq, dataArrays);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        // The returned label is what a later brightness result will carry.
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 查询升降机传感器
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendQueryLiftSensor(String machineNumber, byte value) {
        // All the lift-unit wrappers below differ only in the sub-command byte they pass to
        // sendLiftUnitsCommand.
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_SENSOR, value);
    }

    /**
     * 升降机取物门控制
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftPickUpDoorControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_PICKUP_DOOR, value);
    }

    /**
     * 升降机保温门控制
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftInsulationDoorControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_INSULATION_DOOR, value);
    }

    /**
     * 升降机平台定位控制
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftPlatformLocationControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_LOCATION, value);
    }

    /**
     * 升降机平台快速复位
     *
     * @param machineNumber
     * @return
     */
    public String sendLiftPlatformFastRestore(String machineNumber) {
        // Sends a fixed value of 0 along with the fast-restore sub-command.
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_LIFT_PLATFORM_FAST_RESTORE, (byte) 0);
    }

    /**
     * 输送带（传送带）控制
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftConveyorBeltControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_CONVEYOR_BELT, value);
    }

    /**
     * 底部微波炉推杆
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftBottomMicrowavePutterControl(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_PUTTER, value);
    }

    /**
     * 底部微波炉侧拉门
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftBottomMicrowaveSideDoor(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_SIDE_DOOR, value);
    }

    /**
     * 底部微波炉移动
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftBottomMicrowaveMove(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_MOVE, value);
    }

    /**
     * 顶部微波炉推杆
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftTopMicrowavePutter(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_PUTTER, value);
    }

    /**
     * 顶部微波炉侧拉门
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftTopMicrowaveSideDoor(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_SIDE_DOOR, value);
    }

    /**
     * 顶部微波炉移动
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftTopMicrowaveMove(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_MOVE, value);
    }

    /**
     * 抓手电机
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftCarPutter(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_CAR_PUTTER, value);
    }

    /**
     * 顶部微波炉加热
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftTopMicrowaveHeating(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_TOP_MICROWAVE_HEATING, value);
    }

    /**
     * 底部微波炉加热
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendLiftBottomMicrowaveHeating(String machineNumber, byte value) {
        return sendLiftUnitsCommand(machineNumber, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA_BOTTOM_MICROWAVE_HEATING, value);
    }

    /**
     * 升降机部件操作
     *
     * @param machineNumber
     * @param opByte
     * @param value
     * @return
     */
    public String sendLiftUnitsOperation(String machineNumber, byte opByte, byte value) {
        // Lets callers pass any sub-command byte, including ones without a named wrapper.
        return sendLiftUnitsCommand(machineNumber, opByte, value);
    }

    /**
     * 升降机命令
     *
     * @param machineNumber
     * @param opByte
     * @param value
     * @return
     */
    public String sendLiftUnitsCommand(String machineNumber, byte opByte, byte value) {
        // Every lift-unit wrapper and S2 helper ends here. The data is the sub-command byte, the
        // value and a trailing -1 (0xFF) under OP_COMMAND_LIFT_UNITS_EXTRA, whose registered
        // timeout is 20 s.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA, (byte) seq, opByte, value, (byte) -1);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        // Sent immediately, with a timeout recorded under the returned label.
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 设置电梯移动到某一个层[升降机]
     *
     * @param machineNumber
     * @param opByte
     * @param value
     * @param values        为空时默认为{0x01, 0x01}
     * @return
     */
    public String sendLiftMoveLocatoinCommand(String machineNumber, byte opByte, byte value, byte[] values) {
        // The data is opByte, then value, then the extra bytes. A null array becomes {0x01, 0x01},
        // which gives four data bytes; a three-byte array gives five.
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        if (values == null)
            values = new byte[]{0x01, 0x01};
        byte[] dataArrays = new byte[2 + values.length];
        dataArrays[0] = opByte;
        dataArrays[1] = value;
        // Copies the extra bytes after the two fixed ones; an empty array leaves only opByte and
        // value.
        System.arraycopy(values, 0, dataArrays, 2, values.length);

        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA, (byte) seq, dataArrays);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 开门
     *
     * @param machineNumber
     * @return
     */
    public String sendOpenTheDoor(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        // No data follows the sequence byte.
        final byte[] PROTOCOL_OPEN_THE_DOOR = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_OPEN_DOOR, (byte) seq);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_OPEN_THE_DOOR, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        // Queued with sendQueueMsg rather than sent at once; the open-door timeout registered in
        // the constructor is 12 s.
        return sendQueueMsg(packet);
    }

    /**
     * 设置全部层高
     *
     * @param machineNumber
     * @param storeys       电梯的层高
     * @return
     */
    public String setAllStoreyOfLiftMachine(String machineNumber, int[] storeys) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // LiftUtils packs the storey heights into the data bytes of the set-all command.
        byte[] dataArrays = LiftUtils.conversionStorey(storeys);
        final byte[] PROTOCOL_OPEN_THE_DOOR = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_SET_ALL_STOREY, (byte) seq, dataArrays);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_OPEN_THE_DOOR, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 重置全部层高
     *
     * @param machineNumber
     * @return
     */
    public String resetStoreyOfLiftMachine(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // Reset and query of all storeys carry no data, only the command code and the sequence.
        final byte[] PROTOCOL_OPEN_THE_DOOR = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_RESET_STOREY, (byte) seq, null);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_OPEN_THE_DOOR, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 查询全部层高
     *
     * @param machineNumber
     * @return
     */
    public String queryAllStoreyOfLiftMachine(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        final byte[] PROTOCOL_OPEN_THE_DOOR = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY, (byte) seq, null);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_OPEN_THE_DOOR, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }


    /**
     * 设置单层高度
     *
     * @param machineNumber
     * @param storey
     * @param height
     * @return
     */
    public String setSingleStoreyOfLiftMachine(String machineNumber, int storey, int height) {
        // 第一字节为单层层号,第二字节为层高的第一个字节，第三字节为层高的第二个字节
        byte[] dataArrays = new byte[3];
        // The storey number goes in the first byte, and the first two bytes from splitIntBits hold
        // the height, giving three data bytes. The storey is cast, so only its low 8 bits are
        // sent.
        byte[] storeyBytes = ByteUtils.splitIntBits(height);

        dataArrays[0] = (byte) storey;
        dataArrays[1] = storeyBytes[0];
        dataArrays[2] = storeyBytes[1];

        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        final byte[] PROTOCOL_OPEN_THE_DOOR = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY, (byte) seq, dataArrays);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_OPEN_THE_DOOR, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        // Registered timeout for this command is 30 s, longer than the set-all form.
        return sendPromplyMsgAndRecordTimeout(packet);
    }


    /**
     * 设置升降机自动复位
     *
     * @param machineNumber
     * @param flag
     * @return
     */
    public String sendAutoQueryAllStoreyOfLiftMachine(String machineNumber, byte flag) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // A single flag byte follows the sequence.
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY, (byte) seq, flag);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 启动XY轴机器的自动复位
     *
     * @param machineNumber
     * @param flag
     * @return
     */
    public String sendAutoQueryAllStoreyOfLiftXYMachine(String machineNumber, byte flag) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // XY auto reset sends flag, 0, -1 after the sequence. sendGetAllStoreyOfLiftXYMachine uses
        // the same command with 1 as the middle byte, so both share the 80 s timeout.
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY, (byte) seq,
                flag,
                (byte) 0,
                (byte) -1
        );

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }


    /**
     * 启动全纵向的自动复位
     *
     * @param machineNumber
     * @param flag
     * @return
     */
    public String sendAutoQueryColumnNumberOfLiftXYMachine(String machineNumber, byte flag) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        // The column reset has its own command code and moves the flag to the last slot: -1, 0,
        // flag.
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN, (byte) seq,
                (byte) -1,
                (byte) 0,
                flag
        );

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }


    /**
     * 获取所有的层高
     *
     * @param machineNumber
     * @param flag
     * @return
     */
    public String sendGetAllStoreyOfLiftXYMachine(String machineNumber, byte flag) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // Same command and layout as the XY auto reset, except the middle byte is 1 instead of 0.
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY, (byte) seq,
                flag,
                (byte) 1,
                (byte) -1
        );

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 设置层高和坐标
     * 第一字节：机型
     * 第二字节：0x01--设置
     * 第三字节：层号
     * 其后依次为层高与坐标数据
     *
     * @param machineNumber
     * @param storey
     * @param height
     * @param coordinate
     * @return
     */
    public String setStoreyAndCoordOfLiftXYMachine(String machineNumber, int storey, byte[] height, byte[] coordinate) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The machine type is read with a plain get, so the number must belong to a known board.
        // An unknown number makes getMachineType throw NullPointerException, and a null number
        // throws from the map itself.
        int machineType = machineNewMap.get(machineNumber).getMachineType();
        // Layout: type, set marker 0x01, storey, then the height bytes and the coordinate bytes
        // back to back. For a 3-byte height and two 3-byte coordinates, the data is 3 + 3 + 6 = 12
        // bytes.
        byte[] dataArrays = new byte[3 + height.length + coordinate.length];
        int machineSetType = 0x01;
        dataArrays[0] = (byte) machineType;
        dataArrays[1] = (byte) machineSetType;
        dataArrays[2] = (byte) storey;
        System.arraycopy(height, 0, dataArrays, 3, height.length);
        // Coordinates start right after the height bytes, so the receiving side must know the
        // height length to find them.
        System.arraycopy(coordinate, 0, dataArrays, 3 + height.length, coordinate.length);
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD, (byte) seq, dataArrays);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }


    /**
     * 设置层高和坐标，每个值转换为3个字节
     *
     * @param machineNumber
     * @param storey
     * @param height
     * @param coordinates
     * @return
     */
    public String setStoreyAndCoordOfLiftXYMachine(String machineNumber, int storey, int height, int[] coordinates) {

        // Each value is packed into the first three bytes returned by intToByteOfstoreyHeight, so
        // n coordinates give 3n bytes. The byte-array overload then builds the packet.
        byte[] storeyBytes = VendingMachineUtils.intToByteOfstoreyHeight(height);
        byte[] coordOfHeightBytes = new byte[coordinates.length * 3];
        int index = 0;
        byte[] coordinateBytes;
        // index advances by three per coordinate; coordinate i fills bytes 3i to 3i + 2.
        for (int i = 0; i < coordinates.length; i++) {
            coordinateBytes = VendingMachineUtils.intToByteOfstoreyHeight(coordinates[i]);
            coordOfHeightBytes[index++] = coordinateBytes[0];
            coordOfHeightBytes[index++] = coordinateBytes[1];
            coordOfHeightBytes[index++] = coordinateBytes[2];
        }
        return setStoreyAndCoordOfLiftXYMachine(machineNumber, storey, storeyBytes, coordOfHeightBytes);
    }


    /**
     * 查询单层层高和坐标
     *
     * @param machineNumber
     * @param storey        层号
     * @return
     */
    public String queryStoreyAndCoordOfLiftXYMachine(String machineNumber, int storey) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        // Same known-board requirement as the set command. The query uses marker 0x02 instead of
        // 0x01 and sends no height or coordinates.
        int machineType = machineNewMap.get(machineNumber).getMachineType();

        byte[] dataArrays = new byte[3];
        int machineSetType = 0x02;
        dataArrays[0] = (byte) machineType;
        dataArrays[1] = (byte) machineSetType;
        dataArrays[2] = (byte) storey;

        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY_AND_COORD, (byte) seq, dataArrays);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 查询全部的层
     *
     * @param machineNumber
     * @return
     */
    public String queryAllStoreyOfLiftXYMachine(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // No data bytes follow the sequence.
        final byte[] PROTOCOL_OPEN_THE_DOOR = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY, (byte) seq, null);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_OPEN_THE_DOOR, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 发送查询复位状态包
     *
     * @param machineNumber
     * @return
     */
    public String sendQueryLiftResetState(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The query sub-command is followed by a -1 filler byte.
        byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_EXTRA, (byte) seq,
                VendingMachineKey.OP_COMMAND_EXTRA_QUERY_LIFT_STATE,
                (byte) -1
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        // Queued rather than sent at once, unlike the lift reset and warehouse-status commands
        // that share OP_COMMAND_EXTRA.
        return sendQueueMsg(packet);
    }

    /**
     * 升降机回零
     *
     * @param machineNumber
     * @return
     */
    public String sendLiftReset(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // Same OP_COMMAND_EXTRA packet form as the state query, with the reset sub-command, sent
        // at once with a 30 s timeout recorded.
        final byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_EXTRA, (byte) seq,
                VendingMachineKey.OP_COMMAND_EXTRA_RESET_LIFT,
                (byte) -1
        );

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 查询取货仓的状态
     *
     * @param machineNumber
     * @return
     */
    public String sendQueryStatusOfTakeTheWareHourse(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // Same form again, with the warehouse-status sub-command.
        byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_EXTRA, (byte) seq,
                VendingMachineKey.OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_WAREHOUSE,
                (byte) -1
        );

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 温控指令
     *
     * @param machineNumber
     * @return
     */
    public String sendTemperatureControlQueryInfo(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The query-parameters sub-command is followed by eight -1 filler bytes.
        byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL, (byte) seq,
                VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS,
                (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 发送设置温度和其他参数值， byte... values[0]为第一参数，所有参数必须填
     *
     * @param machineNumber
     * @param values
     * @return
     */
    public String sendTemperatureControlSetInfo(String machineNumber, byte... values) {
        // The first parameter is converted before sending. A byte whose byteToPositive value is
        // 254 is sent as -2, the bit pattern 0xFE. A non-negative byte is sent as it is. A
        // negative byte v becomes 128 - v narrowed to a byte: -10 gives 138, sent as 0x8A, a set
        // top bit over the magnitude 10.
        int firstVal = ByteUtils.byteToPositive(values[0]);
        byte firstData;
        if (firstVal == 254) {
            firstData = -2;
        } else {
            if (values[0] >= 0) {
                firstData = values[0];
            } else {
                firstData = (byte) (128 - values[0]);
            }
        }

        // Exactly eight values are read. Fewer throw ArrayIndexOutOfBoundsException, and extra
        // ones are ignored.
        byte d1 = values[1];
        byte d2 = values[2];
        byte d3 = values[3];
        byte d4 = values[4];
        byte d5 = values[5];
        byte d6 = values[6];
        byte d7 = values[7];
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The set sub-command is followed by the converted first value and the seven others
        // unchanged.
        byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL, (byte) seq,
                VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS,
                firstData, d1
                , d2, d3, d4
                , d5, d6, d7
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }


    /**
     * 发送查询温控状态
     *
     * @param machineNumber
     * @return
     */
    public String sendTemperatureControlQueryState(String machineNumber) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The query-state sub-command is followed by ten -1 filler bytes.
        byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL, (byte) seq,
                VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE,
                (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 模拟温控面板进行遥控
     *
     * @param machineNumber
     * @param flag
     * @return
     */
    public String sendTemperatureRemoteControl(String machineNumber, int flag) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The flag is narrowed to a byte and followed by one -1 filler byte.
        byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL, (byte) seq,
                VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_ON_OFF,
                (byte) flag, (byte) -1
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 微步电机补货开始
     *
     * @param machineNumber
     * @param values        {0:x轴,1:y轴,2:z轴}
     * @return
     */
    public String sendMicroStepMotorReplenishStart(String machineNumber, byte... values) {
        // Exactly three axis bytes are required. Any other count throws before a sequence number
        // is used.
        if (values.length != 3)
            throw new IllegalArgumentException("The parameter length should be 3");
        int seq = LCSeqGenerate.getInstance().getSeqNormal();
        // The x, y and z bytes are followed by a fixed 1.
        byte[] PROTOCOL_CONTROL_START = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_START, (byte) seq,
                values[0],
                values[1], values[2], (byte) 1
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_START, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        // Sent at once, then put into sentPacketMap under the returned label, so
        // getPacketBySeqLabel and the sentPacketMap checks can find it. The String overload of the
        // end command parses this label.
        String  seqLabel = sendPromplyMsg(packet);
        sentPacketMap.put(seqLabel, packet);
        return seqLabel;
    }

    /**
     * 微步电机补货结束
     *
     * @param machineNumber
     * @param seq           补货开始时使用的序号
     * @param values
     * @return
     */
    public String sendMicroStepMotorReplenishEnd(String machineNumber, byte seq, byte... values) {
        if (values.length != 3)
            throw new IllegalArgumentException("The parameter length should be 3");
        // The end command reuses the caller's start sequence byte rather than taking a new one. It
        // carries the same three axes and the trailing 1.
        byte[] PROTOCOL_CONTROL_START = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_END, seq,
                values[0],
                values[1], values[2], (byte) 1
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_START, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsg(packet);
    }

    /**
     * 微步电机补货结束
     *
     * @param machineNumber
     * @param seqLabel      补货开始时返回的seq标识，下划线后为序号
     * @param values
     * @return
     */
    public String sendMicroStepMotorReplenishEnd(String machineNumber, String seqLabel, byte... values) {
        // The label must contain an underscore after position 0, otherwise
        // IllegalArgumentException is thrown. The part after the last underscore is parsed as a
        // decimal integer and narrowed: "x_37" gives 37 and "x_300" gives 44. A non-numeric tail
        // throws NumberFormatException.
        int label = seqLabel.indexOf("_");
        if (label <= 0)
            throw new IllegalArgumentException("The wrong seqlabel");
        String[] seqs = seqLabel.split("_");
        byte seq = (byte) Integer.parseInt(seqs[seqs.length - 1]);
        // The label is validated before the values, so a bad label is reported even when the
        // values are also wrong.
        if (values.length != 3)
            throw new IllegalArgumentException("The parameter length should be 3");
        byte[] PROTOCOL_CONTROL_START = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_END, seq,
                values[0],
                values[1], values[2], (byte) 1
        );
        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_START, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsg(packet);
    }

    /**
     * 对下位机进行升级操作
     *
     * @param machineNumber
     * @param isMequencyUpgradeFlag
     * @param isForceUpgrade
     * @return
     */
    public String upgradeLowerComputer(String machineNumber, byte isMequencyUpgradeFlag, byte isForceUpgrade) {
        int seq = LCSeqGenerate.getInstance().getSeqNormal();

        // Two flag bytes follow the sequence. The packet is sent at once without a recorded
        // timeout.
        byte[] PROTOCOL_CONTROL_LIGHT = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_UPGRADE, (byte) seq, isMequencyUpgradeFlag, isForceUpgrade);

        BasePacket packet = new BasePacket(VendingMachineUtils.wrapPacket(PROTOCOL_CONTROL_LIGHT, coreDataStartPosition, getMachinePortByNumber(machineNumber)));
        return sendPromplyMsg(packet);
    }


    /**
     * 拾取分区
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendExtraControlPickupPartition(String machineNumber, byte value) {
        return sendS2ExttraCommand(machineNumber, VendingMachineKey.OP_COMMAND_S2_EXTRA_PICKUP_PARTITION, value);
    }

    /**
     * 取货仓门
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendControlTakeTheWarehouseDoor(String machineNumber, byte value) {
        return sendS2ExttraCommand(machineNumber, VendingMachineKey.OP_COMMAND_S2_EXTRA_TAKE_THE_WAREHOUSE_DOOR, value);
    }

    /**
     * 保温门
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendControlThermalInsulatingDoor(String machineNumber, byte value) {
        return sendS2ExttraCommand(machineNumber, VendingMachineKey.OP_COMMAND_S2_EXTRA_THERMAL_INSULATING_DOOR, value);
    }

    /**
     * 升降台
     *
     * @param machineNumber
     * @param value
     * @return
     */
    public String sendControlLiftingPlatform(String machineNumber, byte value) {
        return sendS2ExttraCommand(machineNumber, VendingMachineKey.OP_COMMAND_S2_EXTRA_LIFTING_PLATFORM_CONTROL, value);
    }

    /**
     * 传送带（输送带）控制
     *
     * @param machineNumber
     * @return
     */
    public String sendControlTheConveyorBelt(String machineNumber) {
        return sendS2ExttraCommand(machineNumber, VendingMachineKey.OP_COMMAND_S2_EXTRA_CONTROL_THE_CONVEYOR_BELT, (byte) 0);
    }


    /**
     * The S2 commands share the lift-unit packet format and OP_COMMAND_LIFT_UNITS_EXTRA, and
     * differ only in the sub-command byte.
     */
    protected String sendS2ExttraCommand(String machineNumber, byte opByte, byte value) {
        return sendLiftUnitsCommand(machineNumber, opByte, value);
    }

    /**
     * A timed-out packet is routed in stages. The first parseList parser that accepts it is used,
     * then the first accepting machine-type parser in HashMap order, and last the parser for the
     * type of the board on the packet's port. That last parser is called without asking
     * isCanParseCommand.
     */
    @Override
    public void receiverTimeout(BasePacket packet) {
        printLog("");

        // The operation and device-type bytes are extracted with VendingMachineUtils using
        // coreDataStartPosition; every parser's isCanParseCommand decides from them plus the raw
        // bytes.
        byte op = VendingMachineUtils.getOperation(packet, coreDataStartPosition);
        byte deviceType = VendingMachineUtils.getInnerHeadIndexTwo(packet.data, coreDataStartPosition);

        // 解析队列
        if (parseList != null && parseList.size() > 0) {
            for (BaseVendingMachineParse parse : parseList) {
                // 判断能否解析
                if (parse.isCanParseCommand(deviceType, op, packet.data)) {
                    // Returns right after the first match, so only one parser ever sees a given
                    // timeout.
                    parse.parsePacketOfTimeout(packet.data);
                    return;
                }
            }
        }
        // 解析队列
        for (BaseVendingMachineParse parse : machineParseList.values()) {
            // 判断能否解析
            if (parse.isCanParseCommand(deviceType, op, packet.data)) {
                parse.parsePacketOfTimeout(packet.data);
                return;
            }
        }

        // Reached only when no parser accepted the packet by command. The board's type on the
        // packet's port still selects a parser.
        LCMachineInfo machineInfo = getMachineInfoByPort(VendingMachineUtils.getMachinePortOfPacket(packet.data, coreDataStartPosition));
        if (machineInfo != null && machineParseList.containsKey(machineInfo.getMachineType())) {
            printLog("" + machineParseList.get(machineInfo.getMachineType()) + "解析器进行解析");
            machineParseList.get(machineInfo.getMachineType()).parsePacketOfTimeout(packet.data);
            return;
        }

        // When nothing matches, only the parser counts are logged and the timeout is otherwise
        // dropped.
        printLog("" + parseList.size() + "   machineParseList  " + machineParseList.size());
    }

    /**
     * Resolves a seq label in the same order as timeouts: parseList, then any accepting
     * machine-type parser, then the parser of the board on the packet's port, and as a last resort
     * the general label from VendingMachineUtils. The label stored when a packet is sent matches
     * later lookups only while the same bytes reach the same branch.
     */
    @Override
    public String getPacketIdentity(byte[] data) {
        byte op = VendingMachineUtils.getOperation(data, coreDataStartPosition);
        byte deviceType = VendingMachineUtils.getInnerHeadIndexTwo(data, coreDataStartPosition);
        // hasParseReceiver only guards the parseList loop. The machineParseList loop below runs
        // zero times when that map is empty.
        if (hasParseReceiver()) {
            // 解析队列
            for (BaseVendingMachineParse parse : parseList) {
                // 判断能否解析
                if (parse.isCanParseCommand(deviceType, op, data)) {
                    return parse.getSeqLabel(data);
                }
            }
        }
        // 解析队列
        for (BaseVendingMachineParse parse : machineParseList.values()) {
            // 判断能否解析
            if (parse.isCanParseCommand(deviceType, op, data)) {
                return parse.getSeqLabel(data);
            }
        }

        LCMachineInfo machineInfo = getMachineInfoByPort(VendingMachineUtils.getMachinePortOfPacket(data, coreDataStartPosition));
        if (machineInfo != null && machineParseList.containsKey(machineInfo.getMachineType())) {
            return machineParseList.get(machineInfo.getMachineType()).getSeqLabel(data);
        }
        // Fallback used when no parser exists, for example between release and the next init.
        return VendingMachineUtils.getSeqLabelOfGeneral(data, coreDataStartPosition);
    }


    /**
     * Every received frame is first written in hex to deliverEventListener. The result of
     * parseReceiverData then only selects a log call, so nothing else reacts to a frame no parser
     * handled.
     */
    @Override
    public void decode(byte[] data) {
        // 添加日志过程
        if (deliverEventListener != null)
            deliverEventListener.deliverEvent("VendingMachine Received：" + ByteUtils.byteArrayToHexStrLabel(data));

        if (hasParseReceiver()) {
            // 解析器处理
            if (parseReceiverData(data))
                printLog("");
            else
                printLog("");

        }
        // 内部的通用解析
        else {
            printLog("");
        }
    }

    /**
     * Forgets boards and outstanding queries, drops the context, releases the base port, then
     * releases and removes every parser. hasParseReceiver becomes false, so init will rebuild the
     * parsers. The listeners are cleared only when upgrade mode is on.
     */
    @Override
    public void release() {
        machineQueryList.clear();
        machineNewMap.clear();

        if (isOpenUpgradeModel) {
            mMachineQueryResponseListener = null;
            mSerialPortResponseListener = null;
        }
        context = null;
        // The base release runs before the parsers are released, so the port is closed while they
        // are still registered.
        super.release();

        for (BaseVendingMachineParse parse : parseList) {
            parse.release();
        }
        parseList.clear();

        for (BaseVendingMachineParse parse : machineParseList.values()) {
            parse.release();
        }
        machineParseList.clear();
        printLog("释放下位机串口对象");

    }

    /**
     * Unknown or empty numbers fall back to MACHINE_ROUTE_MIDDLE, so commands for an unrecognised
     * board are still sent, addressed to that route.
     */
    public byte getMachinePortByNumber(String machineNumber) {
        // 判断给定的机型编号是否存在该编号
        if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            return VendingMachineKey.MACHINE_ROUTE_MIDDLE;
        }

        return machineNewMap.get(machineNumber).getPort();
    }

    public int getMachineVersionByNumber(String machineNumber) {
        // 判断给定的机型编号是否存在该编号
        if (TextUtils.isEmpty(machineNumber) || !machineNewMap.containsKey(machineNumber)) {
            // -1 marks an unknown or empty machine number.
            return -1;
        }

        return machineNewMap.get(machineNumber).getVersion();
    }

    @Override
    public void finishMsg(String seq) {
        // Adds nothing to the base behaviour.
        super.finishMsg(seq);
    }

    /**
     * Returns a new list copied from the map's values, so later map changes do not alter it. Its
     * order follows ConcurrentHashMap iteration and is not fixed.
     */
    public List<LCMachineInfo> getCurrentMachineMap() {
        List<LCMachineInfo> machineInfoList = new ArrayList<>();
        Collection<LCMachineInfo> machineInfoCollection = machineNewMap.values();
        for (LCMachineInfo machineInfo : machineInfoCollection) {
            machineInfoList.add(machineInfo);
        }

        return machineInfoList;
    }


    public boolean hasParseReceiver() {
        // True while either collection holds at least one parser.
        if ((parseList != null && parseList.size() > 0)
                || (machineParseList != null && machineParseList.size() > 0))
            return true;
        else
            return false;
    }

    /**
     * 解析器接受报文
     *
     * @param data
     */
    public boolean parseReceiverData(byte[] data) {
        // Tries three stages. The first parseList parser that accepts the frame decides alone: it
        // handles the frame only if its seq label is in sentPacketMap, otherwise the method
        // returns false without trying other parsers. Next the parser for the type of the board on
        // the frame's port is asked, and finally every machine-type parser is scanned.
        byte op = VendingMachineUtils.getOperation(data, coreDataStartPosition);
        byte deviceType = VendingMachineUtils.getInnerHeadIndexTwo(data, coreDataStartPosition);

        // 解析队列
        for (BaseVendingMachineParse parse : parseList) {
            // 判断能否解析
            if (parse.isCanParseCommand(deviceType, op, data)) {
                // 仅处理已发送过的报文
                if (sentPacketMap.containsKey(parse.getSeqLabel(data))) {
                    printLog("" + parse.getClass().getSimpleName() + "");
                    // Reached only when the frame's label was recorded in sentPacketMap, so
                    // replies to packets not recorded there are ignored at this stage.
                    parse.parseReceiverPacket(data);
                    return true;
                } else {
                    printLog("找到解析器，但seq未查询到不予处理\n" + parse.getSeqLabel(data) + "\n" + sentPacketMap.keySet());
                }

                // Returning here means a frame accepted by a parseList parser is never offered to
                // the machine-type parsers.
                return false;
            }
        }

        LCMachineInfo machineInfo = getMachineInfoByPort(VendingMachineUtils.getMachinePortOfPacket(data, coreDataStartPosition));
        // A null board, for a port no known board uses, skips this stage.
        if (machineInfo != null && machineParseList.containsKey(machineInfo.getMachineType())) {
            printLog("" + machineInfo.getMachineType() + "" + machineParseList.get(machineInfo.getMachineType()) + "");
            // Unlike the timeout path, the port-selected parser must still accept the command
            // before it parses the frame.
            if (machineParseList.get(machineInfo.getMachineType()).isCanParseCommand(deviceType, op, data)) {
                machineParseList.get(machineInfo.getMachineType()).parseReceiverPacket(data);
                return true;
            } else {
                printLog("" + machineParseList.get(machineInfo.getMachineType()) + "");
            }
        }

        // Fallback scan over all machine-type parsers, which may include the one just rejected;
        // the first to accept wins, in HashMap order.
        printLog("进行常规解析");
        // 解析队列
        for (BaseVendingMachineParse parse : machineParseList.values()) {
            // 判断能否解析
            if (parse.isCanParseCommand(deviceType, op, data)) {
                parse.parseReceiverPacket(data);
                return true;
            }
        }

        // Only logged by decode; no callback is posted for an unparsed frame.
        return false;
    }


    public interface MachineQueryResponseListener {
        /**
         * Called on the main thread by ResultTask with a fresh snapshot from getCurrentMachineMap.
         */
        void queryListener(List<LCMachineInfo> machineInfos);
    }

    public interface VendingmachineResponseListener {
        /**
         * num is the machine number, msgType the kind of result, state the outcome, seq the label
         * returned by the send method, and commandVals any extra integers carried by the Result.
         */
        void response(String num, int msgType, int state, String seq, int... commandVals);
    }

    /**
     * Main-thread task that hands one Result to the manager's listeners. It holds the manager
     * through a weak reference, so a queued task does not keep a released manager reachable. It
     * clears its references after a complete run, so running it again does nothing.
     */
    static class ResultTask implements Runnable {
        private WeakReference<VendingMachineMananger> mVendingMachineSdkImpl;
        private Result result;
        private int msgType;

        public ResultTask(VendingMachineMananger mVendingMachineSdkImpl, int msgType, Result result) {
            this.mVendingMachineSdkImpl = new WeakReference<VendingMachineMananger>(mVendingMachineSdkImpl);
            this.result = result;
            this.msgType = msgType;
        }

        public ResultTask(VendingMachineMananger mVendingMachineSdkImpl, VendingMachineReturn vmr) {
            // Unpacks a VendingMachineReturn into its message type and result.
            this(mVendingMachineSdkImpl, vmr.msgType, vmr.result);
        }

        @Override
        public void run() {
            if (mVendingMachineSdkImpl != null && mVendingMachineSdkImpl.get() != null) {
                VendingMachineMananger vendingMachineSdkImpl = mVendingMachineSdkImpl.get();
                int deliveryType = 0;
                // The seq's delivery-type entry is removed only when both result and its
                // commandVals are non-null. A null result, as queryMachineNumberFinish posts,
                // leaves the map unchanged.
                if (result != null && result.commandVals != null) {
                    deliveryType = result.commandVals.length;

                    if (vendingMachineSdkImpl.deliverPacketAisleTypeMap.containsKey(result.seq)) {
                        vendingMachineSdkImpl.deliverPacketAisleTypeMap.remove(result.seq);
                    }
                }

                int[] deliveryDetail = new int[deliveryType];

                // Machine-query results go to the query listener and ignore result, which is null
                // when posted from queryMachineNumberFinish.
                if (msgType == VendingMachineKey.OP_MACHINE_QUERY) {
                    if (vendingMachineSdkImpl.mMachineQueryResponseListener != null) {
                        vendingMachineSdkImpl.mMachineQueryResponseListener.queryListener(vendingMachineSdkImpl.getCurrentMachineMap());
                    }
                } else if (msgType == VendingMachineKey.OP_DELIVER_STEP) {
                    if (vendingMachineSdkImpl.mSerialPortResponseListener != null) {
                        // Step-delivery results reach the response listener even though the
                        // general branch below would forward them the same way; this branch does
                        // not return early when the listener is null.
                        vendingMachineSdkImpl.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
                    }
                } else {
                    if (vendingMachineSdkImpl.mSerialPortResponseListener == null) {
                        // With no response listener the task returns here and keeps its references
                        // until the task object is discarded.
                        return;
                    }
                    // Delivery results are logged with machine, state, seq and command values
                    // before being forwarded.
                    if (msgType == VendingMachineKey.OP_DELIVER) {
                        BaseSerialPort.printLog("" + result.machine + " , state = " + result.state + " , result.seq " + result.seq + " , commandVals " + Arrays.toString(result.commandVals));
                        vendingMachineSdkImpl.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
                    } else if (msgType == VendingMachineKey.OP_LIGHT_BRIGHTNESS) {
                        vendingMachineSdkImpl.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
                    } else if (msgType == VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_SINGLE) {
                        int[] dataArrays = result.commandVals;

                        vendingMachineSdkImpl.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, dataArrays);
                    } else {
                        vendingMachineSdkImpl.mSerialPortResponseListener.response(result.machine, msgType, result.state, result.seq, result.commandVals);
                    }
                }

                // Clearing the weak reference makes any second run of this task skip the whole
                // body.
                mVendingMachineSdkImpl.clear();
                mVendingMachineSdkImpl = null;
                result = null;
            }
        }
    }

    @Override
    public void addMachineInfo(String machineNumber, LCMachineInfo machineInfo) {
        // Called as query replies are parsed; it replaces any earlier entry for the same number.
        this.machineNewMap.put(machineNumber, machineInfo);
    }

    @Override
    public String getMachineNumberByPort(byte port) {
        // Scans every board and keeps the last match, so if two boards share a port the answer
        // depends on iteration order. With no match the initial value is returned unchanged.
        Set<String> numbers = machineNewMap.keySet();
        String machineNumber = "";
        for (String number : numbers) {
            if (machineNewMap.get(number).getPort() == port) {
                machineNumber = number;
            }
        }

        return machineNumber;
    }

    @Override
    public int getCoreDataStatposition() {
        // Exposes the start position this class passes to every VendingMachineUtils helper, so
        // parsers read frames with the same offset.
        return coreDataStartPosition;
    }

    @Override
    public BasePacket getPacketBySeqLabel(String seqLabel) {
        // Returns null for a label not in sentPacketMap.
        return sentPacketMap.get(seqLabel);
    }

    public LCMachineInfo getMachineInfoByPort(byte port) {
        // Looks the board up through getMachineNumberByPort; the result is normally null when no
        // known board uses the port.
        return machineNewMap.get(getMachineNumberByPort(port));
    }

    public void setMachineQueryResponseListener(MachineQueryResponseListener mMachineQueryResponseListener) {
        this.mMachineQueryResponseListener = mMachineQueryResponseListener;
    }

    public void setVendingmachineResponseListener(VendingmachineResponseListener mSerialPortResponseListener) {
        this.mSerialPortResponseListener = mSerialPortResponseListener;
    }

    /**
     * 处理出货包的补发
     *
     * @param msg
     * @return
     */
    @Override
    public boolean handleMessage(Message msg) {

        // 2000：出货补发消息
        if (msg.what == 2000) {
            // Message 2000 is scheduled by executeSendPacket with the packet as obj, so the cast
            // assumes only LCMotorPacket objects are sent with that code.
            LCMotorPacket packet = (LCMotorPacket) msg.obj;

            // The label is recomputed from the bytes so it can be checked against sentPacketMap,
            // where a finished packet is no longer found.
            String seq = getPacketIdentity(packet.data);

            // 仅补发一次，若不包含在序列中就认为已经完成
            if (sentPacketMap.containsKey(seq) && !packet.repeat) {
                // 仍处于等待状态时补发
                if (packet.state == GBCode.DELIVER_AFFIRM_DELIVER_TIMEOUT) {
                    // repeat is set before the resend. If the resend passes through
                    // executeSendPacket again, the new message is skipped here because the packet
                    // is already marked, so at most one re-send happens.
                    packet.repeat = true;
                    sendPromplyMsg(packet);
                    printLog("执行出货补发包 " + seq + "   " + ByteUtils.byteArrayToHexStrLabel(packet.data));
                }
            }

        }
        // Returns true for every message, which tells Handler the message was handled and skips
        // its own handleMessage.
        return true;
    }

    /**
     * 回调完成结果
     *
     * @param vmr
     */
    @Override
    public synchronized void sendFinishMsg(VendingMachineReturn vmr) {
        // Synchronized, and posts only when a response listener exists, so results of any type,
        // including machine-query ones, are dropped without one.
        if (mSerialPortResponseListener != null) {
            mainHandler.post(new ResultTask(this, vmr));
        }
    }

    @Override
    public void refreshQueueLastSendOverTime() {
        // Stores wall-clock milliseconds for the base class's queue timing.
        queueLastSendOverTime = System.currentTimeMillis();
    }

    @Override
    public synchronized void queryMachineNumberFinish(String seq) {

        // Synchronized with sendFinishMsg. The query callback is posted once the last outstanding
        // label is removed; removing a seq that is not in the list changes nothing, but if the
        // list is already empty the callback is posted again.
        machineQueryList.remove(seq);
        if (machineQueryList.size() == 0 && mMachineQueryResponseListener != null) {
            // A null result is passed because ResultTask builds the machine list itself from
            // getCurrentMachineMap.
            mainHandler.post(new ResultTask(this, VendingMachineKey.OP_MACHINE_QUERY, null));
        }
    }

    @Override
    public void clearTask() {
        // Adds nothing to the base behaviour.
        super.clearTask();
    }

    @Override
    public void changeDeliverPacketState(String seq, int targetState) {
        // Called through the parser-listener interface to move a delivery packet out of the
        // waiting state. handleMessage re-sends only packets still in
        // DELIVER_AFFIRM_DELIVER_TIMEOUT, so changing the state here cancels the pending re-send.
        if (sentPacketMap != null && sentPacketMap.containsKey(seq) && sentPacketMap.get(seq) instanceof LCMotorPacket) {
            ((LCMotorPacket) sentPacketMap.get(seq)).state = targetState;
        }
    }

    @Override
    public int getDeliverPacketType(String seq) {
        // The Integer is unboxed, so a seq with no entry throws NullPointerException. ResultTask
        // may already have removed the entry.
        return deliverPacketAisleTypeMap.get(seq);
    }

    @Override
    protected void enterUpgradeMode() {
        // Releases only the base port, keeping the parsers and known boards, then sets the flag
        // before the base upgrade hook runs.
        super.release();

        isOpenUpgradeModel = true;
        super.enterUpgradeMode();

        // Reopens the same path at 115200 baud; while the flag is set, sendQueryMachineMsg returns
        // before sending.
        init(serialPortPath, 115200);
    }

    @Override
    protected void enterNormalMode() {
        // Releases the port and reopens it at 57600 baud.
        super.release();
        init(serialPortPath, 57600);
        // Starts a fresh machine query so machineNewMap is rebuilt for the reopened link.
        sendQueryMachineMsg();
    }

    @Override
    protected void sendData(String msg) {
        // Forwards base-class messages to the same listener that receives delivery progress.
        if (deliverEventListener != null)
            deliverEventListener.deliverEvent(msg);
    }

    public void setOperationTimeout(byte op, int time) {
        // Replaces the constructor's default timeout for one operation code.
        operationTimeoutMap.put(op, time);
    }


    /**
     * 执行发送操作，等待中的出货包延时1秒后补发
     *
     * @param packet
     */
    @Override
    protected synchronized void executeSendPacket(byte[] packet) {
        // The packet is handed to the base class first and then inspected. For frames whose
        // operation is not -1, the sent packet is looked up by label. A delivery packet still in
        // DELIVER_AFFIRM_DELIVER_TIMEOUT state schedules message 2000 one second later, which
        // drives handleMessage's single re-send.
        super.executeSendPacket(packet);
        if (VendingMachineUtils.getOperation(packet, coreDataStartPosition) != -1) {
            String seq = getPacketIdentity(packet);
            BasePacket basePacket = sentPacketMap.get(seq);
            // Only LCMotorPacket objects have a state and repeat flag; plain BasePacket commands
            // are never re-sent this way.
            if (basePacket != null && basePacket instanceof LCMotorPacket) {
                LCMotorPacket mPacket = (LCMotorPacket) basePacket;
                if (mPacket.state == GBCode.DELIVER_AFFIRM_DELIVER_TIMEOUT) {
                    mainHandler.sendMessageDelayed(mainHandler.obtainMessage(2000, mPacket), DELAY_1S);
                }
            }
        }
    }


    /**
     * 出货事件监听器
     */
    private DeliverEventListener deliverEventListener;

    /**
     * 出货事件监听器
     */
    public interface DeliverEventListener {
        /**
         * Receives hex dumps of received frames, delivery progress and failure text, and anything
         * passed to sendData.
         */
        void deliverEvent(String msg);
    }

    public void setDeliverEventListener(DeliverEventListener deliveryDetailsListener) {
        // Set to null to stop all of these messages.
        this.deliverEventListener = deliveryDetailsListener;
    }
}
