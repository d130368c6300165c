/*
 * Pairs a status code with command bytes, storing the array reference as given.
 */
package com.solrovik.pmod.nayax;

public class NayaxVposResult {
    public int status;
    public byte[] commandVals;

    public NayaxVposResult(int status, byte[] commandVals) {
        this.status = status;
        this.commandVals = commandVals;
    }
}
