/*
 * Tracks one cash transaction across a note machine, a coin acceptor and a coin dispenser, all
 * behind one shared instance. A caller sets the amount due with receiptMoney, which enables both
 * accepting machines. Each machine then reports through notifyAccountant into calculateSum, which
 * adds received money to sum and subtracts money paid out. Once sum reaches price the receivers
 * are disabled, and change or refunds go through toDispenserAlgorithm: the note machine pays what
 * it can and the coin dispenser gets the rest. Results reach the CurrencyResultListener through a
 * main-looper Handler, and the operation field decides whether payouts are reported as change or
 * refund. Until the init*Machine methods run, every machine field is null and the payment methods
 * skip it.
 */
package com.solrovik.currencymanager;

import android.os.Handler;
import android.os.Looper;

import com.solrovik.BaseApplication;
import com.solrovik.currencymanager.listeners.CurrencyConnectionListener;
import com.solrovik.currencymanager.listeners.CurrencyResultListener;
import com.solrovik.currencymanager.listeners.MoneyListener;
import com.solrovik.currencymanager.listeners.NotifyAccountListener;
import com.solrovik.currencymanager.machines.BR2300BillValidatorMachine;
import com.solrovik.currencymanager.machines.CL168AFInsertCoinsMachine;
import com.solrovik.currencymanager.machines.MH245GADispenserMachine;
import com.solrovik.currencymanager.roles.Action;
import com.solrovik.currencymanager.roles.IAccountant;
import com.solrovik.currencymanager.roles.IDispenser;
import com.solrovik.currencymanager.roles.IReceipt;
import com.solrovik.currencymanager.roles.Operation;

import java.util.HashMap;

/**
 * AccountantManager 负责接收支付金额，加钱，检测金额是否足够，退款等功能。
 */
public class AccountantManager implements MoneyListener, NotifyAccountListener, IAccountant {

    /**
     * 接收钱的机器
     */
    private IReceipt receipt;
    /**
     * The note machine both takes and pays out notes, so it is kept apart from receipt and
     * dispenser, which hold the coin machines. It is held as its concrete type so refunds can call
     * calcBalanceOfRefund.
     */
    private BR2300BillValidatorMachine billValidator;

    /**
     * 出钱的机器
     */
    private IDispenser dispenser;
    /**
     * 需要支付的总金额
     */
    private int price = 0;
    /**
     * 已收到的金额币值
     */
    private volatile int sum = 0;

    /**
     * Every posted runnable checks this again for null, because it can be cleared between posting
     * and running.
     */
    private CurrencyResultListener resultListener;
    /**
     * Gets connection reports directly on the calling thread, without going through the
     * main-thread Handler.
     */
    private CurrencyConnectionListener connectionListener;
    /**
     * 当前操作：CHANGE 找零，REFUND 退款
     */
    private Operation operation = Operation.CHANGE;

    /**
     * Set only by initMachines; nothing in this class reads it.
     */
    public boolean isInitAllMachines = false;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread the
     * machine reports arrive on.
     */
    private Handler handler;

    public void setCurrencyResultListener(CurrencyResultListener listener) {
        resultListener = listener;
    }

    public void setCurrencyConnectionListener(CurrencyConnectionListener listener) {
        connectionListener = listener;
    }

