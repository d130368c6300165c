/*
 * Payment strategy that refuses a bill when accepting it would need change the devices cannot
 * make, and setAccountant must be called first. Completion is signalled once the user amount
 * reaches the price, and refunds run without a further check. Receiving cannot be opened while the
 * price is 0.
 */
package com.solrovik.pmod.cash.paymentstrategy;

import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ISellingStrategy;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.math.BigDecimal;

/**
 * 收款策略【严格收款】
 */
public class StrictReceivedSellingStrategy implements ISellingStrategy {

    private CashDevicesManager accountant;

    @Override
    public void setAccountant(CashDevicesManager accountant) {
        this.accountant = accountant;
    }

    @Override
    public void receivingMoney(IReceiverDevice device, double money) {
        // 判断【当前用户已经投的金额】加上【这次要投的金额】之后是否大于【商品价格】
        BigDecimal round1 = new BigDecimal(MoneyCalcUtils.doubleAdd(accountant.getUserAmount(), money) + "");
        if (round1.doubleValue() <= accountant.getPrice()) {
            device.receiveMoney();
        } else {
            // 判断找零 是否满足需求
            BigDecimal roundTemp = new BigDecimal(MoneyCalcUtils.doubleSubtract(round1.doubleValue(), accountant.getPrice()) + "");

            // 判断是否还可以继续接收
            boolean enoughForRefund =accountant.isCanRefundFinish(roundTemp.doubleValue());
            if (enoughForRefund) {
                device.receiveMoney();
            } else {
                device.rejectionMoney(2, money);
            }
        }
    }

    public void receivedMoney(double maxCanReceivedMoney) {
        if (accountant.getPrice() == 0.0) {
            return;
        }
        if (accountant.getUserAmount() >= accountant.getPrice()) {
            accountant.receivedMoneyFinish();
        }
    }

    @Override
    public void executionOfRefund(double changeMoney) {
        accountant.refundMoney();
    }

    @Override
    public void refundMoneyFinish(double balance) {
    }

    @Override
    public void transactionFinish() {
        accountant.clearAmount();
    }

    @Override
    public boolean isCanOpenReceived() {
        if (accountant.getPrice() == 0.0) {
            return false;
        }
        return true;
    }
}
