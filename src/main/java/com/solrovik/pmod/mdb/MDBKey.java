/*
 * Byte constants for MDB commands, sub-commands, status codes and peripheral addresses used when
 * building and reading packets. Coin commands occupy 0x08 to 0x0F and bill commands 0x30 to 0x37;
 * the coin reset command equals ADDRESS_ID_COIN (0x08) and the bill reset command equals
 * ADDRESS_ID_BILL_VALIDATOR (0x30).
 */
package com.solrovik.pmod.mdb;

public class MDBKey {
    /**
     * ACK is 0x00 and NAK is 0xFF, so a one-byte reply can be compared directly against either
     * one.
     */
    public static final byte ACK = (byte) 0x00;
    public static final byte NAK = (byte) 0xFF;

    public static final byte RET = (byte) 0xAA;

    public final static byte COIN_RESET = (byte) 0x08;
    public final static byte COIN_SETUP = (byte) 0x09;
    public final static byte COIN_TUBE_STATUS = (byte) 0x0A;
    public final static byte COIN_POLL = (byte) 0x0B;
    public final static byte COIN_COIN_TYPE = (byte) 0x0C;
    /**
     * MDBDevices uses this byte as the key for the 40 000 ms dispense timeout.
     */
    public final static byte COIN_DISPENSE = (byte) 0x0D;
    public final static byte COIN_EXPANSION_COMMAND = (byte) 0x0F;

    /**
     * Sub-command values for COIN_EXPANSION_COMMAND; they reuse small numbers, so they only make
     * sense alongside that command.
     */
    public final static byte COIN_EXPANSION_COMMAND_TURN_ON_FUNCTION = (byte) 0x01; // 开启功能
    public final static byte COIN_EXPANSION_COMMAND_SET_COIN_NUMBER = (byte) 0x06; //设置硬币个数


    /**
     * Status values overlap with command bytes (COIN_STATUS_RESET and COIN_RESET are both 0x08),
     * so which one a byte means depends on whether it is read from a reply or a command.
     */
    public final static byte COIN_STATUS_CHANGER_PAYOUT_BUSY = (byte)0x02;//如果返回这个值，机器正在执行我们发出的退款命令
    public final static byte COIN_STATUS_RESET = (byte)0x08;


    public final static byte BILL_RESET = (byte) 0x30;
    public final static byte BILL_SETUP = (byte) 0x31;
    public final static byte BILL_SECURITY = (byte)0x32;
    public final static byte BILL_POLL = (byte)0x33;
    public final static byte BILL_BILL_TYPE = (byte) 0x34;
    public final static byte BILL_ESCROW= (byte)0x35;
    public final static byte BILL_STACKER = (byte)0x36;
    public final static byte BILL_EXPANSION_COMMAND = (byte)0x37;

    /**
     * Sub-command values for BILL_EXPANSION_COMMAND.
     */
    public final static byte BILL_EXPANSION_COMMAND_QUERY_DEVICES_INFO = (byte) 0x00;
    public final static byte BILL_EXPANSION_COMMAND_SET_FEATURE = (byte) 0x01;
    public final static byte BILL_EXPANSION_COMMAND_QUERY_DEVICES_INFO_TWO = (byte) 0x02;

    /**
     * Bill status codes fall in three groups, 0x01 to 0x09, 0x10 to 0x12 and 0x21 to 0x2F; 0x01
     * and 0x02 are also coin-side values, so the device id must be known before a status is read.
     */
    public final static byte BILL_STATUS_DEFECTIVE_MOTOR = (byte) 0x01;   //电机故障
    public final static byte BILL_STATUS_SENSOR_PROBLEM = (byte) 0x02;    //传感器问题
    public final static byte BILL_STATUS_VALIDATOR_BUSY = (byte) 0x03;    //忙碌
    public final static byte BILL_STATUS_ROM_CHECKSUM_ERROR = (byte) 0x04;    //ROM校验错误
    public final static byte BILL_STATUS_VALIDATOR_JAMMED = (byte) 0x05;    //卡币
    public final static byte BILL_STATUS_VALIDATOR_WAS_RESET = (byte) 0x06;    //被重置
    public final static byte BILL_STATUS_BILL_REMOVED = (byte) 0x07;    //纸币被移除
    public final static byte BILL_STATUS_CASH_BOX_OUT_OF_POSITION = (byte) 0x08;    //钱箱位置不对
    public final static byte BILL_STATUS_VALIDATOR_DISABLED = (byte) 0x09;    //纸币器被禁用


    public final static byte BILL_STATUS_INVALID_ESCROW_REQUEST = (byte) 0x10;    //这是个错误码
    public final static byte BILL_STATUS_BILL_REJECTED = (byte) 0x11;    //纸币被拒收
    public final static byte BILL_STATUS_POSSIBLE_CREDITED_BILL_REMOVAL = (byte) 0x12;    //尝试过移除已入账的纸币

    public final static byte BILL_STATUS_ESCROW_REQUEST = (byte) 0x21;    //纸币被验证，现在可以收取
    public final static byte BILL_STATUS_DISPENSER_PAYOUT_BUSY = (byte) 0x22;    //找零
    public final static byte BILL_STATUS_DISPENSER_BUSY = (byte) 0x23;    //找零机忙碌
    public final static byte BILL_STATUS_DEFECTIVE_DISPENSER_SENSOR = (byte) 0x24;    //找零机传感器故障
    public final static byte BILL_STATUS_NOT_USED = (byte) 0x25;    //不用管
    public final static byte BILL_STATUS_DISPENSER_DID_NOT_START_OR_MOTOR_PROBLE = (byte) 0x26;    //退款没有开始
    public final static byte BILL_STATUS_DISPENSER_JAM = (byte) 0x27;    //退款卡币
    public final static byte BILL_STATUS_RECYCLER_ROM_CHECKSUM_ERROR = (byte) 0x28;    //找零机ROM校验和错误
    public final static byte BILL_STATUS_DISPENSER_DISABLED = (byte) 0x29;    //找零机禁用

    public final static byte BILL_STATUS_BILL_WAITING = (byte)0x2A;    //纸币被插入（？）

    public final static byte BILL_STATUS_FILLED_KEY_PRESSED = (byte) 0x2F;    //填充密钥按下

    /**
     * MDBDevices maps these addresses to bill, coin or cashless currency types, and decode treats
     * a frame whose first byte matches a registered address as an uplink.
     */
    public final static byte ADDRESS_ID_COIN = (byte)0x08;
    public final static byte ADDRESS_ID_BILL_VALIDATOR = (byte)0x30;
    public final static byte ADDRESS_ID_CASHLESS_ONE = (byte)0x10;

}
