package com.solrovik.pmod;

import com.solrovik.serialportsdk.SerialportEventListener;

/**
 * 外设管理接口
 */
public interface IDevices {

    // 开始初始化串口
    void initDevice();

    // 是否初始化成功
    boolean isInitDevices();

    // 检测外设是否连接
    void checkConnected();

    // 设置外设初始化参数
    void setInitParse(String serialPort, int baudRate);

    // 释放外设
    void releaseDevice();

    // 外设名称
    String getDevicesName();

    // 初始化监听
    void setDevicesInitListener(DevicesInitListener listener);

    // 设置通信监听
    void setSerialportEventListener(SerialportEventListener listener);
}
