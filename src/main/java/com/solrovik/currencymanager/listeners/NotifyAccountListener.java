package com.solrovik.currencymanager.listeners;

import com.solrovik.currencymanager.roles.Action;

/**
 * 通知会计接口监听
 *
 * 通知AccountantManager币值变化及金额接收状态
 *
 * CL168AFInsertCoinsMachine
 * MH245GADispenserMachine
 * BR2300BillValidatorMachine
 *
 */
public interface NotifyAccountListener {

    /**
     * action identifies the machine and direction. Receipt amounts are added to the accountant's
     * total and dispenser amounts subtracted.
     */
    void notifyAccountant(Action action, int money);

    /**
     * 上报硬币找零箱故障异常通知
     *
     * @param amount 找零金额
     * @param actual 实际找零
     * @param unsupported 漏洞找零金额
     */
    void notifyAccountantCoinDispenserFail(int amount, int actual, int unsupported);

    /**
     * 机器连接结果
     * @param machineName 机器型号
     */
    void machineInitialization(String machineName, boolean connected);
}
