package com.solrovik.currencymanager.roles;

/**
 * 对于一个完整的支付系统，收款是必定需要的过程
 */
public interface IAccountant {

    /**
     * 初始化收钞或者找零机器硬件
     */
    void initMachines();

    /**
     * 收款，奖收入的金额算入总金额
     * @param value 收入的金额
     */
    void receiptMoney(int value);

    /**
     * 找零硬币
     * @param value 需要找零的金额
     */
    void coinsDispenser(int value);

    /**
     * 找零纸币
     * @param value 需要找零的金额
     */
    void billDispenser(int value);

    /**
     * 统计来自一台机器获取的金额，用于是否完成此次付款服务的判断
     * @param action 操作成功的类型
     * @param value 本次操作的金额
     */
    void calculateSum(Action action, int value);

    /**
     * 退款
     * @param value 退款的金额
     */
    void refundMoney(int value);

    /**
     * 处理完成此次的交易服务
     */
    void closeTheDeal();

    /**
     * 回收在此次交易服务过程中使用的硬件资源
     */
    void recycle();
}
