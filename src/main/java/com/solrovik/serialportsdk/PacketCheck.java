/*
 * Adds the bytes as unsigned values and keeps the low eight bits, so 0xFF plus 0x02 gives 0x01.
 */
package com.solrovik.serialportsdk;

/**
 * 校验和
 */
public class PacketCheck {

    public static int getPacketCrc(byte[] data) {
        int sum = 0;
        for (byte b : data)
            sum += b & 0xFF;
        return sum & 0xFF;
    }
}
