/*
 * Holds the coin changer's setup data as parsed from its setup reply: version, currency code,
 * scaling values, routing bytes and the face value of each of the 15 coin types.
 */
package com.solrovik.pmod.mdb.type.coinchanger;

import java.util.Arrays;

public class CoinAcceptorDeviceInfo {
    public int mdbVersion;                          // 关于 mdb 版本
    public int[] currencyCode = new int[2];         // 货币代码
    public int coinScalingFactor;                   // 实际值的比例因子
    public int decimalPlaces;                       // 比例因子的小数位数
    public int[] coinTypeRouting = new int[2];      // 硬币分拣能力

    /**
     * The index is the coin type; a value of 0 is skipped by getTubeInfo.
     */
    public double[] coinTypeCredit = new double[15];    // 各种类硬币面值
    public int coinType;                            // 硬币种类

    @Override
    public String toString() {
        return "CoinAcceptorDeviceInfo{" +
                "mdbVersion=" + mdbVersion +
                ", currencyCode=" + Arrays.toString(currencyCode) +
                ", coinScalingFactor=" + coinScalingFactor +
                ", decimalPlaces=" + decimalPlaces +
                ", coinTypeRouting=" + Arrays.toString(coinTypeRouting) +
                ", coinTypeCredit=" + Arrays.toString(coinTypeCredit) +
                ", coinType=" + coinType +
                '}';
    }
}
