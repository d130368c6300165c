/*
 * Checks and parses packets from the bill recycler and decodes their fields. checkPacket accepts a
 * reply only when three things hold. Its address bytes must be in reply order, its length must
 * equal six plus the data-length byte, and its last byte must equal the XOR of all the others.
 * getHeadIndex and getHeadCount locate reply starts in a buffer that may hold several packets. The
 * bill helpers turn value bytes into a number and test two-byte enable masks bit by bit.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.util.Log;

import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.Arrays;

/**
 * itc的数据包处理工具
 */
public class BVPacketUtils {


    /**
     * 获取FCC（帧校验）
     * FCC是整包数据的异或校验
     * <p>
     * FCC：全名frame check characters(帧校验字符)，异或校验（除去FCC本身）
     *
     * @param sendData 整包数据
     * @return FCC数据
     */
    public static byte getFCC(byte... sendData) {
        return getFCC(null, sendData);
    }

    /**
     * 获取FCC（帧校验）
     * FCC是整包数据的异或校验
     * <p>
     * FCC：全名frame check characters(帧校验字符)，异或校验（除去FCC本身）
     *
     * @param prefix   前置数据（建议放）
     * @param sendData 整包数据
     * @return FCC数据
     */
    public static byte getFCC(byte[] prefix, byte... sendData) {
        // If sendData has fewer than two bytes, the method returns -1 even when prefix holds data.
        // XOR does not depend on order, so the result equals the XOR over prefix followed by
        // sendData.
        if (sendData == null || sendData.length < 2) {
            return -1;
        }
        byte fcc = sendData[0];


        if (prefix != null && prefix.length > 0) {
            for (int i = 1; i < sendData.length; i++) {
                fcc = (byte) (fcc ^ sendData[i]);
            }
            for (int i = 0; i < prefix.length; i++) {
                fcc = (byte) (fcc ^ prefix[i]);
            }
        } else {
            for (int i = 1; i < sendData.length; i++) {
                fcc = (byte) (fcc ^ sendData[i]);
            }
        }
        return fcc;
    }

