/*
 * Drives the coin acceptor over a serial port and turns coin-value events into COIN_RECEIPT
 * reports to the accountant. initMachine opens the held InsertCoinsSerialPort and registers this
 * object for insert events. onInsertCoinsValue then builds the coin value from three digit bytes
 * and forwards it through toReceiptMoney. Enable and disable are fixed six-byte commands sent at
 * once, and the machine always counts as connected.
 */
package com.solrovik.currencymanager.machines;

import android.util.Log;

import com.solrovik.currencymanager.listeners.NotifyAccountListener;
import com.solrovik.currencymanager.roles.Action;
import com.solrovik.currencymanager.roles.IReceipt;
import com.solrovik.payandchangesdk.insertcoinsdk.InsertCoinsSerialPort;
import com.solrovik.serialportsdk.base.BasePacket;

/**
 * 会计收现机
 */
public class CL168AFInsertCoinsMachine extends InsertCoinsSerialPort implements IReceipt,
        InsertCoinsSerialPort.OnInsertCoinsListener {

    private static final String TAG = CL168AFInsertCoinsMachine.class.getSimpleName();
    /**
     * All port I/O goes through this held instance rather than through the inherited
     * InsertCoinsSerialPort.
     */
    private InsertCoinsSerialPort serialPort;
    private NotifyAccountListener accountantListener;
    private String machineName;

    @Override
    public void toReceiptMoney(int money) {
        if (accountantListener != null)
            accountantListener.notifyAccountant(Action.COIN_RECEIPT, money);
    }

    @Override
    public void receiptMoneyFail() {

    }

    public CL168AFInsertCoinsMachine() {
        if (this.serialPort == null){
            this.serialPort = new InsertCoinsSerialPort();
        }
    }

    @Override
    public void initMachine(String addr, int baudRate) {
        if (serialPort != null) {
            Log.d(TAG, ">>>初始化CL-168AF投币器串口<<<   path：" + addr + " , baud-rate：" + baudRate);
            this.serialPort.init(addr, baudRate, false, 8, 1, 'N');
            this.serialPort.setOnInsertCoinsListener(this);
        }
    }

    /**
     * Sends the disable command and reports the model as connected right away, without waiting for
     * any reply from the device, so accepting stays off until the accountant enables it for a
     * sale.
     */
    @Override
    public void queryMachineConnected() {
        setMachineDisable();
        if (accountantListener != null) {
            accountantListener.machineInitialization("MODEL-CL168AF", true);
        }
    }

    @Override
    public boolean isMachineConnected() {
        // Always true, so the accountant never skips this machine's enable or disable commands.
        return true;
    }

    @Override
    public void setMachineEnable() {
        byte[] bytes = new byte[6];
        bytes[0] = 0x59;
        bytes[1] = 0x44;
        bytes[2] = 0x4D;
        bytes[3] = 0x01;
        bytes[4] = 0x0D;
        bytes[5] = 0x0A;
        BasePacket packet = new BasePacket(bytes);
        this.serialPort.sendPromplyMsg(packet);
    }

    /**
     * The enable and disable frames differ only in their fourth byte.
     */
    @Override
    public void setMachineDisable() {
        byte[] bytes = new byte[6];
        bytes[0] = 0x59;
        bytes[1] = 0x44;
        bytes[2] = 0x4D;
        bytes[3] = 0x02;
        bytes[4] = 0x0D;
        bytes[5] = 0x0A;
        BasePacket packet = new BasePacket(bytes);
        this.serialPort.sendPromplyMsg(packet);
    }

    @Override
    public void setNotifyAccountantListener(NotifyAccountListener accountantListener) {
        this.accountantListener = accountantListener;
    }

    @Override
    public void recycle() {
        if (this.serialPort != null) {
            Log.d(TAG, ">>> 回收投币器对象 <<<");
            this.serialPort.release();
        }
    }

    @Override
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    @Override
    public String getMachineName() {
        return this.machineName;
    }

    /**
     * Each byte's decimal text is parsed in base 16 and weighted as hundreds, tens and units:
     * bytes 1, 2 and 5 give 125, which is reported as a coin receipt.
     */
    @Override
    public void onInsertCoinsValue(byte hundreds, byte tens, byte units) {
        int value = Integer.parseInt(String.valueOf(hundreds), 16) * 100 + Integer.parseInt(String.valueOf(tens), 16) *
                10 + Integer.parseInt(String.valueOf(units), 16);
        Log.d(TAG, "投币器接收到了" + value + "金额");
        this.toReceiptMoney(value);
    }


}
