package com.solrovik.pmod;

import java.util.List;

/**
 * 外设管理类
 */
public interface IDevicesManager {

    // 初始化全部外设
    void initDevices();

    // 添加外设
    void addDevices(IDevices device);

    // 释放所有外设
    void releaseAllDevices();

    // 获取外设由名字
    IDevices getDevicesByName(String devicesName);

    // 获取外设集合
    List<IDevices> getAllDevices();
}
