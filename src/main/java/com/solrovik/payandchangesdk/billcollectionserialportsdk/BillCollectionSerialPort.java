/*
 * Frames and decodes the bill collector's serial byte stream on top of BaseSerialPort. Incoming
 * chunks go to joinPacket, which appends them to a text buffer and lets parseBuffer cut out whole
 * packets using BillCollectionUtil's head and length rules. Each valid packet goes to decode,
 * which dispatches on its length to the OnBillCollectionListener. Outgoing packets are single
 * command bytes whose hex string is their identity, which lets a pending RESET_MACHINE probe be
 * matched against a later handshake or reported when it times out.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * 纸币器串口对象
 *
 */
public class BillCollectionSerialPort  extends BaseSerialPort{
    
    private int count;

    private OnBillCollectionListener listener;
    /**
     * Holds raw bytes as ISO-8859-1 chars. That charset maps each byte to exactly one char, so
     * string indices equal byte offsets and the round trip loses nothing.
     */
    private StringBuffer buffer = new StringBuffer();
    
    @Override
    public boolean checkValidData(byte[] data) {
        return BillCollectionUtil.checkPacket(data);
    }

    @Override
    public void decode(byte[] data) {
        printLog("reply 解析数据");
        // Any length other than 1, 2 or 3 is ignored.
        switch (data.length){
            case 1: // 返回设备状态码
                handleStatus(data[0]);
                break;

            case 2:
                byte first = data[0];
                byte second = data[1];
                if(first == BillCollectionKey.REQUEST_COMMUNICATION1
                        && second == BillCollectionKey.REQUEST_COMMUNICATION2){
                    printLog(">>>纸币器请求与主控板握手通讯<<<");
                    if (listener != null){
                        // Every handshake is reported as ASK_COMMUNICATION, whether or not a
                        // connection probe is pending.
                        listener.onMachineStatus(BillCollectionKey.ASK_COMMUNICATION);
                    }
                    // 判断是否连通纸币器
                    String identity = ByteUtils.byteArrayToHexStr(new byte[]{BillCollectionKey.RESET_MACHINE});
                    if (isContainsOfSendPacketMap(identity)) {
                        // 判断是否在连接状态
                        if (listener != null) {
                            listener.isConnected(true);
                        }
                        // Finishing the probe here closes it as answered, and the connected result
                        // has already been reported above.
                        finishMsg(identity);
                        break;
                    }
                }else if(first == BillCollectionKey.HOLD_BILL1){
                    // 第二个字节为纸币类型
                    handleMoneyType(second);
                }
                break;

            case 3:
                handleThreeBytePacket(data[0], data[1], data[2]);
                break;
        }
    }

