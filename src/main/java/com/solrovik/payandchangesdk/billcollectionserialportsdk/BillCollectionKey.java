/*
 * Holds the one-byte codes of the bill collector's serial protocol as interface constants:
 * commands the host sends, status and bill-type bytes the device returns, and the first and second
 * bytes of the handshake and hold-bill packets. Every packet on the line is one to three of these
 * bytes.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

/**
 * 纸币器数据key集合
 *
 */
public interface BillCollectionKey {
    
    /**
     * Matches the longest packet, the three-byte hold packet 0x81 0x8F type, which is also the
     * largest length getPacketLength returns.
     */
    byte MAX_PACKET_LENGTH = 0X03;
    // ******************************
    /**
     * 纸币器主控板查询进出币单元状态
     */
    byte REQUEST_STATUS = 0X0C;
    /**
     * 纸币器主控板回复纸币器进币单元握手通讯
     */
    byte RESPONSE_COMMUNICATION = 0X02;
    /**
     * 纸币器主控板手动拒收纸币
     */
    byte RESPONSE_REJECT = 0X0F;
    /**
     * 纸币器主控板回复纸币器保持暂存
     */
    byte RESPONSE_HOLD = 0X18;
    /**
     * 纸币器主控板回复纸币器允许收钞
     */
    byte ENABLE_MACHINE = 0X3E;
    /**
     * 纸币器主控板回复纸币器禁止收钞
     */
    byte DISABLE_MACHINE = 0X5E;
    /**
     * 纸币器主控板回复纸币器复位(暂存纸币清空)
     */
    byte RESET_MACHINE = 0X30;
    // ******************************
    /**
     * 纸币器与主控板握手通讯
     */
    byte REQUEST_COMMUNICATION1 = (byte) 0X80;
    /**
     * Same value as HOLD_BILL2, so only the first byte tells a handshake (0x80) from a held bill
     * (0x81).
     */
    byte REQUEST_COMMUNICATION2 = (byte) 0X8F;
    /**
     * 纸币器进钞识别纸币类型
     */
    byte HOLD_BILL1 = (byte) 0X81;
    byte HOLD_BILL2 = (byte) 0X8F;
    /**
     * 纸币器以暂存方式返回纸币类型
     */
    byte BILL_TYPE1 = 0X40;
    /**
     * getParValueByMoneyType maps 0x40 to 0x45 to par values 1, 5, 10, 20, 50 and 100, in that
     * order.
     */
    byte BILL_TYPE2 = 0X41;
    byte BILL_TYPE3 = 0X42;
    byte BILL_TYPE4 = 0X43;
    byte BILL_TYPE5 = 0X44;
    byte BILL_TYPE6 = 0X45;
    /**
     * Seventh channel of the MYR, EUR and USD tables. It has no par value in
     * getParValueByMoneyType.
     */
    byte BILL_TYPE7 = 0X46;
    // ******************************
    /**
     * 纸币器进币单元收币成功
     */
    byte COLLECT_SUCCESS = 0X10;
    /**
     * 纸币器进币单元收币失败
     */
    byte COLLECT_FAIL = 0X11;

    // *************异常状态信息返回****************
    byte MOTOR_FAILURE = 0X20;
    byte CHECKSUM_ERROR = 0X21;
    byte BILL_JAM = 0X22;
    byte BILL_REMOVE = 0X23;
    byte STACKER_OPEN = 0X24;
    byte SENSOR_PROBLEM = 0X25;
    byte BILL_FISH = 0X27;
    byte STACKER_PROBLEM = 0X28;
    byte BILL_REJECT = 0X29;
    byte INVALID_COMMAND = 0X2A;
    /**
     * Reserved codes 0x2B to 0x2E are in neither isExceptionStatus nor isNormalStatus, so
     * validHead does not treat them as packet heads.
     */
    byte RESERVED_CODE1 = 0X2B;
    byte RESERVED_CODE2 = 0X2C;
    byte RESERVED_CODE3 = 0X2D;
    byte RESERVED_CODE4 = 0X2E;
    byte EXCEPTION_RECOVERED = 0X2F;

    /**
     * 0x26 lies inside the exception range but isExceptionStatus does not list it, nor
     * EXCEPTION_RECOVERED, so neither byte starts a packet.
     */
    byte COMMUNICATION_FAILURE = 0X26;
    // *************忙碌状态信息返回****************
    byte BUSY_STATUS = 0X71;

    /**
     * BillCollectionSerialPort reports this code through onMachineStatus whenever a 0x80 0x8F
     * handshake arrives; isNormalStatus also accepts it as a one-byte status.
     */
    byte ASK_COMMUNICATION = (byte) 0XA1;
}
