package com.solrovik.pmod;

/**
 * 外设初始化结果回调
 */
public interface DevicesInitListener {

    // 返回串口初始化成功
    void initSuccess(IDevices devices);

    // 返回串口初始化完成，是否成功需要通过该设备isInitDevices判断
    void initFinish(IDevices devices);

    // 返回串口初始化失败
    void initFail(IDevices devices);

}
