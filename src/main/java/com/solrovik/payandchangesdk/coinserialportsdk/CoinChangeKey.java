/*
 * Byte constants for the coin hopper serial protocol. They cover packet framing (header, master
 * and slave addresses, machine number, minimum length), request command codes, default data bytes,
 * and response and status codes. Some values repeat, such as 0x08 for PAY_OUT_FINISH and
 * STATUS_PRISM_SENSOR_FAILURE or 0x10 for MASTER, PAYOUT_REQUEST_COMMAND1 and
 * STATUS_SHAFT_SENSOR_FAILURE, so a byte's meaning depends on the field it is read from.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

public interface CoinChangeKey {
    // 一元一枚硬币
    int COIN_VALUE_UNIT = 1;

    /**
     * 保留字节
     */
    byte RESERVED = (byte) 0xff;

    /**
     * 箱中无硬币
     */
    byte HOPPER_NO_COINS = (byte) (0xf0 & 0xff);

    /**
     * 最小包长度
     */
    int MIN_PACKET_LENGTH = 6;

    /**
     * 包头
     */
    byte HEADER = 0x05;

    /**
     * 主机地址（固定值）
     */
    byte MASTER = (byte) (0x10 & 0xff);

    /**
     * 找零机地址（设备地址）
     */
    byte SLAVE = (byte) (0x01 & 0xff);

    /**
     * 机器号
     */
    byte MACHINE_NUMBER = (byte) (0x03 & 0xff);

    /**-----------------------------请求指令-----------------------------**/
    byte PAYOUT_REQUEST_COMMAND1 = (byte) (0x10 & 0xff);
    /**
     * Sent with data 0x00 by both sendStatusRequest and testConnected in CoinChangeManager.
     */
    byte STATUS_REQUEST = (byte) (0x11 & 0xff);
    byte RESET_REQUEST = (byte) (0x12 & 0xff);
    byte REMAINING_COINS = (byte) (0x13 & 0xff);
    /**
     * The payout command CoinChangeManager uses; its data byte carries the number of coins to pay
     * out.
     */
    byte PAYOUT_REQUEST_COMMAND2 = (byte) (0x14 & 0xff);
    /**
     * Sent with data 0x00 by sendEmptyCoinsBoxRequest.
     */
    byte EMPTY_LOPPER = (byte) (0x15 & 0xff);
    byte LOW_LEVEL_COIN = (byte) (0x16 & 0xff);

    /**-----------------------------默认接收/发送的数据-----------------------------**/
    byte DEFAULT_DATA_0x00 = (byte) (0x00 & 0xff);
    /**
     * Masking leaves 0xff unchanged, and the byte cast makes it -1, the same value as RESERVED;
     * CoinChangeManager sets it as the refund count before a reset.
     */
    byte DEFAULT_DATA_0xFF = (byte) (0xff & 0xff);

    /**
     * STATUS_RESPONSE 表示状态响应
     * 表示找零器的内部状态
     */
    byte STATUS_RESPONSE = (byte) (0x04 & 0xff);

    /**
     * STATUS_RESPONSE_LOW_LEVEL
     * 硬币不足时的响应状态
     */
    byte STATUS_RESPONSE_LOW_LEVEL = (byte) (0x02 & 0xff);

    /**
     * 找出一枚硬币的响应状态
     */
    byte PAY_ONE_COIN_RESPONSE = (byte) (0x07 & 0xff);

    /**
     * 用来响应硬币找零器找完硬币后，返回响应状态
     */
    byte PAY_OUT_FINISH = (byte) (0x08 & 0xff);

    /**
     * 消息响应
     */
    byte MESSAGE_RESPONSE = (byte) (0xAA & 0xff);

    /**
     * 忙状态
     */
    byte BUSY_STATUS = (byte) (0xbb & 0xff);

    /**
     * 电机发生故障
     */
    byte STATUS_MOTOR_PROBLEM = (byte) (0x00 & 0xff);

    /**
     * 光电传感器故障
     */
    byte STATUS_PRISM_SENSOR_FAILURE = (byte) (0x08 & 0xff);

    /**
     * 轴传感器故障
     */
    byte STATUS_SHAFT_SENSOR_FAILURE = (byte) (0x10 & 0xff);

    /**
     * 设备忙
     */
    byte STATUS_BUSY = (byte) (0x20 & 0xff);
    /**
     * 设备忙并且设备低币
     */
    byte STATUS_BUSY_LOW_COINS = (byte) (0x22 & 0xff);

    /**
     * 设备低币
     */
    byte STATUS_LOW_COINS = (byte) (0x02 & 0xff);
}
