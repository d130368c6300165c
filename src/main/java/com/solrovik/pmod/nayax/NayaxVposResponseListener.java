/*
 * Receives complete CRC-checked frames from NayaxVposBJSerialport, and packets whose reply timed
 * out.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.base.BasePacket;

public interface NayaxVposResponseListener {

    void decode(byte[] val);

    void timeout(BasePacket packets);
}
