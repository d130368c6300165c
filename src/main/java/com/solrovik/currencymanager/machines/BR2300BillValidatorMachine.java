/*
 * Wraps a BillValidatorNewHandler so that one note machine can act as both a receiver and a
 * dispenser for the accountant. The constructor creates the handler, initMachine opens the serial
 * link and registers this object for the handler's four callback types, and queryMachineConnected
 * asks the handler to test the link. The link state arrives in isCanCommunication, which stores
 * connected and starts device initialization; that initialization ends in initFinish or initError,
 * which report to the accountant. Money movements come back through changeMoneyOfConsumer and
 * become BILL_RECEIPT or BILL_DISPENSER reports. Transfer and recycling-module events go to an
 * optional BR2300MoneyListener.
 */
package com.solrovik.currencymanager.machines;

import android.content.Context;
import android.util.Log;

import com.solrovik.currencymanager.listeners.BR2300MoneyListener;
import com.solrovik.currencymanager.listeners.MoneyListener;
import com.solrovik.currencymanager.listeners.NotifyAccountListener;
import com.solrovik.currencymanager.roles.Action;
import com.solrovik.currencymanager.roles.IDispenser;
import com.solrovik.currencymanager.roles.IReceipt;
import com.solrovik.pmod.itcbillvalidator.BillValidatorNewHandler;

/**
 * 会计收现机
 */
