/*
 * Pairs a bill type code with its face value; BVMoneyPreferences saves lists of these as text and
 * rebuilds them on load.
 */
package com.solrovik.pmod.itcbillvalidator.entity;

/**
 * 回收模块数据对象
 */
public class BVRecyclingBillItem {

    public int billType;// 纸币类型

    public double money;// 纸币面值

    public BVRecyclingBillItem(int billType, double money) {
        this.billType = billType;
        this.money = money;
    }

    @Override
    public String toString() {
        return "RecyclingBillItem{" +
                "billType=" + billType +
                ", money=" + money +
                '}';
    }

}
