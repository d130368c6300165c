/*
 * Holds the latest tube reading: two full-status bytes and 16 coin counts, where the tube index
 * equals the coin type.
 */
package com.solrovik.pmod.mdb.type.coinchanger;

import java.util.Arrays;

/**
 * 硬币管道状态
 */
public class CoinTubeStatus {
    public int[] tubeFullStatus = new int[2];   // 管道是否满
    public int[] tubeStatus = new int[16];      // 各个品种硬币数量

    @Override
    public String toString() {
        return "CoinTubeStatus{" +
                "tubeFullStatus=" + Arrays.toString(tubeFullStatus) +
                ", tubeStatus=" + Arrays.toString(tubeStatus) +
                '}';
    }
}
