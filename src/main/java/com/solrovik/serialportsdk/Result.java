/*
 * Mutable holder of a machine string, an int state, a seq string and int values; an array passed
 * to the varargs parameter is kept by reference.
 */
package com.solrovik.serialportsdk;

public class Result {
    public String machine;
    public int state;
    public String seq;
    public int[] commandVals;

    public Result(String machine, int state, String seq, int... commandVals) {
        this.machine = machine;
        this.state = state;
        this.seq = seq;
        this.commandVals = commandVals;
    }
}
