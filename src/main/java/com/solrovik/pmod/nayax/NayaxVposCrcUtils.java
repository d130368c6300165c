/*
 * Produces a frame's two CRC bytes by running the shared CRC-16 over the data and splitting its
 * low 16 bits.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.verifys.CrcCheck;

public class NayaxVposCrcUtils {

    /**
     * 两字节CRC，高字节在前
     */
    public static byte[] getCrc(byte[] data) {
        return ByteUtils.splitIntBits(CrcCheck.calcCrc16(data));
    }
}
