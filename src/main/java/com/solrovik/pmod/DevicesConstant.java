/*
 * Fixed names that peripherals report through getDevicesName.
 * ExternalDevicesManager.getDevicesByName matches them by exact, case-sensitive equality. Two
 * refund result codes are kept alongside.
 */
package com.solrovik.pmod;

/**
 * 外设配置常量
 */
public interface DevicesConstant {

    String DEVICES_NAME_LOWER_COMPUTER = "LOWER_COMPUTER";//下位机

    String DEVICES_NAME_BR2300 = "BR2300";

    String DEVICES_NAME_CL168AF = "CL168AF";

    String DEVICES_NAME_MH245GA = "MH245GA";

    String DEVICES_NAME_GENIUS7 = "Genius7"; //纸币器

    String DEVICES_NAME_LX7 = "LX7";

    String DEVICES_NAME_KEYPAD = "KEYPAD";

    String DEVICES_NAME_MDB = "MDB";

    /**
     * BTHSSerialportManager.getDevicesName returns this, so it is the lookup key for that sensor.
     */
    String DEVICES_NAME_BTHS = "BTHS";

    // 点钞机
    String DEVICES_NAME_ACCOUNTANT = "CashDevices";

    int REFUND_STATE_SUCESS = 1;

    int REFUND_STATE_FAIL = 2;
}
