/*
 * Packs storey heights into consecutive two-byte pairs via splitIntBits, e.g. {300, 5} becomes
 * {0x01, 0x2C, 0x00, 0x05}; values over 0xFFFF lose their high bits.
 */
package com.solrovik.serialportsdk.utils;

public class LiftUtils {

    /**
     * 每层高度两字节，高字节在前
     */
    public static byte[] conversionStorey(int[] storeys) {
        byte[] result = new byte[storeys.length * 2];
        for (int i = 0; i < storeys.length; i++) {
            byte[] bits = ByteUtils.splitIntBits(storeys[i]);
            result[i * 2] = bits[0];
            result[i * 2 + 1] = bits[1];
        }
        return result;
    }
}
