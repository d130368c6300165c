package com.solrovik.pmod.itcbillvalidator;

/**
 * Frame layout: recycler address, data length, controller address, seq, command, data bytes, then
 * FCC. The total length is 6 plus the data length.
 */
public class BVPacketFactory {


    /**
     * 构建Packet（无数据）
     *
     * @param deviceCode 命令码
     * @param seq        序号
     * @return
     */
    public static byte[] getSendPacket(byte deviceCode, int seq) {
        return getSendPacket(deviceCode, null, seq);
    }

    /**
     * 构建Packet（一个字节的数据）
     *
     * @param deviceCode
     * @param data
     * @param seq
     * @return
     */
    public static byte[] getSendPacket(byte deviceCode, byte data, int seq) {
        return getSendPacket(deviceCode, new byte[]{data}, seq);
    }

    /**
     * 构建Packet方法
     *
     * @param deviceCode 命令码
     * @param data       数据包，发送给指定设备的包
     * @param seq        序号
     * @return
     */
    public static byte[] getSendPacket(byte deviceCode, byte[] data, int seq) {
        // 初始化
        int length = data == null || data.length == 0 ? 0 : data.length;
        // FCC is the XOR of the five header bytes and the data. XOR ignores order, so putting data
        // first gives the same value.
        byte fcc = BVPacketUtils.getFCC(data,
                new byte[]{BVKey.BILL_RECYCLER_ADDRESS, (byte) length, BVKey.CONTROLLER_ADDRESS, (byte) seq, deviceCode});

        byte[] sendData = new byte[BVKey.MIN_PACKET_LENGTH + length];
        sendData[0] = BVKey.BILL_RECYCLER_ADDRESS;
        sendData[1] = (byte) length;
        sendData[2] = BVKey.CONTROLLER_ADDRESS;
        // seq域在动
        sendData[3] = (byte) seq;
        sendData[4] = deviceCode;

        int index = 5;
        if (length > 0) {
            for (; index < length + 5; index++) {
                sendData[index] = data[index - 5];
            }
        }
        // 填充FCC
        sendData[index] = fcc;

        return sendData;
    }

}
