/*
 * Builds and checks the hopper's 6-byte frames. Each frame holds a header, an address byte (MASTER
 * when sent, SLAVE when received), the machine number, a command, a data byte, and a checksum
 * equal to the low 8 bits of the sum of the first five bytes.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;

public class CoinsChangeUtil {
    /**
     * 构建一个数据包，其中data[3]为指令，data[4]为数据，data[5]是校验和
     * @return packet
     */
    public static BasePacket buildPacket(byte command, byte value) {
        byte[] data = new byte[6];
        data[0] = CoinChangeKey.HEADER;
        data[1] = CoinChangeKey.MASTER;
        data[2] = CoinChangeKey.MACHINE_NUMBER;
        data[3] = command;
        data[4] = value;
        // Adds the signed bytes into an int and casts back, which keeps the same low 8 bits as an
        // unsigned sum; for example, bytes that sum to 300 store 44.
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum+= data[i];
        }
        data[5] = (byte) sum;
        return new BasePacket(data);
    }
    /**
     * 获取指定协议对应的指令
     */
    public static byte getCommand(byte[] data) {
        // -1 marks null or short input for callers such as decode.
        if (data == null || data.length < CoinChangeKey.MIN_PACKET_LENGTH) {
            return -1;
        }
        return data[3];
    }

    public static int getPacketLength(byte[] data) {
        if (data == null || data.length < CoinChangeKey.MIN_PACKET_LENGTH) {
            return -1;
        }
        return data.length;
    }

    public static byte getPacketHeader(byte[] data) {
        if (data == null) {
            return -1;
        }
        return data[0];
    }

    public static byte getPacketHeaderTwo(byte[] data) {
        if (data == null) {
            return -1;
        }
        return data[1];
    }

    /**
     * 校验数据包的合法性
     */
    public static boolean checkPacket(byte[] data) {
        // The header byte is not checked here, because parseBuffer checks it before calling.
        if (data.length != 6) {
            return false;
        }
        if (data[1] != CoinChangeKey.SLAVE) {
            return false;
        }
        if (data[2] != CoinChangeKey.MACHINE_NUMBER) {
            return false;
        }
        byte checkSum = data[5];
        // Uses the same sum as buildPacket, compared after truncating it to a byte.
        byte sum = (byte) (data[0] + data[1] + data[2] + data[3] + data[4]);
        if (sum != checkSum) {
            return false;
        }
        return true;
    }

    public static byte getPacketData(byte[] data) {
        if (data == null || data.length < CoinChangeKey.MIN_PACKET_LENGTH) {
            return -1;
        }
        return data[4];
    }
}