    /**
     * 获取返回数据的长度
     *
     * @param data 返回数据包
     * @return 数据的整包长度 不符合要求的值会返回 -1
     */
    public static int getPacketLength(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH || !checkReceiverPacketHead(data)) {
            return -1;
        }
        // For example, a data-length byte of 2 gives 6 + 2 = 8 bytes. A longer buffer still passes
        // here; only checkPacket demands an exact match.
        int length = BVKey.MIN_PACKET_LENGTH + data[1];
        // 防止长度不够
        if (data.length < length) {
            return -1;
        }
        return length;
    }

    /**
     * 效验包头 设备发送给主机一定是 01 ?? 03
     *
     * @param data
     * @return
     */
    public static boolean checkReceiverPacketHead(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return false;
        }
        // Replies carry CONTROLLER_ADDRESS at byte 0 and BILL_RECYCLER_ADDRESS at byte 2, the
        // reverse of what BVPacketFactory sends. Byte 1 is not checked.
        return data[0] == BVKey.CONTROLLER_ADDRESS && data[2] == BVKey.BILL_RECYCLER_ADDRESS;
    }

    /**
     * 数据包所执行的命令
     *
     * @param data
     * @return
     */
    public static byte getCommand(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return -1;
        }
        return data[4];
    }

    /**
     * 统计返回数据中包头出现的次数
     *
     * @param data 返回数据的包体
     * @return 包头的次数
     */
    public static int getHeadCount(byte[] data) {
        if (data == null || data.length < 3) {
            return 0;
        }
        int seq = 0;
        int length = data.length;
        for (int i = 0; i < length; i++) {
            // Every position holding CONTROLLER_ADDRESS with BILL_RECYCLER_ADDRESS two bytes later
            // is counted, wherever it lies in the buffer. The i + 2 < length test keeps the
            // look-ahead in bounds.
            if (data[i] == BVKey.CONTROLLER_ADDRESS && i + 2 < length && data[i + 2] == BVKey.BILL_RECYCLER_ADDRESS) {
                // 对数据包头的效验中，原效验 src=01 dst=03
                seq++;
            }
        }
        return seq;
    }

    /**
     * 获取下一个包头的位置
     */
    public static int getHeadIndex(byte[] data, int lastIndex) {
        if (data == null || data.length < 3 || data.length <= lastIndex) {
            return -1;
        }
        // The scan starts at lastIndex itself, so passing an index already found returns it again;
        // pass index + 1 to reach the next head.
        int index = lastIndex;
        int length = data.length;
        for (int i = index; i < length; i++) {
            if (data[i] == BVKey.CONTROLLER_ADDRESS && i + 2 < length && data[i + 2] == BVKey.BILL_RECYCLER_ADDRESS) {
                // 对数据包头的效验中，原效验 src=01 dst=03
                return i;
            }
        }
        return -1;
    }


    //  =======================  返回数据分析 =============================

    /**
     * 是否可用包（根据长度和fcc）
     *
     * @return
     */
    public static boolean checkPacket(byte[] data) {
        if (!checkReceiverPacketHead(data)) {
            return false;
        }
        // 包长度
        int length = getPacketLength(data);
        if (length == -1 || length != data.length) {
            return false;
        }
        // The check byte is left out of the XOR. For an 8-byte packet, bytes 0 to 6 are combined
        // and compared with byte 7.
        byte[] temp = new byte[length - 1];
        System.arraycopy(data, 0, temp, 0, temp.length);
        // 进行FCC校验
        if (getFCC(temp) != data[length - 1]) {
            return false;
        }
        return true;
    }

    /**
     * 获取返回数据体的长度（数据段，第二位）
     *
     * @param data 返回数据包
     * @return 数据段的长度
     */
    public static byte getPacketDataLength(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return -1;
        }
        return data[1];
    }

    /**
     * 获取数据段的字节流
     *
     * @param data 返回数据包
     * @return 数据段的字节流
     */
    public static byte[] getPacketData(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return null;
        }
        int length = getPacketDataLength(data);
        if (length == -1) {
            return null;
        }
        // A zero data length yields an empty array, not null. Otherwise data[1] bytes are copied
        // from offset 5, right after the command byte.
        if (length == 0) {
            return new byte[0];
        }
        byte[] tmpData = new byte[length];
        System.arraycopy(data, 5, tmpData, 0, tmpData.length);
        return tmpData;
    }

    /**
     * 包的序号
     *
     * @param data 返回数据包
     * @return 包序号
     */
    public static byte getSeq(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return -1;
        }
        return data[3];
    }

    /**
     * 是否是有效的回复
     *
     * @param data
     * @return true 是 ACK 或者 NAK 字段
     */
    public static boolean isACKOrNAK(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return false;
        }
        // Byte 4 holds the command, and only the two reply codes count.
        return data[4] == BVKey.NAK_MESSAGE || data[4] == BVKey.ACK_MESSAGE;
    }

    /**
     * 是否是 ACK 有效字段
     *
     * @return
     */
    public static boolean isACK(byte[] data) {
        if (data == null || data.length < BVKey.MIN_PACKET_LENGTH) {
            return false;
        }
        return data[4] == BVKey.ACK_MESSAGE;
    }

    // ======================= 获取具体内容 =============================

    /**
     * 获取钞票面额 2个字节
     *
     * @param bytes         两个字节的 面额
     * @param decimalPlaces 小数位 精度
     * @return
     */
    public static String getBillValues(byte[] bytes, int decimalPlaces) {
        String result = "";
        int value = 0;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if (bytes[i] != 0) {
                // The bytes combine big-endian, so the first of two bytes is shifted left by 8
                // bits. Zero bytes are skipped because they add nothing.
                value += ByteUtils.byteToPositive(bytes[i]) << 8 * (length - i - 1);
            }
        }
        if (decimalPlaces > 0) {
            // For example, a value of 300 with 2 decimal places gives "3.0", and with 0 places
            // gives "300".
            double scaled = value / Math.pow(10, decimalPlaces);
            result = scaled + "";
        } else {
            result = value + "";
        }
        if (result == null || result.trim().equals("")) {
            result = "0";
        }
        return result;
    }

    /**
     * 获取可以接收的钱钞类型
     *
     * @param countryCode 国家码
     * @param maxBalance  余额上限 面值
     * @return byte[]
     */
    public static byte[] getReceiverMoneyType(String countryCode, double maxBalance) {
        byte[] endData;
        // The result is high byte first, then low byte, matching canReceipt[0] and canReceipt[1]
        // in isCanReceiptMoney. Any other country code enables only the lowest bit of the low
        // byte, which isCanReceiptMoney maps to moneyValues[0].
        if (BVKey.COUNTRY_CODE_MTY.equals(countryCode)) {
            // 马来
            if (maxBalance <= 50) {
                // 小于等于50
                endData = new byte[]{0x00, 0x2F};
            } else {
                endData = new byte[]{0x00, 0x5F};
            }
        } else {
            endData = new byte[]{0x00, 0x01};
        }

        return endData;
    }

    /**
     * 是否可以接收
     *
     * @param moneyValues 支持的全部类型的钱
     * @param canReceipt  可接收的钱的类型，两个字节码
     * @param receiptMoney 需要被接受的钱
     * @return
     */
    public static boolean isCanReceiptMoney(double[] moneyValues, byte[] canReceipt, double receiptMoney) {
        Log.d("tag", "金额类型：" + Arrays.toString(moneyValues) + "，可接收类型：" + Arrays.toString(canReceipt) + "，当前金额：" + receiptMoney);

        // moneyValues must hold at least 16 entries unless a match comes earlier. The first exact
        // double match decides the result.
        for (int i = 0; i < 16; i++) {
            if (moneyValues[i] == receiptMoney) {
                Log.d("tag", "找到相对于金额，下标为" + i);
                // Indices 0 to 7 test bits 1 to 8 of the low byte canReceipt[1], and indices 8 to
                // 15 test bits 1 to 8 of canReceipt[0]. For example, index 9 tests bit 2 of
                // canReceipt[0].
                if (i + 1 > 8) {
                    Log.d("tag", "下标在8位以上");
                    // 高位  Byte 8位后是高位
                    return checkValueOfBit(canReceipt[0], i + 1 - 8);
                } else {
                    Log.d("tag", "下标在8位以下");
                    // 低位  Byte 8位前是低位
                    return checkValueOfBit(canReceipt[1], i + 1);
                }
            }
        }
        return false;
    }


    /**
     * 是否是可用的 那个 位值
     *
     * @param value 目标值
     * @param index 位置 1 << (index - 1);
     * @return
     */
    public static boolean checkValueOfBit(int value, int index) {
        if (index <= 0) {
            return false;
        }
        // index is 1-based, so index 1 tests the lowest bit. With value 0x2F, index 4 shifts by 3
        // to 5 and gives true, while index 5 shifts by 4 to 2 and gives false.
        return (value >> (index - 1) & 1) == 1;
    }

    public int getMaxOfRecyclingModule() {
        // This is an instance method, so it needs a BVPacketUtils object even though it only
        // returns the constant 30.
        return BVKey.MAX_RECYCLING_MODULE_CAPACITY;
    }

}
