/*
 * Converts between bytes, ints and text: unsigned widening, hex strings, big-endian splitting into
 * two, three or four bytes and joining two back, hex-text parsing and filtering to printable
 * bytes.
 */
package com.solrovik.serialportsdk.utils;

import java.io.ByteArrayOutputStream;

public class ByteUtils {

    /**
     * 无符号值 0..255
     */
    public static int byteToPositive(byte b) {
        return b & 0xFF;
    }

    /**
     * 大写十六进制，每字节两个字符，无分隔符
     */
    public static String byteArrayToHexStr(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02X", b & 0xFF));
        return builder.toString();
    }

    /**
     * 同上，字节之间以空格分隔，用于日志
     */
    public static String byteArrayToHexStrLabel(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0)
                builder.append(' ');
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 低16位拆分为 {高, 低}
     */
    public static byte[] splitIntBits(long value) {
        // E.g. 0x12345 gives {0x23, 0x45}; the 1 above bit 15 is lost.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToByteThree(int value) {
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] intToByteFour(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int doubleByteConvertInt(int[] values) {
        // Reverses splitIntBits for unsigned values, so {0x01, 0x2C} gives 300; it needs at least
        // two entries, each within 0..255, or the bits overlap.
        return (values[0] << 8) | values[1];
    }

    public static int[] copyByte(int[] values) {
        return values.clone();
    }

    /**
     * 十六进制文本（可含空格）转字节
     */
    public static byte[] assciToByte(byte[] text) {
        // Non-hex characters are removed first, so "0A 1b" parses to {0x0A, 0x1B}; the bytes are
        // decoded with the platform's default charset.
        String hex = new String(text).replaceAll("[^0-9A-Fa-f]", "");
        // An odd digit count drops the last lone digit, because the length is halved with integer
        // division.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    /**
     * 只保留可打印 ASCII 以及回车换行
     */
    public static byte[] fillerData(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            // Java bytes are signed, so 0x80 to 0xFF are negative and fail the range test; only
            // 0x20 to 0x7E, CR and LF remain, so a tab is removed.
            if ((b >= 0x20 && b < 0x7F) || b == '\r' || b == '\n')
                out.write(b);
        }
        return out.toByteArray();
    }
}
