/*
 * Static helpers that split the sensor's byte stream into frames: they find and count ADDRESS_1
 * bytes, read the function byte, and derive a frame's length from that byte.
 */
package com.solrovik.pmod.bths;

public class BTHSPacketUtils {

    // 获取包头下标
    public static int getHeadIndex(byte[] data, int startIndex) {
        // Null input, fewer than MIN_PACKET_LENGTH bytes or a start at or past the end gives -1,
        // which parseBuffer treats as not enough data yet.
        if (data == null || data.length < BTHSKey.MIN_PACKET_LENGTH || data.length <= startIndex) {
            return -1;
        }
        for (int i = startIndex, length = data.length; i < length; i++) {
            if (data[i] == BTHSKey.ADDRESS_1) {
                return i;
            }
        }
        return 0;
    }

    public static int getPacketLength(byte[] data) {
        if (data[1] == BTHSKey.FUNCTION_06) {
            return 8;
        } else if (data[1] == BTHSKey.FUNCTION_03) {
            // A function 03 reply has a byte count at index 2, then that many data bytes and two
            // CRC bytes; for example, a count of 4 gives 3 + 4 + 2 = 9.
            return data[2] + 5;
        }
        return 0;
    }

    public static int getHeadCount(byte[] data) {
        int num = 0;
        if (data == null || data.length < BTHSKey.MIN_PACKET_LENGTH) {
            return num;
        }
        for (byte tmp : data) {
            if (tmp == BTHSKey.ADDRESS_1)
                num++;
        }
        return num;
    }

    public static byte getCommand(byte[] data) {
        if (data == null || data.length < BTHSKey.MIN_PACKET_LENGTH) {
            return -1;
        }
        return data[1];
    }
}
