/*
 * Drives a Genius7 bill validator over a serial port and reports accepted bills to the accountant
 * listener. initMachine opens the port and registers this object for callbacks, and
 * queryMachineConnected sends a reset whose answer arrives through isConnected. Status bytes from
 * the device update the status field, and a power-up handshake is answered and then followed by a
 * disable command. A bill is handled in two steps: onAcceptMoneyType stores its value in
 * currentValue and answers stack or reject, then onAcceptMoneyStatus reports that stored value, so
 * the two callbacks must come in that order.
 */
package com.solrovik.currencymanager.machines;

import android.util.Log;

import com.solrovik.currencymanager.listeners.NotifyAccountListener;
import com.solrovik.currencymanager.roles.Action;
import com.solrovik.currencymanager.roles.IReceipt;
import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionKey;
import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionSerialPort;
import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionStatus;
import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionUtil;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;

import java.util.HashSet;
import java.util.Set;

public class Genius7BillValidatorMachine extends BillCollectionSerialPort implements IReceipt, BillCollectionSerialPort
        .OnBillCollectionListener {

    private static final String TAG = Genius7BillValidatorMachine.class.getSimpleName();
    private BillCollectionSerialPort serialPort;
    private String machineName;
    /**
     * Bill type keys that may be stacked; any other type is rejected in onAcceptMoneyType.
     */
    private Set<Byte> acceptableMoneyTypes;
    private NotifyAccountListener accountantListener;
    private boolean connected;
    /**
     * Value of the bill in escrow, set by onAcceptMoneyType and read then cleared by
     * onAcceptMoneyStatus.
     */
    private int currentValue;
    private BillCollectionStatus status;

    public Genius7BillValidatorMachine() {
        connected = false;
        currentValue = 0;
        acceptableMoneyTypes = new HashSet<>();
        status = BillCollectionStatus.NOT_CONNECTED;
        // All commands go through this separate port object, which gets this class as its listener
        // in initMachine.
        serialPort = new BillCollectionSerialPort();
        // 初始化允许收钞的类型
        acceptableMoneyTypes.add(BillCollectionKey.BILL_TYPE1);
        acceptableMoneyTypes.add(BillCollectionKey.BILL_TYPE2);
        acceptableMoneyTypes.add(BillCollectionKey.BILL_TYPE3);
        acceptableMoneyTypes.add(BillCollectionKey.BILL_TYPE4);
        acceptableMoneyTypes.add(BillCollectionKey.BILL_TYPE5);
        acceptableMoneyTypes.add(BillCollectionKey.BILL_TYPE6);
    }


    @Override
    public void toReceiptMoney(int value) {
        // Without a listener the accepted value is not reported anywhere.
        if (accountantListener != null) {
            accountantListener.notifyAccountant(Action.BILL_RECEIPT, value);
        }
    }

    @Override
    public void receiptMoneyFail() {
        System.out.println("Genius7纸币器接收纸币失败");
    }

    @Override
    public void initMachine(String comPath, int baudRate) {
        if (serialPort != null) {
            Log.d(TAG, ">>>初始化Genius7投币器串口<<<   path：" + comPath + " , baud-rate：" + baudRate);
            // Opens the port with 8 data bits, 1 stop bit and even parity.
            serialPort.init(comPath, baudRate, true, 8, 1, 'E');
            serialPort.setOnBillCollectionListener(this);
        }
    }

    @Override
    public void queryMachineConnected() {
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.RESET_MACHINE);
        // The reply or its timeout is reported later through isConnected.
        serialPort.sendPromplyMsgAndRecordTimeout(packet);
    }

    @Override
    public boolean isMachineConnected() {
        // True only after isConnected(true) and at least one status callback, since status starts
        // as NOT_CONNECTED and onMachineStatus never sets it back to that value.
        return connected && status != BillCollectionStatus.NOT_CONNECTED;
    }


    @Override
    public void setMachineEnable() {
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.ENABLE_MACHINE);
        serialPort.sendPromplyMsg(packet);
    }

    @Override
    public void setMachineDisable() {
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.DISABLE_MACHINE);
        serialPort.sendPromplyMsg(packet);
    }

    @Override
    public void setNotifyAccountantListener(NotifyAccountListener listener) {
        this.accountantListener = listener;
    }

    @Override
    public void recycle() {
        if (serialPort != null) {
            Log.d(TAG, ">>>回收Genius7纸币器串口对象<<<");
            serialPort.release();
        }
    }

    @Override
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    @Override
    public String getMachineName() {
        return machineName;
    }

    @Override
    public void onMachineStatus(byte status) {
        if (status == BillCollectionKey.BUSY_STATUS) {
            // 验钞器处于忙碌状态
            BaseSerialPort.printLog(">>>纸币器当前处于忙碌状态<<<");
            this.status = BillCollectionStatus.BUSY;
        } else if (status == BillCollectionKey.ENABLE_MACHINE) {
            BaseSerialPort.printLog(">>>纸币器当前处于正常收钞状态<<<");
            this.status = BillCollectionStatus.ENABLE;
        } else if (status == BillCollectionKey.DISABLE_MACHINE) {
            // 禁止收纳
            BaseSerialPort.printLog(">>>纸币器当前处于禁止收钞状态<<<");
            this.status = BillCollectionStatus.DISABLE;
        } else if (status == BillCollectionKey.ASK_COMMUNICATION) {
            // The device asks for a handshake after power-up: it is answered, then the validator
            // is disabled until setMachineEnable is called.
            BaseSerialPort.printLog(">>>纸币器处于通电未握手状态<<<");
            this.status = BillCollectionStatus.STANDBY;
            sendStandbyReply();
            setMachineDisable();
        } else {
            // 验钞器异常
            BaseSerialPort.printLog(">>>纸币器异常<<<");
            // Any status byte not matched above counts as an exception.
            this.status = BillCollectionStatus.EXCEPTION;
        }
    }

    private void sendStandbyReply() {
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.RESPONSE_COMMUNICATION);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * @param moneyType 最新收到的纸币类型
     */
    @Override
    public void onAcceptMoneyType(byte moneyType) {
        // A type with no known par value gives 0, which leads to a reject below; a listed type
        // worth 10 is stacked and 10 is kept for the status callback.
        currentValue = BillCollectionUtil.getParValueByMoneyType(moneyType);
        System.out.println("Genius7纸币器收到了" + currentValue + "元");
        // 如果是可以接收的类型并且金额不为0则走收钞
        if (acceptableMoneyTypes.contains(moneyType) && currentValue != 0) {
            sendStackCommand();
        } else {
            sendRejectCommand();
        }
    }

    /**
     * 发送可以收钞的命令
     */
    private void sendStackCommand() {
        // Stacking is signalled with the same RESPONSE_COMMUNICATION key used for the handshake
        // reply.
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.RESPONSE_COMMUNICATION);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 发送退币命令
     */
    private void sendRejectCommand() {
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.RESPONSE_REJECT);
        serialPort.sendPromplyMsg(packet);
    }

    @Override
    public void onAcceptMoneyStatus(boolean accept) {
        if (accept) {
            toReceiptMoney(currentValue);
        } else {
            receiptMoneyFail();
        }
        // Cleared so a status that arrives without a new bill type reports 0 rather than the
        // previous bill.
        currentValue = 0;
    }

    @Override
    public void isConnected(boolean connected) {
        this.connected = connected;
        if (accountantListener != null) {
            // Reports both success and failure with a fixed model string.
            accountantListener.machineInitialization("MODEL-Genius" + 7, connected);
        }
    }
}