    @Override
    public void joinPacket(byte[] data) {
        try {
            // Any exception is printed and swallowed, so the chunk that failed is dropped.
            String str = new String(data,"ISO-8859-1");
            buffer.append(str);
            parseBuffer();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void parseBuffer() throws UnsupportedEncodingException {
        String bufferStr = buffer.toString();
        byte[] buf = bufferStr.getBytes("ISO-8859-1");
        // Runs only while some byte in the buffer can start a packet. Each branch that consumes
        // bytes calls itself again on the shorter buffer, so one call can decode several packets.
        if (BillCollectionUtil.getHeadCount(buf) > 0){
            int headIndex = BillCollectionUtil.getHeadIndex(buf,0);
            // Example: buffer 00 05 3E has its first head at 2, so two bytes are dropped and the
            // next pass starts at 3E.
            if (headIndex > 0){ // 丢掉包头之前的数据
                buffer.replace(0, headIndex, "");
                parseBuffer();
            }else if (headIndex == 0){
                // With a head at index 0 the length is 1, 2, 3 or -1 (not yet decidable). For -1,
                // or when fewer bytes than that have arrived, the buffer is kept for the next
                // chunk.
                int packetLength = BillCollectionUtil.getPacketLength(buf);
                // packetLength 包长至少为1
                if (packetLength > 0 && buf.length >= packetLength){
                    // 该包数据长度是否一致
                    byte[] data = new byte[packetLength];
                    System.arraycopy(buf,0,data,0,packetLength);
                    if (checkValidData(data)){ // 数据有效
                        // Removal comes before decode and the recursive call so the next pass
                        // starts at the following packet. Example: 10 3E decodes {0x10}, then
                        // {0x3E}.
                        buffer.replace(0, packetLength, "");
                        decode(data);
                        // 判断是否仍然是完整包
                        parseBuffer();
                    }else { // 无效的数据
                        printLog("无效数据：" + ByteUtils.byteArrayToHexStr(data));
                        // 丢掉前三个字节，重新找包头
                        buffer.replace(0, 3, "");
                        parseBuffer();
                    }
                }
            }
        }else { // 整个包都没有包头信息
            // 防止数据过多，丢掉前面的30个字节
            if (buffer.length() > 50){
                buffer.replace(0, 30, "");
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        // buildPacket makes every outgoing packet a single byte, so the first byte is the whole
        // command.
        return packet.data[0];
    }

    @Override
    public void receiverTimeout(BasePacket packet) {
        printLog(">>>数据包超时了<<<");
        // Only the testConnected probe turns a timeout into a disconnected report; other timeouts
        // are just logged.
        if (packet.data[0] == BillCollectionKey.RESET_MACHINE
                && listener != null){
            listener.isConnected(false);
        }
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        return ByteUtils.byteArrayToHexStr(data);
    }

    @Override
    public long getPacketOperationTimeOut(BasePacket packet) {
        // Every packet gets the same 5000 ms, whatever its command.
        return 5000L;
    }

    /**
     * Collect success and collect fail go to onAcceptMoneyStatus, and every other one-byte code
     * goes to onMachineStatus.
     */
    private void handleStatus(byte status){
        if (status == BillCollectionKey.COLLECT_SUCCESS){ // 金额收取成功
            printLog(">>>纸币器金额成功<<<");
            if (listener != null){
                listener.onAcceptMoneyStatus(true);
            }
        }else if (status == BillCollectionKey.COLLECT_FAIL){ // 金额收取失败
            printLog(">>>纸币器金额失败<<<");
            if (listener != null){
                listener.onAcceptMoneyStatus(false);
            }
        }else { // 其他状态码
            // Logging happens only while a listener is set, and reserved codes 0x2B to 0x2E are
            // forwarded without a log line.
            if (listener != null){
                listener.onMachineStatus(status);
                if (status == BillCollectionKey.MOTOR_FAILURE){
                    printLog(">>>纸币器马达故障<<<");
                }else if (status == BillCollectionKey.CHECKSUM_ERROR){
                    printLog(">>>纸币器校验码故障<<<");
                }else if (status == BillCollectionKey.BILL_JAM){
                    printLog(">>>纸币器卡币<<<");
                }else if (status == BillCollectionKey.BILL_REMOVE){
                    printLog(">>>纸币器纸币移开<<<");
                }else if (status == BillCollectionKey.STACKER_OPEN){
                    printLog(">>>纸币器钱箱移开<<<");
                }else if (status == BillCollectionKey.SENSOR_PROBLEM){
                    printLog(">>>纸币器电眼故障<<<");
                }else if (status == BillCollectionKey.BILL_FISH){
                    printLog(">>>钓鱼<<<");
                }else if (status == BillCollectionKey.STACKER_PROBLEM){
                    printLog(">>>纸币器钱箱故障<<<");
                }else if (status == BillCollectionKey.BILL_REJECT){
                    printLog(">>>纸币器拒收<<<");
                }else if (status == BillCollectionKey.INVALID_COMMAND){
                    printLog(">>>无效指令<<<");
                }else if (status == BillCollectionKey.EXCEPTION_RECOVERED){
                    printLog(">>>纸币器异常情况结束<<<");
                }else if (status == BillCollectionKey.BUSY_STATUS){
                    printLog(">>>纸币器忙碌状态<<<");
                }else if (status == BillCollectionKey.ENABLE_MACHINE){
                    printLog(">>>纸币器处于正常收钞状态<<<");
                }else if (status == BillCollectionKey.DISABLE_MACHINE){
                    printLog(">>>纸币器处于禁止收钞状态<<<");
                }else if (status == BillCollectionKey.COMMUNICATION_FAILURE){
                    printLog(">>>纸币器与主控板通讯失败<<<");
                }else if (status == BillCollectionKey.ASK_COMMUNICATION){
                    printLog(">>>纸币器与主控板联通但未握手<<<");
                }
            }
        }
    }

    private void handleThreeBytePacket(byte first, byte second, byte third){
        // Three-byte form of the held-bill report, 0x81 0x8F type. The two-byte form 0x81 type is
        // handled in decode.
        if (first == BillCollectionKey.HOLD_BILL1
                && second == BillCollectionKey.HOLD_BILL2){
            // 进钞暂存并识别纸币类型信息返回
            handleMoneyType(third);
        }
    }

    private void handleMoneyType(byte moneyType){
        if (listener != null){
            // The byte is logged as signed decimal, so 0x42 prints 66.
            printLog(">>>纸币器收到类型为：" + moneyType + " 的纸币<<<");
            listener.onAcceptMoneyType(moneyType);
        }
    }

    /**
     * 纸币器串口对象回调接口
     */
    public interface OnBillCollectionListener {
        /**
         * 当前纸币器状态
         * @param status 纸币器返回的状态码
         */
        void onMachineStatus(byte status);

        /**
         * 接受到纸币器纸币类型
         * @param moneyType  0x40为1块面值纸币，0x41为5块面值纸币...
         */
        void onAcceptMoneyType(byte moneyType);

        /**
         * 纸币器接收纸币结果
         * @param status true 接收成功
         *               false 接收失败
         */
        void onAcceptMoneyStatus(boolean status);

        /**
         * 纸币器是否处在连接状态
         * @param connected
         */
        void isConnected(boolean connected);
    }

    /**
     * 设置纸币器串口对象回调
     * @param l
     */
    public void setOnBillCollectionListener(OnBillCollectionListener l){
        listener = l;
    }
}
