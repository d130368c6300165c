/*
 * Collects the byte values used in reader frames: head and end markers, command groups, command
 * types, content types and error codes. It also holds int result codes. All of these are public
 * static fields that are not final, so any code can reassign them at runtime.
 */
package com.solrovik.pmod.nayax;

public class NayaxVposKey {

    /**
     * Its hex text "42" is the pattern NayaxVposBJSerialport searches for when it looks for a
     * frame start.
     */
    public static byte PACKET_HEAD = 0x42;
    public static byte PACKET_END = 0x4B;

    /**
     * 信用卡操作指令
     */
    public static byte COMMAND_CREIDT_CARD = 0x10;
    /**
     * 纳亚克斯新指令
     */
    public static byte COMMAND_CREIDT_CARD_2 = 0x60;

    /**
     * setting 设置相关的可变长度的指令 bit5 0x20
     */
    public static byte COMMAND_VARIABLE_LENGHT = 0x20;

    /**
     * 纳亚克斯vpos信用卡指令
     */
    public static byte NONCASH_COMMAND_TYPE_ACK = 0x00;
    public static byte NONCASH_COMMAND_TYPE_RESET_DEVICE = 0x08;
    /**
     * RESET and REQUEST_ID share 0x10, and READER and CONTROL share 0x14, so a received byte
     * cannot tell either pair apart by value alone.
     */
    public static byte NONCASH_COMMAND_TYPE_RESET = 0x10;
    public static byte NONCASH_COMMAND_TYPE_POLL = 0x12;
    public static byte NONCASH_COMMAND_TYPE_READER = 0x14;
    public static byte NONCASH_COMMAND_TYPE_REQUEST_ID = 0x10;
    public static byte NONCASH_COMMAND_TYPE_ENABLE_OPERATION = 0x17;
    public static byte NONCASH_COMMAND_TYPE_INIT = 0x11;
    public static byte NONCASH_COMMAND_TYPE_TRANSACTION = 0x13;
    public static byte NONCASH_COMMAND_TYPE_CONTROL = 0x14;


    /**
     * Content type values are matched against payload byte 0, as returned by
     * NayaxVposBJUtils.getCommandContentType.
     */
    public static byte NONCASH_COMMAND_CONTENT_TYPE_ACK = 0x00;
    public static byte NONCASH_COMMAND_CONTENT_TYPE_INIT = 0x01;
    public static byte NONCASH_COMMAND_CONTENT_TYPE_CREDIT_CARD = 0x03;
    public static byte NONCASH_COMMAND_CONTENT_TYPE_PYA_OVERTIME = 0x04;

    public static byte NONCASH_COMMAND_CONTENT_TYPE_ENDSESSION = 0x07;
    public static byte NONCASH_COMMAND_CONTENT_TYPE_TRANSACTION_CANCEL = 0x06;
    public static byte NONCASH_COMMAND_CONTENT_TYPE_CANCEL_CARD_READ = 0X08;
    public static byte NONCASH_COMMAND_CONTENT_TYPE_COMPLETION_OF_PAYMENT = 0X05;
    /**
     * 指令顺序错误
     */
    public static byte NONCASH_CMD_OUT_OF_SEQUENCE = 0X0B;
    public static byte NONCASH_CMD_REQUEST_ID = 0X09;







    /**
     * 默认成功指令
     */
    public static int SUCCESS = 1001;
    /**
     * 默认失败指令
     */
    public static int FAIL = 1002;
    /**
     * 不存在配置信息
     */
    public static int ERROR_CODE_NO_GET_SETTINGS_DATA = 10001;


}
