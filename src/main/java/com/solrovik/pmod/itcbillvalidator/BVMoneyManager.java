/*
 * Holds the money state of one bill recycler session. It forwards stack, capacity and bill-type
 * calls to a BVReceivlingModule created in the constructor, and itself keeps two volatile amounts:
 * the money the user has inserted and the amount to be received. Each refund helper converts the
 * module's bills to integer values and passes them to RefundMoney.refund, then reads back whether
 * change is exact, the unpaid balance or the bills to pay out. isBigBalanceOfCosume combines both
 * sides to decide, before a bill is kept, whether the change it causes could be paid.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;

import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.util.ArrayList;
import java.util.List;

public class BVMoneyManager {

    // ================接收模块===================
    private BVReceivlingModule receivingModule;

    public byte[] canReceiptBillType;

    public BVMoneyManager(Context mContext) {
        receivingModule = new BVReceivlingModule(mContext);
        // Field initializers run before this body, so both logged amounts are always 0 here.
        BaseSerialPort.printLog("创建对象：接受金额：" + needReceiverMoney + " 当前金额：" + currentConsumerMoney);
    }


    /**
     * 进入接收模块
     */
    public void pressMoney(int moneyKey, double amount) {
        receivingModule.pressMoney(moneyKey, amount);
    }

    /**
     * 找零出钱
     */
    public BVRecyclingBillItem popupMoney() {
        return receivingModule.popupMoney();
    }

    /**
     * 获取接收模块的钞票数量
     */
    public int getNumberOfStack() {
        return receivingModule.getNumberOfStack();
    }

    public boolean hasNumberOfStack() {
        return receivingModule.hasNumberOfStack();
    }

    /**
     * 获取模块总金额
     */
    public double getAmountOfStack() {
        return receivingModule.getMoneyCountOfStack();
    }

    /**
     * 清空接收模块
     */
    public void clearStack() {
        receivingModule.clearStack();
    }

    /**
     * 获取接收模块的数据
     */
    public List<BVRecyclingBillItem> getReceivingModuleData() {
        return receivingModule.getReceivingModuleData();
    }

    /**
     * 模块中的货币是否可以去找零
     *
     * @param needExchangeMoney 需要找零的金额
     * @return
     */
    public boolean isCanRefuntMoney(double needExchangeMoney) {
        // Zero change always counts as payable, even with an empty module. Otherwise a null or
        // empty module list means nothing can be paid.
        if (needExchangeMoney == 0) {
            return true;
        }
        List<BVRecyclingBillItem> list = getReceivingModuleData();
        if (list == null || list.size() == 0) {
            return false;
        }
        // 解除依赖
        List<Integer> canUseCoins = new ArrayList<>();
        for (BVRecyclingBillItem parame : list) {
            // The int cast drops any fraction, and the *1 leaves the value unchanged, so a 5.5
            // bill counts as 5; needExchangeMoney is cut the same way.
            canUseCoins.add(new Integer((int) (parame.money * 1)));
        }
        RefundMoney.RefundResult result = RefundMoney.refund((int) (needExchangeMoney * 1), canUseCoins);
        // Only an exact refund counts, so leftover change of any size gives false.
        if (result.perfectRefund) {
            // 完美找零
            return true;
        } else {
            return false;
        }
    }

    /**
     * 计算找零后的余额
     *
     * @param needExchangeMoney 需要找零的金额
     * @return
     */
    public double calcBalanceOfRefund(double needExchangeMoney) {
        // 如果是0的话，直接返回0
        if (needExchangeMoney == 0) {
            return 0;
        }
        List<BVRecyclingBillItem> list = getReceivingModuleData();
        if (list == null || list.size() == 0) {
            return 0;
        }
        // 解除依赖
        List<Integer> canUseCoins = new ArrayList<>();
        for (BVRecyclingBillItem parame : list) {
            canUseCoins.add(new Integer((int) (parame.money * 1)));
        }
        RefundMoney.RefundResult result = RefundMoney.refund((int) (needExchangeMoney * 1), canUseCoins);

        // 可以找零的金额
        double moneyTemp = MoneyCalcUtils.doubleSubtract(needExchangeMoney, result.balance);
        return moneyTemp;
    }

    /**
     * 计算找零方式
     *
     * @param needExchangeMoney
     * @return
     */
    public synchronized List<Byte> getRefundExecuteStepList(double needExchangeMoney) {
        // Returns one command per module item, in the module's order, up to the last needed bill.
        // An item whose value is still needed gives a dispense step, and any other item gives a
        // transfer step. For example, a module holding 10, 5, 20 and change made of one 20 gives
        // TRANSFER, TRANSFER, DISPENSE.
        List<Byte> refundStepList = new ArrayList<>();
        List<BVRecyclingBillItem> list = getReceivingModuleData();
        if (list == null || list.size() == 0) {
            return refundStepList;
        }
        // 解除依赖
        List<Integer> canUseCoins = new ArrayList<>();
        for (BVRecyclingBillItem parame : list) {
            canUseCoins.add(new Integer((int) (parame.money * 1)));
        }

        RefundMoney.RefundResult result = RefundMoney.refund((int) (needExchangeMoney * 1), canUseCoins);

        // 需要找出的钞票
        List<Integer> billList = new ArrayList<>(result.list);
        if (billList.size() <= 0) {
            return refundStepList;
        }

        // 开始分发步骤 用最小的步骤去实现功能
        for (BVRecyclingBillItem parame : list) {
            // 转换成整数
            Integer count = new Integer((int) (parame.money));
            // count is boxed, so remove(count) removes one equal value, not the element at that
            // index. Two needed bills of the same value therefore match two separate module items.
            if (billList.contains(count)) {
                // 包含时
                billList.remove(count);
                refundStepList.add(BVKey.DISPENSE_THE_NUMBER_OF_BILLS);
                if (billList.size() == 0) {
                    return refundStepList;
                }
            } else {
                refundStepList.add(BVKey.TRANSFER_THE_NUMBER_OF_BILLS);
            }
        }

        // Reached only when some needed bills matched no module item, and the steps then cover
        // just the matched ones.
        return refundStepList;
    }

    public void setCanReceiptBillType(byte[] canReceiptBillType) {
        this.canReceiptBillType = canReceiptBillType;
    }

    /**
     * 设置回收模块的最大值
     *
     * @param count
     */
    public void setMaxCapacity(int count) {
        receivingModule.setMaxCapacity(count);
    }

    public int getMaxCapacity() {
        return receivingModule.getMaxCapacity();
    }

    /**
     * 回收模块是否满
     *
     * @return
     */
    public boolean isFull() {
        return receivingModule.isFull();
    }

    public boolean setReceiverMoneyType(byte high, byte low) {
        return receivingModule.setReceiverMoneyType(high, low);
    }

    public byte[] getReceiverMoneyType() {
        return receivingModule.getReceiverMoneyType();
    }

    /**
     * ============= 本地内存 ===================
     */
    // 当前用户投币的金额
    private volatile double currentConsumerMoney = 0;

    public double getCurrentConsumerMoney() {
        return currentConsumerMoney;
    }

    public void addConsumerMoney(double amount) {
        currentConsumerMoney += amount;
    }

    public void minusConsumerMoney(double amount) {
        currentConsumerMoney -= amount;
    }

    public void clearConsumerMoney() {
        currentConsumerMoney = 0;
    }


    /**
     * =============模块功能============
     */


    public double getAmountOfMoneyBox() {
        return receivingModule.getAmountOfMoneyBox();
    }

    /**
     * ================== 扩展属性 ===========
     */
    // 需要的接受模块的金额
    private volatile double needReceiverMoney = 0;

    public double getNeedReceiverMoney() {
        return needReceiverMoney;
    }

    public void setNeedReceiverMoney(double needReceiverMoney) {
        this.needReceiverMoney = needReceiverMoney;
    }

    // 当前金额是否收款完成
    public boolean isReceiveMoneyComplete() {
        // With a needed amount of 0, this is true at once.
        return needReceiverMoney <= currentConsumerMoney;
    }

    /**
     * This and the next method only compute a trial total and leave currentConsumerMoney
     * unchanged.
     */
    public double createAddTestConsumerMoney(double temp) {
        return currentConsumerMoney + temp;
    }

    public double createMinusTestConsumerMoney(double temp) {
        return currentConsumerMoney - temp;
    }

    public boolean addNumberToMoneyBox(double amount) {
        return receivingModule.addNumberToMoneyBox(amount);
    }

    public void release() {
    }

    // ===========================
    public boolean isSameRecyleMoney() {
        // A null or empty module counts as uniform. Otherwise every stored item must have the bill
        // type the module currently receives.
        List<BVRecyclingBillItem> list = getReceivingModuleData();
        if (list == null || list.size() == 0) {
            return true;
        }

        for (BVRecyclingBillItem parame : list) {
            if (parame.billType != getCurrentReceiverMoneyType()) {
                return false;
            }
        }
        return true;
    }

    public boolean isBigBalanceOfCosume(int code, int amountTemp, int boxFace) {
        // This is the change owed after inserting amountTemp, cast to int so any fraction is
        // dropped. For example, amountTemp 20, inserted 5 and needed 10 give 15.
        int needChineTemp = (int) (amountTemp + currentConsumerMoney - needReceiverMoney);
        if (needChineTemp == 0) {
            return false;
        }

        // 判断余款（投币后计算）
        if (needChineTemp < boxFace) {
            // Change smaller than boxFace never leads to rejection, whatever the module holds.
            return false;
        }

        BaseSerialPort.printLog("需要退款的金额：" + needChineTemp + "     receiverMoney = " + amountTemp + "   currentConsumerMoney = " + currentConsumerMoney + "   needReceiverMoney = " + needReceiverMoney);
        List<Integer> canUseCoins = new ArrayList<>();
        // The incoming bill can serve as change only if the module has room and its code matches
        // the bill type the module currently receives.
        if (!receivingModule.isFull() && code == receivingModule.getCurrentReceiverMoneyType()) {
            canUseCoins.add(amountTemp);
        }

        List<BVRecyclingBillItem> list = getReceivingModuleData();
        for (BVRecyclingBillItem parame : list) {
            canUseCoins.add(new Integer((int) (parame.money * 1)));
        }
        // Having nothing at all to pay change with counts as too much change.
        if (canUseCoins.size() == 0) {
            return true;
        }

        RefundMoney.RefundResult result = RefundMoney.refund(needChineTemp * 1, canUseCoins);
        BaseSerialPort.printLog("计算收款后，退款的具体数值：" + result);
        // Returns true only when change cannot be made exactly and the unpaid rest is at least
        // boxFace. With change 15 and boxFace 10, an exact refund gives false, a rest of 10 gives
        // true and a rest of 5 gives false.
        if (result.perfectRefund) {
            // 可以完美找零
            return false;
        } else {
            // 不可以找零
            if (result.balance >= boxFace) {
                // 钱退零失败，但是余款大于回收箱
                BaseSerialPort.printLog("剩余金额大于回收箱面额，这个钱咱不能要");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 维护币种
     *
     * @param isMaintain
     * @return
     */
    public boolean setSaveOnlyReceiverMoneyType(boolean isMaintain) {
        return receivingModule.setSaveOnlyReceiverMoneyType(isMaintain);
    }

    public boolean isSaveOnlyReceiverMoneyType() {
        return receivingModule.isSaveOnlyReceiverMoneyType();
    }

    /**
     * 自动进纸
     *
     * @param isOpen
     * @return
     */
    public boolean setOpenEasyInto(boolean isOpen) {
        return receivingModule.setOpenEasyInto(isOpen);
    }

    public boolean isOpenEasyInto() {
        return receivingModule.isOpenEasyInto();
    }

    public boolean clearToCashBox() {
        return receivingModule.clearToCashBox();
    }

    /**
     * 设置当前的接收钞票的类型，现在可接收钞票的类型通过另一个变量指定
     *
     * @param currentReceiverMoneyType
     */
    public boolean setCurrentReceiverMoneyType(int currentReceiverMoneyType) {
        return receivingModule.setCurrentReceiverMoneyType(currentReceiverMoneyType);
    }

    public int getCurrentReceiverMoneyType() {
        return receivingModule.getCurrentReceiverMoneyType();
    }
}
