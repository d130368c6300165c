/*
 * Protocol constants for the BTHS sensor. OP values tell listeners which request a reply or
 * timeout belongs to, and STATE values give its outcome. ADDRESS_1 marks where a frame starts, and
 * the FUNCTION values are a frame's second byte.
 */
package com.solrovik.pmod.bths;

public class BTHSKey {

    public static int OP_QUERY_BTHS = 1;                       //主动查询
    public static int OP_QUERY_TEMPERATURE_CORRECTION = 2;      //查询温度修正
    public static int OP_SET_TEMPERATURE_CORRECTION = 3;              //设置温度修正
    public static int OP_SET_ADDRESS = 4;              //设置地址
    public static int OP_SET_BAUDRATE = 5;              //设置波特率

    public static int STATE_SUCCESS = 1001;
    public static int STATE_FAIL = 1002;
    public static int STATE_TIMEOUT = 1003;

    public static byte ADDRESS_1 = 1;    //地址

    public static byte FUNCTION_03 = 3;
    public static byte FUNCTION_06 = 6;

    public static int MIN_PACKET_LENGTH = 7;

}
