/*
 * Base serial protocol for a vending machine controller: incoming bytes are buffered, split into
 * frames that start with a head pattern, checked, and passed to decode, which subclasses supply.
 * When the upgrade controller recognises upgrade content in the buffer, the class switches to
 * upgrade mode and hands buffered data to that controller until its countdown reports back.
 * Alongside the inherited queue it keeps one parallel queue per machine port, sending only each
 * port's head packet and moving on when finishMsg reports that packet done. The baud rate given to
 * init fixes coreDataStartPosition, which shapes both the head pattern and where packet fields are
 * read.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BaseVendingMachine extends BaseSerialPort implements VendingMachineLowerComputerUpgrade.CountDownListener{
    /**
     * Received bytes stored as ISO-8859-1 characters, one per byte, so buffer offsets are byte
     * offsets.
     */
    protected StringBuffer dataBuffer;

    //两种不同的波特率对应不同的数据开始位置
    protected int coreDataStartPosition;
    private VendingMachineLowerComputerUpgrade upgradeController;
    /**
     * While set, received data goes to the upgrade controller instead of frame parsing; release
     * clears it.
     */
    protected boolean isOpenUpgradeModel = false;

    /**
     * Guards changes that touch both parallel maps, so the per-port lists and the executing map
     * stay in step.
     */
    private Lock parallelLock = new ReentrantLock();

    //按端口划分的并行任务队列
    protected ConcurrentHashMap<Byte, List<BasePacket>> parallelQueueTaskMap = new ConcurrentHashMap<>();
    //记录当前在执行的任务
    protected ConcurrentHashMap<String, BasePacket> currentExecuteParallelTaskMap = new ConcurrentHashMap<>();


    public BaseVendingMachine() {
        dataBuffer = new StringBuffer();
        // This method is called from the constructor, so an override runs before the subclass's
        // own field initialisers have run.
        queueSendInerval = getQueueSendInerval();
        // This instance is given to the controller twice; as the CountDownListener it receives
        // countdownFinish.
        upgradeController = new VendingMachineLowerComputerUpgrade(this,this);
    }

    protected int getQueueSendInerval() {
        // Value assigned to the inherited queueSendInerval.
        return 1200;
    }

    @Override
    public void init(String serialPortPath, int baudrate, boolean flowControl, int dataBits, int stopBits, char parity) {
        // Only 115200 and 57600 are accepted; any other rate throws before super.init runs.
        if (baudrate != 115200 && baudrate != 57600) {
            throw new IllegalArgumentException("Wrong baudrate ," +
                    "Should be 115200 or 57600, " +
                    " baudrate " + baudrate +
                    "   serialPortPath " + serialPortPath);
        }
        if (baudrate == 115200) {
            // At 115200, frames carry two routing bytes ahead of the reply head, which matches the
            // longer pattern built by getHeadRegexStr.
            coreDataStartPosition = 2;
        }else{
            coreDataStartPosition = 0;
        }

        super.init(serialPortPath, baudrate, flowControl, dataBits, stopBits, parity);
    }

    @Override
    public void init(String serialPortPath, int baudrate) {
        // Delegates with flow control off and 0, 0, '0' for data bits, stop bits and parity, so
        // the baud rate check still applies.
        init(serialPortPath, baudrate, false, 0, 0, '0');
    }

    @Override
    public void joinPacket(byte[] bs) {
        try {
            //将收到的数据拼接到dataBuffer中
            String str = new String(bs, "ISO-8859-1");
            // ISO-8859-1 keeps each byte as exactly one character, so getBytes in disposePacket
            // restores the same bytes.
            dataBuffer.append(str);
            //对拼接的包进行解析
            disposePacket();
        } catch (Exception e) {
            // Errors are printed and dropped, and the buffer keeps whatever was appended.
            e.printStackTrace();
        }

    }

    /**
     * Called again after each consumed frame, so the upgrade check runs on every pass over the
     * remaining buffer.
     */
    protected void disposePacket() throws UnsupportedEncodingException {
        printLog("当前升级状态 " + isOpenUpgradeModel);
        byte[] originByte = dataBuffer.toString().getBytes("ISO-8859-1");
        String bufferStr = ByteUtils.byteArrayToHexStr(originByte);

        printLog("是否是升级内容  " + upgradeController.checkUpgradeCondition(bufferStr) + "    " + bufferStr);

        if (!isOpenUpgradeModel && upgradeController.checkUpgradeCondition(bufferStr)) {
            isOpenUpgradeModel = true;
            // The buffer is emptied, but originByte and bufferStr still hold the detected content,
            // so the upgrade branch below handles it in this same call.
            dataBuffer.setLength(0);
            enterUpgradeMode();
        }

        if (isOpenUpgradeModel) {
            //收到结束位后交给升级控制器解析，必要时清理多余的数据
            if (bufferStr.endsWith("") || bufferStr.endsWith("")) {
                boolean flag = upgradeController.parseReceiverPacket(originByte, bufferStr);
                if (!flag && bufferStr.endsWith("") || bufferStr.endsWith("")) {
                    clearReceivedCacheData();
                }
            }
        } else {
            processReceivedBuffer(originByte, bufferStr);
        }

    }

    /**
     * Queues a packet on its port's list and tries to start it, then returns its identity for
     * matching in finishMsg.
     */
    public String sendParallelPacket(BasePacket basePacket) {
        parallelLock.lock();
        try {
            //根据数据开始位置取出端口号
            byte port = VendingMachineUtils.getMachinePortOfPacket(basePacket.data, coreDataStartPosition);
            if (!parallelQueueTaskMap.containsKey(port)) {
                printLog("判断并行任务  未发现 port = " + port + "");
                // Lists are created on demand, one per port, the first time a packet for that port
                // arrives.
                List<BasePacket> packetList = Collections.synchronizedList(new ArrayList<BasePacket>());
                parallelQueueTaskMap.put(port, packetList);
            }

            printLog("加入并行任务  sendParallelPacket data =  " + basePacket);

            parallelQueueTaskMap.get(port).add(basePacket);

        } finally {
            parallelLock.unlock();
        }
        // Called after unlocking; checkParallelTasks takes the lock itself.
        checkParallelTasks();


        return getPacketIdentity(basePacket.data);
    }

    /**
     * 检查并行任务
     */
    private void checkParallelTasks() {
        parallelLock.lock();
        try {
            printLog("检查并行任务  checkCurrentParallelTask  并行任务  " + parallelQueueTaskMap + "\n当前并行任务 " +
                    currentExecuteParallelTaskMap);
            Set<Byte> keySet = parallelQueueTaskMap.keySet();
            for (Byte port : keySet) {
                if (parallelQueueTaskMap.get(port) != null && parallelQueueTaskMap.get(port).size() > 0) {
                    BasePacket send = parallelQueueTaskMap.get(port).get(0);
                    if (!currentExecuteParallelTaskMap.containsKey(getPacketIdentity(send.data))) {
                        currentExecuteParallelTaskMap.put(getPacketIdentity(send.data), send);
                        printLog("发送并行任务  checkCurrentParallelTask data =  " + send);
                        sendPromplyMsgAndRecordTimeout(send);
                    }
                }
            }

        } finally {
            parallelLock.unlock();
        }
    }

    @Override
    protected void finishMsg(String packetToken) {
        // Only tokens of parallel tasks enter this block; other tokens go straight to the base
        // class.
        if (currentExecuteParallelTaskMap.containsKey(packetToken)) {
            parallelLock.lock();
            try {
                BasePacket removedPacket = currentExecuteParallelTaskMap.get(packetToken);
                byte port = VendingMachineUtils.getMachinePortOfPacket(removedPacket.data, coreDataStartPosition);
                if (parallelQueueTaskMap.containsKey(port)) {
                    List<BasePacket> packetList = parallelQueueTaskMap.get(port);
                    if (packetList.contains(removedPacket)) {
                        boolean result = packetList.remove(removedPacket);
                        printLog("删除并行任务  result = " + result + "  data = " + removedPacket);
                    }
                }

                currentExecuteParallelTaskMap.remove(packetToken);
            } finally {
                parallelLock.unlock();
                // Runs in finally, so each port's next head packet is offered for sending even if
                // the removal throws.
                checkParallelTasks();
            }

        }
        // The base class is told in every case, parallel task or not.
        super.finishMsg(packetToken);
    }

    /**
     * A frame is taken only from the buffer's first byte: bytes before the first head are
     * discarded, and a head at index 0 is cut out only once checkDataLength reports a complete
     * length.
     */
    private void processReceivedBuffer(byte[] originByte, String bufferStr) throws UnsupportedEncodingException {
        int headCount = VendingMachineUtils.getHeadCount(bufferStr, getHeadRegexStr());

        if (headCount > 0) {

            //找到包头的位置
            int headIndex = VendingMachineUtils.getHeadIndex(bufferStr, getHeadRegexStr(), 0);
            if (headIndex > 0) {
                // 在headIndex前存在字节，这些是没用的字节，删除并且遍历下一个包
                dataBuffer.replace(0, headIndex, "");
                disposePacket();
            } else if (headIndex == 0) {
                // A length of 0 or less leaves the buffer untouched, so a partial frame waits for
                // more bytes.
                int packetLength = VendingMachineUtils.checkDataLength(originByte, coreDataStartPosition);

                if (packetLength > 0) {
                    //提取完整的数据包
                    byte[] data = new byte[packetLength];
                    if (originByte.length >= packetLength) {
                        System.arraycopy(originByte, 0, data, 0, data.length);
                        if (checkValidData(data)) {
                            //去掉了头，数据区缓存也要去掉包头
                            dataBuffer.replace(0, packetLength, "");
                            decode(data);
                            disposePacket();
                        } else {//包不合法
                            printLog("" + ByteUtils.byteArrayToHexStr(data));
                            //将包头放弃，继续寻找下一个帧头
                            int headSize = 3;
                            dataBuffer.replace(0, headSize, "");
                            disposePacket();
                        }
                    }
                }
            }
        } else {
            // When no head is found, a buffer of more than 200 characters is discarded in full.
            int lengthEndingMax = 200;
            if (dataBuffer.length() > lengthEndingMax) {
                dataBuffer.setLength(0);
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        // Reads the operation field relative to coreDataStartPosition, so the result depends on
        // the baud rate set in init.
        return VendingMachineUtils.getOperation(packet, coreDataStartPosition);
    }

    @Override
    public boolean checkValidData(byte[] packet) {
        return VendingMachineUtils.checkPacket(packet, coreDataStartPosition);
    }

    @Override
    public void decode(byte[] packet) {

    }

    @Override
    public void receiverTimeout(BasePacket basePacket) {

    }


    @Override
    public String getPacketIdentity(byte[] packet) {
        // currentExecuteParallelTaskMap is a ConcurrentHashMap, which rejects null keys, so
        // parallel sending relies on a subclass returning a non-null identity.
        return null;
    }

    @Override
    public void clearReceivedCacheData() {
        dataBuffer.setLength(0);
    }

    public String getHeadRegexStr() {
        // At 115200 the pattern spans four bytes: ROUTING_HEAD_UP, one of four route bytes, then
        // REPLY_HEAD0_FIRST and one of two second bytes; at 57600 it is only that last two-byte
        // part. Masking with 0xFF makes negative byte values print as exactly two hex digits.
        if (coreDataStartPosition == 2) {
            return String.format("%02X(%02X|%02X|%02X|%02X)%02X(%02X|%02X)", VendingMachineKey.ROUTING_HEAD_UP & 0xFF,
                    VendingMachineKey.MACHINE_ROUTE_RIGHT & 0xFF, VendingMachineKey.MACHINE_ROUTE_MIDDLE & 0xFF,
                    VendingMachineKey.MACHINE_ROUTE_LEFT & 0xFF, VendingMachineKey.MACHINE_ROUTE_EXTRA & 0xFF,
                    VendingMachineKey.REPLY_HEAD0_FIRST & 0xFF, VendingMachineKey.REPLY_HEAD_SECOND_ONE & 0xFF, VendingMachineKey.REPLY_HEAD1_SECOND_TWO & 0xFF);
        }
        return String.format("%02X(%02X|%02X)", VendingMachineKey.REPLY_HEAD0_FIRST & 0xFF,
                VendingMachineKey.REPLY_HEAD_SECOND_ONE & 0xFF, VendingMachineKey.REPLY_HEAD1_SECOND_TWO & 0xFF);
    }

    @Override
    public void countdownFinish(boolean result) {
        //升级结束倒计时结束
        enterNormalMode();
    }

    protected void enterNormalMode() {
    }

    protected void enterUpgradeMode() {
        upgradeController.startUpgrade();
    }



    @Override
    public void release() {
        super.release();

        // After the port is released, the upgrade flag is reset and the controller stopped, so the
        // next session starts in normal mode.
        isOpenUpgradeModel = false;
        upgradeController.stopUpgrade();
    }

    @Override
    public void clearTask() {
        super.clearTask();
        // Also drops every per-port queue and the executing map, so checkParallelTasks has nothing
        // left to send.
        parallelQueueTaskMap.clear();
        currentExecuteParallelTaskMap.clear();

    }

}
