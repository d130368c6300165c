/*
 * Static helpers that define the framing rules: which bytes may start a packet, how long a packet
 * is from its first bytes, whether a cut-out packet is acceptable, and which par value a bill type
 * maps to. BillCollectionSerialPort's parseBuffer uses getHeadCount, getHeadIndex, getPacketLength
 * and checkPacket in that order, and the manager uses buildPacket and getParValueByMoneyType.
 * checkPacket and getPacketLength share the same branch structure, so a change to one packet shape
 * has to be made in both.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;

/**
 * 纸币器工具类
 *
 */
public class BillCollectionUtil {

    /**
     * 建立纸币器数据包
     * @param command 纸币器命令
     * @return
     */
    public static BasePacket buildPacket(byte command){
        // A one-byte packet, whose data[0] is what getPacketCommand and receiverTimeout read back.
        byte[] data = new byte[]{command};
        return new BasePacket(data);
    }

    public static boolean checkPacket(byte[] data){
        if (data != null && data.length >= 1){
            byte first = data[0];
            // Examples: {0x81,0x8F,0x42} and {0x81,0x42} pass; {0x81,0x8F} fails for lack of a
            // third byte, and {0x81,0x8F,0x50} fails because 0x50 is no bill type.
            if (first == BillCollectionKey.HOLD_BILL1){ // 暂存纸币类型为2或3个字节
                if (data.length >= 2){
                    byte second = data[1];

                    if (second == BillCollectionKey.HOLD_BILL2){
                        // 第三个字节为金额类型
                        if (data.length >= 3
                                && isBillType(data[2])){
                            return true;
                        }
                    }else { // 判断第二个字节是否为纸币类型码
                        if (isBillType(second)){
                            return true;
                        }
                    }
                }
                return false;
            }else if (first == BillCollectionKey.REQUEST_COMMUNICATION1){ // 握手通信为2个字节
                if (data.length >= 2){
                    if (data[1] == BillCollectionKey.REQUEST_COMMUNICATION2){
                        return true;
                    }
                }
                return false;
            }else if (isExceptionStatus(first) // 异常状态以下状态为1个字节
                    || first == BillCollectionKey.COLLECT_SUCCESS
                    || first == BillCollectionKey.COLLECT_FAIL
                    || isNormalStatus(first)){
                return true;
            }
            // Any other first byte passes when there are one to three bytes, so {0x2B} is accepted
            // here even though validHead does not treat 0x2B as a head.
            return data != null && data.length > 0 && data.length <= 3;
        }
        return false;
    }

    /**
     * 纸币类型码 BILL_TYPE1..BILL_TYPE7
     */
    private static boolean isBillType(byte moneyType) {
        // Byte comparison is signed, and 0x40 to 0x46 are positive, so bytes from 0x80 up are
        // negative and fall below the range.
        return moneyType >= BillCollectionKey.BILL_TYPE1 && moneyType <= BillCollectionKey.BILL_TYPE7;
    }

    /**
     * 通过金额类型码获取金额
     * @param moneyType
     * @return 为0时，无该类型
     */
    public static int getParValueByMoneyType(byte moneyType){
        // Returns 0 for any unknown type, including BILL_TYPE7.
        if (moneyType == BillCollectionKey.BILL_TYPE1){ // 0x40为1块面值纸币
            return 1;
        }else if (moneyType == BillCollectionKey.BILL_TYPE2){ // 0x41为5块面值纸币
            return 5;
        }else if (moneyType == BillCollectionKey.BILL_TYPE3){ // 0x42为10块面值纸币
            return 10;
        }else if (moneyType == BillCollectionKey.BILL_TYPE4){ // 0x43为20块面值纸币
            return 20;
        }else if (moneyType == BillCollectionKey.BILL_TYPE5){ // 0x44为50块面值纸币
            return 50;
        }else if (moneyType == BillCollectionKey.BILL_TYPE6){ // 0x45为100块面值纸币
            return 100;
        }
        return 0;
    }

    /**
     * 是否是异常状态
     * @param code
     * @return
     */
    public static boolean isExceptionStatus(byte code){
        // Covers 0x20 to 0x25 and 0x27 to 0x2A only; 0x26, the reserved 0x2B to 0x2E and 0x2F are
        // left out.
        switch (code){
            case BillCollectionKey.MOTOR_FAILURE:
            case BillCollectionKey.CHECKSUM_ERROR:
            case BillCollectionKey.BILL_JAM:
            case BillCollectionKey.BILL_REMOVE:
            case BillCollectionKey.STACKER_OPEN:
            case BillCollectionKey.SENSOR_PROBLEM:
            case BillCollectionKey.BILL_FISH:
            case BillCollectionKey.STACKER_PROBLEM:
            case BillCollectionKey.BILL_REJECT:
            case BillCollectionKey.INVALID_COMMAND:
                return true;
            default:
                return false;
        }
    }