public class BR2300BillValidatorMachine implements IDispenser, IReceipt, BillValidatorNewHandler.BVActionListener,
        BillValidatorNewHandler.BVChangeOfConsumerMoneyListener, BillValidatorNewHandler.BVChangeOfRecyclingModuleListener,
        BillValidatorNewHandler.BVInfoListener {

    private static final String TAG = BR2300BillValidatorMachine.class.getSimpleName();
    /**
     * Created once in the constructor; every device command and query below goes through it.
     */
    private BillValidatorNewHandler validatorHandler;
    /**
     * Receives the receipt, payout and connection reports; while it is null those reports are
     * dropped.
     */
    private NotifyAccountListener accountantListener;
    /**
     * Optional receiver for transfer and recycling-module events only; it is filled only by
     * setBr2300MoneyListener.
     */
    private BR2300MoneyListener moneyListener;
    /**
     * Changed only by isCanCommunication.
     */
    private boolean connected = false;
    private String machineName;

    @Override
    public void toCoinDispenser(int money) {
        // 暂时不支持
    }

    /**
     * Only starts a note payout. The accountant's sum changes when changeMoneyOfConsumer reports a
     * mode 2 movement, not here.
     */
    @Override
    public void toBillDispenser(int money) {
        if (validatorHandler != null) {
            validatorHandler.startRefundMoney(money);
        }
    }

    @Override
    public void dispenserFail() {

    }

    @Override
    public void setCoinValueUnit(int coinValue) {
        // 暂时不支持
    }

    /**
     * Reports received notes as BILL_RECEIPT; changeMoneyOfConsumer calls it for every mode other
     * than 2.
     */
    @Override
    public void toReceiptMoney(int money) {
        if (accountantListener != null)
            accountantListener.notifyAccountant(Action.BILL_RECEIPT, money);
    }

    @Override
    public void receiptMoneyFail() {

    }

    /**
     * The MoneyListener given here goes to the handler, not to the moneyListener field;
     * AccountantManager passes itself.
     */
    public BR2300BillValidatorMachine(Context context, MoneyListener moneyListener) {
        if (this.validatorHandler == null) {
            this.validatorHandler = new BillValidatorNewHandler(context, moneyListener);
        }
    }

    public void setBr2300MoneyListener(BR2300MoneyListener moneyListener) {
        this.moneyListener = moneyListener;
    }

    /**
     * Registers this object for the handler's info, action, recycling-module and consumer-money
     * callbacks, which carry every connection and money report this class forwards.
     */
    @Override
    public void initMachine(String addr, int baudRate) {
        if (this.validatorHandler != null) {
            Log.d(TAG, ">>>初始化BR2300纸币器串口<<<   path：" + addr + " , baud-rate：" + baudRate);
            this.validatorHandler.init(addr, baudRate);
            this.validatorHandler.setBvInfoListener(this);
            this.validatorHandler.setBvActionListener(this);
            this.validatorHandler.setBvChangeOfRecyclingModuleListener(this);
            this.validatorHandler.setBvChangeOfConsumerMoneyListener(this);
        }
    }

    /**
     * Does not change connected itself; the flag is updated only when the handler calls
     * isCanCommunication.
     */
    @Override
    public void queryMachineConnected() {
        System.out.println("查询BR2300是否连接》》》queryMachineConnected()>>>>" + (validatorHandler != null));
        if (validatorHandler != null) {
            this.validatorHandler.testConnectionOfMachine();
        }
    }

    @Override
    public boolean isMachineConnected() {
        return connected;
    }

    @Override
    public void setMachineEnable() {
        this.validatorHandler.startReceiverMoney();
    }

    /**
     * Idle mode is used both when a sale completes and in AccountantManager.recycle.
     */
    @Override
    public void setMachineDisable() {
        this.validatorHandler.goIntoIDLEMode();
    }

    @Override
    public void setNotifyAccountantListener(NotifyAccountListener accountantListener) {
        this.accountantListener = accountantListener;
    }

    @Override
    public void recycle() {
        this.validatorHandler.release();
    }

    @Override
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    @Override
    public String getMachineName() {
        return this.machineName;
    }

    @Override
    public void receiptFinish() {
    }

    @Override
    public void receiptFail(int errorCode) {
    }

    /**
     * Only logs; the amount paid out is reported through changeMoneyOfConsumer instead.
     */
    @Override
    public void refundFinish() {
        System.out.println("退款操作完成");
    }

    @Override
    public void refundError(int errorCode) {

    }

    @Override
    public void transferFinish() {
        if (moneyListener != null) {
            moneyListener.onTransferFinish();
        }
    }

    @Override
    public void transferError(int errorCode) {
        if (moneyListener != null) {
            moneyListener.transferError(errorCode);
        }
    }

    @Override
    public void exceptionStatusListener(int infoCode) {

    }

    /**
     * Mode 2 counts as notes paid out and every other mode as notes taken in. The amount is
     * truncated to int, so 20.0 reports 20 and 19.9 reports 19.
     */
    @Override
    public void changeMoneyOfConsumer(int mode, double money) {
        if (mode == 2) {
            if (accountantListener != null) {
                accountantListener.notifyAccountant(Action.BILL_DISPENSER, (int) money);
            }
        } else {
            toReceiptMoney((int) money);
        }
    }

    /**
     * Forwarded unchanged, in the same argument order.
     */
    @Override
    public void dataChange(double dataNum, int mode) {
        if (moneyListener != null) {
            moneyListener.onRecycleModuleMoneyChange(dataNum, mode);
        }
    }

    /**
     * On success it only starts device initialization, and the accountant hears of the connection
     * later from initFinish. On failure it reports the fixed model string at once rather than
     * machineName.
     */
    @Override
    public void isCanCommunication(boolean isCanCommunication) {
        this.connected = isCanCommunication;
        System.out.println("BR2300是否连接成功：" + isCanCommunication);
        if (isCanCommunication) {
            // 初始化设备
            this.validatorHandler.initBillValidator();
        } else {
            // 通知上层模块BR2300连接失败
            if (accountantListener != null) {
                accountantListener.machineInitialization("MODEL-BR2300", false);
            }
        }

    }

    /**
     * Reports success only while connected is still true, so a link lost after
     * isCanCommunication(true) keeps this silent.
     */
    @Override
    public void initFinish() {
        Log.d(TAG, ">>BR2300纸币器初始化完成，当前接收的币种是：<<<" + this.validatorHandler.getCountryCodeLabel());
        if (accountantListener != null && connected) {
            accountantListener.machineInitialization("MODEL-BR2300", true);
        }
    }

    @Override
    public void initError() {
        Log.d(TAG, ">>BR2300纸币器初始化失败<<<");
        if (accountantListener != null) {
            accountantListener.machineInitialization("MODEL-BR2300", false);
        }
    }

    /**
     * The part of a refund the bill unit can pay from its notes. AccountantManager leaves the rest
     * for coins.
     */
    public double calcBalanceOfRefund(double rawAmount) {
        return this.validatorHandler.calcBalanceOfRefund(rawAmount);
    }

    /**
     * These accessors forward straight to the handler; only getCountryCodeLabel checks for a
     * missing handler.
     */
    public double getAmountOfReceivingModule() {
        return this.validatorHandler.getAmountOfReceivingModule();
    }

    public double getAmountOfMoneyBox() {
        return this.validatorHandler.getAmountOfMoneyBox();
    }

    public boolean executeTransferAllOfBills() {
        return this.validatorHandler.executeTransferAllOfBills();
    }

    public void openDepositMoney() {
        this.validatorHandler.openDepositMoney();
    }

    public void goIntoIDLEModel() {
        this.validatorHandler.goIntoIDLEMode();
    }

    public boolean setCurrentReceiverMoneyType(int type) {
        return this.validatorHandler.setCurrentReceiverMoneyType(type);
    }

    public void setReceiverMoneyType(byte type, byte subType) {
        this.validatorHandler.setReceiverMoneyType(type, subType);
    }

    public String[] getBillTypeLabel() {
        return this.validatorHandler.getBillTypeLabel();
    }

    public int getCurrentReceiverMoneyType() {
        return this.validatorHandler.getCurrentReceiverMoneyType();
    }

    public byte[] getReceiverMoneyType() {
        return this.validatorHandler.getReceiverMoneyType();
    }

    public String getCountryCodeLabel() {
        return validatorHandler != null ? this.validatorHandler.getCountryCodeLabel() : "";
    }



}
