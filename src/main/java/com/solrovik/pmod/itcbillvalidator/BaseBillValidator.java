/*
 * Serial-port base for a bill validator. Incoming bytes are collected in a text buffer, and
 * parseBuffer cuts them into framed packets using BVPacketUtils. Each packet that passes
 * checkValidData goes to decode, which is empty here and left for subclasses. Outgoing commands
 * are built by BVPacketFactory and put on the inherited send queue. Each send returns the packet
 * identity, the command byte as decimal text, which is the same key used for incoming packets, so
 * requests and replies can be matched.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;

import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BaseBillValidator extends BaseSerialPort {
    protected BVInfo bvInfo;
    protected Context context;
    private StringBuffer receiveBuffer;

    public BaseBillValidator(Context context){
        this.context = context;
        receiveBuffer = new StringBuffer();
        bvInfo = new BVInfo();
    }

    @Override
    public boolean checkValidData(byte[] receivePacket) {
        return BVPacketUtils.checkPacket(receivePacket);
    }

    @Override
    public void decode(byte[] data) {

    }

    @Override
    public void init(String serialPortName, int baudRate) {
        // The port is always opened with the fixed arguments true, 8, 1 and 'E'; only the port
        // name and baud rate vary.
        init(serialPortName, baudRate, true, 8, 1, 'E');
    }

    private int unusedCount;

    @Override
    public void joinPacket(byte[] data) {
        try {
            // ISO-8859-1 maps every byte 0 to 255 to exactly one char and back. Because of this,
            // the buffer's char offsets equal byte offsets and parseBuffer recovers the same
            // bytes.
            String message = new String(data, "ISO-8859-1");
            receiveBuffer.append(message);
            parseBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works through the buffer recursively, one packet per call. It drops bytes before the first
     * head. With a head at 0 and a positive length, it removes and decodes a packet that passes
     * the check, or drops three chars if it fails. With no head at all, it trims old data. Each
     * recursion works on a freshly read copy of the buffer.
     */
    private void parseBuffer() throws UnsupportedEncodingException {
        byte[] buffer = receiveBuffer.toString().getBytes("ISO-8859-1");
        if (BVPacketUtils.getHeadCount(buffer) > 0) {
            int headIndex = BVPacketUtils.getHeadIndex(buffer, 0);
            if (headIndex > 0) {
                // For example, a head at offset 2 removes the two stray leading bytes, and the
                // rescan then finds it at 0.
                receiveBuffer.replace(0, headIndex, "");
                parseBuffer();
            } else if (headIndex == 0) {
                int len = BVPacketUtils.getPacketLength(buffer);
                // When len is not positive, nothing is removed, so the bytes wait for the next
                // joinPacket call to add more data.
                if (len > 0) {
                    byte[] checkPacket = new byte[len];
                    System.arraycopy(buffer, 0, checkPacket, 0, len);
                    if (checkValidData(checkPacket)) {
                        receiveBuffer.replace(0, len, "");
                        decode(checkPacket);
                        parseBuffer();
                    } else {
                        printLog("无效数据：" + ByteUtils.byteArrayToHexStr(checkPacket));
                        // Removing three chars moves the rejected head off index 0, so the next
                        // pass looks for a later head.
                        receiveBuffer.replace(0, 3, "");
                        parseBuffer();
                    }
                }
            }
        } else {
            // Without any head, the buffer is trimmed by its first 30 chars each time it passes
            // 50. For example, 51 headless bytes are cut to 21.
            if (receiveBuffer.length() > 50) {
                receiveBuffer.replace(0, 30, "");
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket sendPacket) {
        return BVPacketUtils.getCommand(sendPacket.data);
    }

    @Override
    public void receiverTimeout(BasePacket sendPacket) {

    }

    @Override
    public String getPacketIdentity(byte[] receivePacket) {
        // The byte is concatenated as a signed decimal, so a command byte of 0xFF gives "-1".
        // sendQueueMsg builds the identity of outgoing packets with this same method.
        return BVPacketUtils.getCommand(receivePacket) + "";
    }

    @Override
    public long getPacketOperationTimeOut(BasePacket sendPacket) {
        // Every packet gets the same operation timeout of 800, in whatever unit the base class
        // uses.
        return 800;
    }

    /**
     * Reset to 0 before the credit queries are queued; nothing in this class increments it.
     */
    protected int billTypeQueryCount = 0;

    /**
     * 重设设备并重新配置设备。此数据包不需要参数字段。
     * @return
     */
    protected String sendResetPacket() {
        return sendQueueMsg(BVKey.RESET, 0);
    }

    /**
     * 制造商代码
     * @return
     */
    protected String getManufacturerCode() {
        return sendQueueMsg(BVKey.REQUEST_MANUFACTURER_CODE, 0);
    }

    /**
     * 序列号
     * @return
     */
    protected String getSerialNumber() {
        return sendQueueMsg(BVKey.REQUEST_SERIAL_NUMBER, 0);
    }

    /**
     * 生产号
     * @return
     */
    protected String getProductCode() {
        return sendQueueMsg(BVKey.REQUEST_PRODUCT_CODE, 0);
    }

    /**
     * 国家代码
     * @return
     */
    protected String getCountryCode() {
        return sendQueueMsg(BVKey.REQUEST_COUNTRY_CODE, 0);
    }

    /**
     * 固件信息
     * @return
     */
    protected String getFirmwareInformation() {
        return sendQueueMsg(BVKey.REQUEST_FIRMWARE_INFORMATION, 0);
    }

    /**
     * 修改日期
     * @return
     */
    protected String getModificationDate() {
        return sendQueueMsg(BVKey.REQUEST_MODIFICATION_DATE, 0);
    }

    /**
     * 设置托管参数
     * @return
     */
    protected String setEscrowParameter(boolean result) {
        printLog((result ? "开启":"关闭") + "托管");
        return sendQueueMsg(BVKey.SET_ESCROW_PARAMETER,result ? BVKey.ESCROW_PARAMETER_ON : BVKey.ESCROW_PARAMETER_OFF, 0);
    }

    /**
     * 获取托管参数
     * @return
     */
    protected String getEscrowParameter() {
        return sendQueueMsg(BVKey.GET_ESCROW_PARAMETER, 0);
    }

    /**
     * 读取小数点
     * @return
     */
    protected String getDecimalPlaces() {
        return sendQueueMsg(BVKey.GET_DECIMAL_PLACES, 0);
    }

    /**
     * 读取钞票类型和信用值
     */
    protected void getBillTypeCredit() {
        billTypeQueryCount = 0;
        // Queues one separate GET_BILL_TYPE_CREDIT packet for each bill type 1 to 16, so 16
        // packets in all.
        for(int i = 1;i<=16;i++){
            sendQueueMsg(BVKey.GET_BILL_TYPE_CREDIT, (byte)i, 0);
        }
    }

    /**
     * 设置接收纸币类型参数
     * @return
     */
    protected String setBillTypeEnableParameter(byte[] data) {
        printLog("设置接收金额 "+ Arrays.toString(data));
        return sendQueueMsg(BVKey.SET_BILL_TYPE_ENABLE_PARAMETER, data, 0);
    }

    /**
     * 获取接收纸币类型参数
     * @return
     */
    protected String getBillTypeEnableParameter() {
        return sendQueueMsg(BVKey.GET_BILL_TYPE_ENABLE_PARAMETER, 0);
    }
    /**
     * 获取回收站纸币类型参数
     * @return
     */
    protected String getRecyclingBillType() {
        return sendQueueMsg(BVKey.GET_RECYCLING_BILL_TYPE, 0);
    }

    /**
     * 轮询设备的状态和事件。
     * @return
     */
    public String getPollStatus(){
        return sendQueueMsg(BVKey.POLL_STATUS, 0);
    }

    /**
     * 允许主机决定将暂存的纸币退还给客户或将其存入钱箱。
     * @return
     */
    public String setDecisionOfEscrowAction(boolean accept) {
        printLog("发送 "+(accept?"接收":"拒收")+"金额");
        // Accept is sent as parameter 0x11 and reject as 0x22.
        return sendQueueMsg(BVKey.DECISION_OF_ESCROW_ACTION, (byte)(accept ? 0x11 : 0x22), 0);
    }

    /**
     * 获取回收站存储数量
     * @return
     */
    public String getTheNumberOfRecyclingBill() {
        printLog("获取回收站存储数量");
        return sendQueueMsg(BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL, 0);
    }

    /**
     * 设置此数据包将返还所提供的可用的账单的数目从纸币传送机堆栈返回到客户
     * @return
     */
    public String setDispenseTheNumberOfBills(byte number) {
        printLog("设置退款数量："+number);
        return sendQueueMsg(BVKey.DISPENSE_THE_NUMBER_OF_BILLS, number, 0);
    }

    /**
     * 获取退款状态
     * @return
     */
    public String getDispenseMonitorStatus() {
        printLog("获取退款状态");
        return sendQueueMsg(BVKey.DISPENSE_MONITOR_STATUS, 0);
    }

    /**
     * 此数据包将所提供数目的纸币从回收站传输到钱箱
     * @return
     */
    protected String setTransferTheNumberOfBills(byte number) {
        printLog("将钱从回收站转入钱箱，转移数量："+number);
        return sendQueueMsg(BVKey.TRANSFER_THE_NUMBER_OF_BILLS, number, 0);
    }

    /**
     * 此数据包将传输所有可用的账单从设备堆栈传输到钱箱。
     * @return
     */
    protected String sendTransferAllOfBills() {
        printLog("将所有钱从回收站转入钱箱");
        return sendQueueMsg(BVKey.TRANSFER_ALL_OF_BILLS, 0);
    }

    /**
     * 获取转移状态
     * @return
     */
    public String getTransferMonitorStatus() {
        return sendQueueMsg(BVKey.TRANSFER_MONITOR_STATUS, 0);
    }

    /**
     * 设置回收站容量
     * @return
     */
    public String setRecyclingModuleCapacity(byte capacity) {
        printLog("设置回收站容量："+capacity);
        return sendQueueMsg(BVKey.SET_RECYCLING_MODULE_CAPACITY, capacity, 0);
    }

    /**
     * 获取回收站容量
     * @return
     */
    public String getRecyclingModuleCapacity() {
        printLog("获取回收站容量");
        return sendQueueMsg(BVKey.GET_RECYCLING_MODULE_CAPACITY, 0);
    }

    /**
     * 设置回收站纸钞数量
     * @return
     */
    public String setTheNumberOfRecyclingBill(byte number) {
        printLog("获取回收站纸钞数量："+number);
        return sendQueueMsg(BVKey.SET_THE_NUMBER_OF_RECYCLING_BILL, number, 0);
    }

    public String sendRecyclingBillType(byte type) {
        return sendQueueMsg(BVKey.SET_RECYCLING_BILL_TYPE, type, 0);
    }


    /**
     * repeat goes to BVPacketFactory unchanged; every caller in this class passes 0.
     */
    protected String sendQueueMsg(byte command,int repeat) {
        return sendQueueMsg(command,null, repeat);
    }

    protected String sendQueueMsg(byte command,byte data, int repeat) {
        return sendQueueMsg(command,new byte[]{data}, repeat);
    }

    protected String sendQueueMsg(byte command,byte[] data, int repeat) {
        BasePacket packet = new BasePacket(BVPacketFactory.getSendPacket(command,data,repeat));
        sendQueueMsg(packet);
        // The returned key is taken from the built packet's bytes rather than from the command
        // argument.
        return getPacketIdentity(packet.data);
    }


}
