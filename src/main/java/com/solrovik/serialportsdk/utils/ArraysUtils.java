/*
 * Copies a range of bytes into an int array one by one, widening each through byteToPositive, e.g.
 * (byte) 0x80 becomes 128.
 */
package com.solrovik.serialportsdk.utils;

public class ArraysUtils {

    /**
     * 按无符号值复制
     */
    public static void copyArryas(byte[] src, int srcPos, int[] dst, int dstPos, int length) {
        for (int i = 0; i < length; i++)
            dst[dstPos + i] = ByteUtils.byteToPositive(src[srcPos + i]);
    }
}
