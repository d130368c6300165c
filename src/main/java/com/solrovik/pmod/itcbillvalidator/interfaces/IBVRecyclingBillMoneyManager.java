package com.solrovik.pmod.itcbillvalidator.interfaces;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;

import java.util.List;

/**
 * 回收模块金额管理。
 */
public interface IBVRecyclingBillMoneyManager {
    /**
     * 存入金额
     *
     * @param billType 纸币类型
     * @param money    存入金额
     */
    void pressMoney(int billType, double money);

    /**
     * 出金
     */
    BVRecyclingBillItem popupMoney();

    /**
     * 找零纸币的张数
     *
     * @return 找零纸币的张数
     */
    int getNumberOfStack();

    /**
     * 是否还有钱出纸
     */
    boolean hasNumberOfStack();

    /**
     * 回收纸币存放的金额
     *
     * @return 回收纸币存放的金额
     */
    double getMoneyCountOfStack();

    /**
     * 清空回收纸币存放的金额
     */
    void clearStack();

    /**
     * Uses the same item type that pressMoney and popupMoney deal in.
     */
    List<BVRecyclingBillItem> getReceivingModuleData();

}
