package com.solrovik.currencymanager.roles;

/**
 * 拥有找零功能的硬件需要实现此接口
 */
public interface IDispenser extends BaseMachineRole {

    /**
     * 发送硬币找零通知
     * @param value 需要找零的金额
     */
    void toCoinDispenser(int value);

    /**
     * 发送纸币找零通知
     * @param value 需要找零的金额
     */
    void toBillDispenser(int value);

    /**
     * 找零功能失败的后续处理
     */
    void dispenserFail();

    /**
     * 设置此硬件功能中最小的面值
     * @param unit 最小化的面值
     */
    void setCoinValueUnit(int unit);
}
