/*
 * Holds the bill validator's SETUP answer as RVM920MDevicesManager parses it, including the bill
 * credit table used to price accepted bills, plus the latest stacker count; toString prints every
 * field except that count.
 */
package com.solrovik.pmod.mdb.type.billacceptor;

import java.util.Arrays;

public class BillAcceptorDeviceInfo {
    public int mdbVersion;        //1
    public int[] currencyCode = new int[2];         //2
    public int billScalingFactor;   //2
    public int decimalPlaces;       //1
    public int stackerCapacity;     //2
    public int billSecurityLevels;  //2
    public int escrowState;         //1
    /**
     * Replaced as a whole when SETUP is parsed; until then it holds 15 zeros.
     */
    public double billTypeCredit[] = new double[15];

    public int stackerNumber;       //数量

    @Override
    public String toString() {
        return "BillAcceptorDeviceInfo{" +
                "mdbVersion=" + mdbVersion +
                ", currencyCode=" + Arrays.toString(currencyCode) +
                ", billScalingFactor=" + billScalingFactor +
                ", decimalPlaces=" + decimalPlaces +
                ", stackerCapacity=" + stackerCapacity +
                ", billSecurityLevels=" + billSecurityLevels +
                ", escrowState=" + escrowState +
                ", billTypeCredit=" + Arrays.toString(billTypeCredit) +
                '}';
    }
}