    /**
     * 是否是正常状态
     * @param code
     * @return
     */
    public static boolean isNormalStatus(byte code){
        // Listing HOLD_BILL1 here makes 0x81 a head in validHead; checkPacket and getPacketLength
        // test 0x81 before they reach this call.
        switch (code){
            case BillCollectionKey.BUSY_STATUS:
            case BillCollectionKey.ENABLE_MACHINE:
            case BillCollectionKey.DISABLE_MACHINE:
            case BillCollectionKey.HOLD_BILL1:
            case BillCollectionKey.ASK_COMMUNICATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * 获取包头index，可能会有多个包头，只以第一个为准
     * @param buf
     * @param start
     * @return
     */
    public static int getHeadIndex(byte[] buf,int start){
        // Returns the first head at or after start, or -1 for null, empty or a start past the end.
        // Example: {0x00,0x05,0x3E} from 0 gives 2.
        if (buf == null
                || buf.length < 1
                || buf.length <= start ){
            return -1;
        }
        int length = buf.length;
        for (int i = start; i < length; i++){
            if (validHead(buf[i])){
                return i;
            }
        }
        return -1;
    }

    /**
     * 判断是否有有效的包头
     * @param b
     * @return
     */
    public static boolean validHead(byte b){
        // A head is 0x80, a listed exception or normal code, 0x10 or 0x11. Bill-type bytes and
        // 0x8F never qualify, so the second and third bytes of multi-byte packets are not mistaken
        // for heads.
        if (b == BillCollectionKey.REQUEST_COMMUNICATION1
            || isExceptionStatus(b)
            || isNormalStatus(b)
            || b == BillCollectionKey.COLLECT_SUCCESS
            || b == BillCollectionKey.COLLECT_FAIL){
            return true;
        }
        return false;
    }

    /**
     * 获取包头的数量
     * @param buf
     * @return
     */
    public static int getHeadCount(byte[] buf){
        if (buf == null
                || buf.length < 1){
            return 0;
        }
        // Counts every head byte anywhere in the buffer. parseBuffer only tests whether the count
        // is above zero.
        int count = 0;
        for (byte b : buf){
            if (validHead(b)){
                count ++;
            }
        }
        return count;
    }

    /**
     * 获取该包长度
     * @param data
     * @return 包长度，包头不符时返回0，无法确定时返回-1
     */
    public static int getPacketLength(byte[] data){
        // Returns 3 for 0x81 0x8F type, 2 for 0x81 type or 0x80 0x8F, 1 for a one-byte status, -1
        // when the bytes so far are too few or don't fit a shape, and 0 when the first byte is no
        // head.
        if (data != null && data.length >= 1){
            byte first = data[0];
            if (first == BillCollectionKey.HOLD_BILL1){ // 暂存纸币类型为2或3个字节
                if (data.length >= 2){
                    byte second = data[1];
                    if (second == BillCollectionKey.HOLD_BILL2){
                        // 第三个字节为金额类型
                        if (data.length >= 3
                                && isBillType(data[2])){
                            return 3;
                        }
                    }else { // 判断第二个字节是否为纸币类型码
                        if (isBillType(second)){
                            return 2;
                        }
                    }
                }
                // Example: {0x81} alone gives -1 because the second byte has not arrived yet, and
                // so does {0x81,0x20}, whose second byte is neither 0x8F nor a bill type.
                return -1;
            }else if (first == BillCollectionKey.REQUEST_COMMUNICATION1){ // 握手通信为2个字节
                if (data.length >= 2){
                    if (data[1] == BillCollectionKey.REQUEST_COMMUNICATION2){
                        return 2;
                    }
                }
                return -1;
            }else if (isExceptionStatus(first) // 异常状态以下状态为1个字节
                    || first == BillCollectionKey.COLLECT_SUCCESS
                    || first == BillCollectionKey.COLLECT_FAIL
                    || isNormalStatus(first)){
                return 1;
            }
            // Only reached for a first byte that validHead rejects, so parseBuffer, which calls
            // this with a head at index 0, never sees 0.
            return 0;
        }
        return -1;
    }
}
