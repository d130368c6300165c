/*
 * Bitwise reflected CRC-16 seeded with 0xFFFF, using polynomial 0xA001; the result fits in 16
 * bits, and empty input returns 0xFFFF.
 */
package com.solrovik.serialportsdk.verifys;

public class CrcCheck {

    /**
     * CRC-16/Modbus
     */
    public static int calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }
}
