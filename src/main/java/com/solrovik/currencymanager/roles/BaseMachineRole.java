package com.solrovik.currencymanager.roles;

import com.solrovik.currencymanager.listeners.NotifyAccountListener;

/**
 * 模拟的一个基础硬件通用接口，定义了一些最基本的硬件共有的操作
 */
public interface BaseMachineRole {

    /**
     * 初始化硬件连接串口等
     * @param comPath 串口文件路径
     * @param baudRate 波特率
     */
    void initMachine(String comPath, int baudRate);

    /**
     * 向机器发送询问状态的消息，以判断机器是否连接成功
     */
    void queryMachineConnected();

    /**
     * 查询机器是否已经连接成功
     * @return true 连接成功
     */
    boolean isMachineConnected();

    /**
     * 设置机器为可以收钞、找零的状态
     */
    void setMachineEnable();

    /**
     * 设置机器为禁止收钞、找零的状态
     */
    void setMachineDisable();

    /**
     * 设置硬件完成操作后的会话对象，在会话对象中会进行统计金额并且返回操作
     */
    void setNotifyAccountantListener(NotifyAccountListener accountant);

    /**
     * 回收硬件资源
     */
    void recycle();

    /**
     * 为硬件设置名称
     * @param name 硬件名称
     */
    void setMachineName(String name);

    /**
     * 获取硬件名称
     * @return 硬件名称
     */
    String getMachineName();
}