    private AccountantManager() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The instance is built when getInstance first touches this holder class, and JVM class
     * initialization makes that happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static AccountantManager instance = new AccountantManager();
    }

    public static AccountantManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Entry point for machine money reports; calculateSum's lock orders them with the
     * coin-dispenser failure path.
     */
    @Override
    public void notifyAccountant(Action action, int money) {
        calculateSum(action, money);
    }

    @Override
    public synchronized void notifyAccountantCoinDispenserFail(int amount, int actual, int unsupported) {
        System.out.println("会计收到通知：硬币找零箱没有硬币，缺漏找零" + unsupported + "元");
        // Taking the coins paid out and the undispensed amount off sum lets sum reach zero even
        // though not every coin was paid out. The deal is then closed.
        sum -= actual + unsupported;
        postCoinDispenserFail(amount, actual, unsupported);
        // Only the two receiving machines are disabled here; the dispenser is left as it was.
        closeTheDeal();
    }

    @Override
    public void machineInitialization(String machineModel, boolean connected) {
        if (connectionListener != null) {
            connectionListener.onMachinesConnectResult(machineModel, connected);
        }
    }

    @Override
    public int getReceiverMoney() {
        return sum;
    }

    @Override
    public int getPrice() {
        return price;
    }

    @Override
    public void initMachines() {
        isInitAllMachines = true;
    }

    /**
     * Starts a sale. price is replaced but sum is not reset, so money left over counts toward the
     * new price unless recycle or setSum cleared it: with 20 left and price 50, a 30 coin
     * completes the sale. Each receiver is enabled only when it reports connected.
     */
    @Override
    public void receiptMoney(int money) {
        System.out.println("会计收到通知：这次交易的总金额为：" + money);
        price = money;
        if (billValidator != null && billValidator.isMachineConnected()) {
            billValidator.setMachineEnable();
        }
        if (receipt != null && receipt.isMachineConnected()) {
            receipt.setMachineEnable();
        }
    }

    /**
     * With no connected dispenser it posts a failure with money -1 and drained true, as change or
     * refund by the current operation. Amounts above 100 are not sent to the dispenser but
     * reported as a coin failure with nothing paid: 150 gives onCoinDispenserFail(150, 0, 150),
     * and sum is not changed on that path.
     */
    @Override
    public void coinsDispenser(int money) {
        if (dispenser == null || !dispenser.isMachineConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener == null) return;
                    if (operation == Operation.CHANGE) {
                        resultListener.onDispenserResult(Action.COIN_DISPENSER, false, -1, true);
                    } else {
                        resultListener.onRefundResult(Action.COIN_DISPENSER, false, -1, true);
                    }
                }
            });
            return;
        }

        if (money <= 100) {
            dispenser.toCoinDispenser(money);
        } else {
            postCoinDispenserFail(money, 0, money);
        }
    }

    /**
     * Checks only for null; toDispenserAlgorithm does the connection test before calling here.
     */
    @Override
    public void billDispenser(int money) {
        if (billValidator != null) {
            billValidator.toBillDispenser(money);
        }
    }

    /**
     * Synchronized so reports from different machine threads update sum one at a time. Payout
     * actions subtract and receipt actions add through addMoney; any other Action is ignored. Note
     * payouts use the absolute value, so a report of -20 or 20 lowers sum by 20.
     */
    @Override
    public synchronized void calculateSum(Action action, int money) {
        if (action == Action.COIN_DISPENSER) {
            System.out.println("会计收到通知：硬币找零了" + money + "元");
            sum -= money;
            postDispenserResult(action, money);
        } else if (action == Action.COIN_RECEIPT) {
            System.out.println("会计收到通知：硬币收款了" + money + "元");
            addMoney(money);
        } else if (action == Action.BILL_DISPENSER) {
            System.out.println("会计收到通知：纸币找零了" + Math.abs(money) + "元");
            sum -= Math.abs(money);
            postDispenserResult(action, Math.abs(money));
        } else if (action == Action.BILL_RECEIPT) {
            System.out.println("会计收到通知：纸币收款了" + money + "元");
            addMoney(money);
        }
    }

    /**
     * Runs under calculateSum's lock. The sale completes at sum >= price, so overpaying still
     * closes it: with price 50 and sum 40, a 20 note gives 60, success is posted and the receivers
     * are disabled; a 5 coin instead gives 45, logs 5 short and posts false. With price 0 any
     * receipt completes.
     */
    private void addMoney(int money) {
        sum += money;
        if (sum >= price) {
            postReceiptResult(true);
            closeTheDeal();
        } else {
            System.out.println("还差" + (price - sum) + "元");
            postReceiptResult(false);
        }
    }

    /**
     * 找零算法，优先找零纸币，余下的金额用硬币找零
     *
     * @param operation 当前操作：找零或退款
     * @param money 金额
     */
    public void toDispenserAlgorithm(Operation operation, int money) {
        // 退款金额大于0 才做找零处理
        if (money > 0) {
            // Set before any payout because the posted results read operation when they run,
            // choosing the change or refund callback.
            this.operation = operation;
            boolean dispenserConnected = dispenser != null && dispenser.isMachineConnected();
            boolean billValidatorConnected = billValidator != null && billValidator.isMachineConnected();

            int moneyBalance = money;
            // The note machine's payable part is truncated to int and the rest goes to coins: for
            // 57 with 50 payable in notes, billMoney is 50 and balance 7, the listener gets
            // onBillRefundFail(57, 50, 7), and coins are asked for 7.
            if (billValidatorConnected) {
                // 余额：纸币器能找的金额之外的部分
                final int balance = moneyBalance - (int) billValidator.calcBalanceOfRefund(moneyBalance);
                // 纸币出钱金额
                int billMoney = moneyBalance - balance;
                // 出纸币钞票
                billDispenser(billMoney);
                // 纸币没有找完全部金额时通知，剩余的金额由硬币出钱
                if (money != billMoney && resultListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultListener == null) return;
                            resultListener.onBillRefundFail(money, money - balance, money - billMoney);
                        }
                    });
                }
                moneyBalance = balance;
            }

            // Without a connected note machine the full amount goes to coins. If the dispenser is
            // not connected, the coin part is not paid and no coin result is posted.
            if (moneyBalance != 0 && dispenserConnected) {
                coinsDispenser(moneyBalance);
            }
        }
    }

    /**
     * sum is read when the runnable runs on the main thread, so it can include money counted after
     * the post.
     */
    private void postReceiptResult(final boolean success) {
        if (resultListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener == null) return;
                    resultListener.onReceiptResult(success, sum);
                }
            });
        }
    }

    private void postCoinDispenserFail(final int amount, final int actual, final int unsupported) {
        if (resultListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener == null) return;
                    resultListener.onCoinDispenserFail(amount, actual, unsupported);
                }
            });
        }
    }

    /**
     * drained is fixed from sum at post time, while operation is read only when the runnable runs.
     */
    private void postDispenserResult(final Action action, final int money) {
        if (resultListener != null) {
            final boolean sumZero;
            if (sum == 0) {
                sumZero = true;
            } else {
                sumZero = false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener == null) return;
                    if (operation == Operation.CHANGE) {
                        resultListener.onDispenserResult(action, true, money, sumZero);
                    } else {
                        resultListener.onRefundResult(action, true, money, sumZero);
                    }
                }
            });
        }
    }

    /**
     * Refunds take the same notes-then-coins path as change; only the reported callback differs.
     */
    @Override
    public void refundMoney(int money) {
        System.out.println("需要退款：" + money);
        toDispenserAlgorithm(Operation.REFUND, money);
    }

    /**
     * Disables only the two receivers, so the dispenser stays available for change.
     */
    @Override
    public void closeTheDeal() {
        if (billValidator != null && billValidator.isMachineConnected()) {
            billValidator.setMachineDisable();
        }
        if (receipt != null && receipt.isMachineConnected()) {
            receipt.setMachineDisable();
        }
    }

    /**
     * Disables all three machines and zeroes sum; price and operation keep their values.
     */
    @Override
    public void recycle() {
        if (receipt != null && receipt.isMachineConnected()) {
            receipt.setMachineDisable();
        }
        if (billValidator != null && billValidator.isMachineConnected()) {
            billValidator.setMachineDisable();
        }
        if (dispenser != null && dispenser.isMachineConnected()) {
            dispenser.setMachineDisable();
        }
        sum = 0;
    }

    public void setCoinValueUnit(int unit) {
        if (dispenser != null) {
            dispenser.setCoinValueUnit(unit);
        }
    }

    /**
     * Overwrites sum without calculateSum's lock; later payouts count down from this value and
     * report drained when it reaches exactly zero.
     */
    public void setSum(int sum) {
        this.sum = sum;
    }

    /**
     * Only connected machines appear, each mapped to true under the name set in its init method;
     * an empty map means none is connected.
     */
    public HashMap isMachinesConnected() {
        HashMap connectedMachines = new HashMap();
        if (receipt != null && receipt.isMachineConnected()) {
            connectedMachines.put(receipt.getMachineName(), true);
        }
        if (billValidator != null && billValidator.isMachineConnected()) {
            connectedMachines.put(billValidator.getMachineName(), true);
        }
        if (dispenser != null && dispenser.isMachineConnected()) {
            connectedMachines.put(dispenser.getMachineName(), true);
        }
        return connectedMachines;
    }

    /**
     * 重新对接所有的机器
     */
    public void reconnectAllMachine() {
        // Only asks each machine to check its link; results arrive later through
        // machineInitialization.
        if (receipt != null) {
            receipt.queryMachineConnected();
        }
        if (billValidator != null) {
            billValidator.queryMachineConnected();
        }
        if (dispenser != null) {
            dispenser.queryMachineConnected();
        }
    }

    public BR2300BillValidatorMachine getBR2300ReceiptMachine() {
        return billValidator;
    }

    public IDispenser getMH245GADispenserMachine() {
        return dispenser;
    }

    public IReceipt getCL168AFCoinReceiptMachine() {
        return receipt;
    }

    /**
     * The first call builds the machine with this manager as its MoneyListener, opens its serial
     * port and names it. Every call then registers this manager again and queries the connection,
     * so later calls act as a reconnect.
     */
    public void initBR2300Machine() {
        if (billValidator == null) {
            billValidator = new BR2300BillValidatorMachine(BaseApplication.getContext(), this);
            billValidator.initMachine("/dev/ttyS1", 9600);
            billValidator.setMachineName("MODEL-BR2300");
        }
        if (billValidator != null) {
            billValidator.setNotifyAccountantListener(this);
            billValidator.queryMachineConnected();
        }
    }

    /**
     * Same pattern as initBR2300Machine: built once, then re-registered and queried on every call.
     */
    public void initMH245GAMachine() {
        if (dispenser == null) {
            dispenser = new MH245GADispenserMachine();
            dispenser.initMachine("/dev/ttyS3", 9600);
            dispenser.setMachineName("MODEL-MH245GA");
        }
        if (dispenser != null) {
            dispenser.setNotifyAccountantListener(this);
            dispenser.queryMachineConnected();
        }
    }

    /**
     * Same pattern for the coin acceptor, whose query reports it connected at once.
     */
    public void initCL168AFMachine() {
        if (receipt == null) {
            receipt = new CL168AFInsertCoinsMachine();
            receipt.initMachine("/dev/ttyS2", 19200);
            receipt.setMachineName("MODEL-CL168AF");
        }
        if (receipt != null) {
            receipt.setNotifyAccountantListener(this);
            receipt.queryMachineConnected();
        }
    }
}
