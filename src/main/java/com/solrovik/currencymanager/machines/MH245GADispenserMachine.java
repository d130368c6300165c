/*
 * Pays out change through a coin hopper on a serial port and reports the outcome to the accountant
 * listener. Amounts are turned into coin counts by dividing by coinValueUnit and sent as a payout
 * request, and the hopper's answer in onRefundCoinListener is multiplied back into money. The
 * connection is probed with a status request, and a failed probe is retried from isConnected until
 * the hopper answers. Bill dispensing, enable and disable do nothing here.
 */
package com.solrovik.currencymanager.machines;

import android.util.Log;

import com.solrovik.currencymanager.listeners.NotifyAccountListener;
import com.solrovik.currencymanager.roles.Action;
import com.solrovik.currencymanager.roles.IDispenser;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinChangeKey;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinSerialPort;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinsChangeUtil;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;

public class MH245GADispenserMachine extends CoinSerialPort implements IDispenser, CoinSerialPort.OnCoinChangeListener {

    private static final String TAG = MH245GADispenserMachine.class.getSimpleName();
    private NotifyAccountListener accountantListener;
    private String machineName;
    private CoinSerialPort serialPort;
    private boolean connected;
    /**
     * Money value of one coin, 1 by default; set it before dispensing, since coin counts and
     * reported amounts both scale by it.
     */
    private int coinValueUnit;

    public MH245GADispenserMachine() {
        connected = false;
        coinValueUnit = 1;
        if (serialPort == null) serialPort = new CoinSerialPort();
    }

    @Override
    public void toCoinDispenser(int money) {
        BaseSerialPort.printLog("发送退款消息，退款金额为：" + money);
        // Zero or negative amounts send nothing.
        if (serialPort != null && money > 0) {
            // Integer division already drops any remainder: 7 with a unit of 2 gives 3 coins and
            // leaves 1 unpaid. A unit of 0 throws ArithmeticException.
            int count = (int) Math.floor(money / coinValueUnit);
            // The count travels as a single byte, so only its low eight bits reach the hopper.
            serialPort.setRefundCoin((byte) count);
            BasePacket packet = CoinsChangeUtil.buildPacket(CoinChangeKey.PAYOUT_REQUEST_COMMAND2, (byte) count);
            serialPort.sendPromplyMsgAndRecordTimeout(packet);
        }
    }

    @Override
    public void toBillDispenser(int money) {

    }

    @Override
    public void dispenserFail() {
        System.out.println("找零失败");
    }

    @Override
    public void initMachine(String comPath, int baudRate) {
        if (serialPort != null) {
            Log.d(TAG, ">>>初始化MH-245GA出币器串口<<<   path：" + comPath + " , baud-rate：" + baudRate);
            serialPort.init(comPath, baudRate, true, 8, 1, 'E');
            serialPort.setOnCoinChangeListener(this);
        }
    }

    @Override
    public void queryMachineConnected() {
        BaseSerialPort.printLog("硬币器发送链接测试");
        if (serialPort != null) {
            BasePacket packet = CoinsChangeUtil.buildPacket(CoinChangeKey.STATUS_REQUEST, CoinChangeKey.DEFAULT_DATA_0x00);
            serialPort.sendPromplyMsgAndRecordTimeout(packet);
        }
    }

    @Override
    public boolean isMachineConnected() {
        return connected;
    }

    @Override
    public void setMachineEnable() {

    }

    @Override
    public void setMachineDisable() {

    }

    @Override
    public void setNotifyAccountantListener(NotifyAccountListener listener) {
        this.accountantListener = listener;
    }

    @Override
    public void onClearCoinListener(boolean result, int coinNumber) {

    }

    @Override
    public void onRefundCoinListener(boolean result, boolean all, int coinNumber, int refundNumber, int failure) {
        if (result) {
            if (all) {
                // Counts are turned back into money here: 3 coins with a unit of 2 are reported as
                // 6.
                accountantListener.notifyAccountant(Action.COIN_DISPENSER, refundNumber * coinValueUnit);
            } else {
                // On a partial payout the three counts, each scaled to money, are passed on
                // separately.
                accountantListener.notifyAccountantCoinDispenserFail(coinNumber * coinValueUnit, refundNumber * coinValueUnit, failure * coinValueUnit);
            }
        } else {
            dispenserFail();
        }
    }

    @Override
    public void onHopperStatus(byte status) {

    }

    @Override
    public void isConnected(boolean result) {
        this.connected = result;
        if (result) {
            if (accountantListener != null) {
                accountantListener.machineInitialization("MODEL-MH" + 245 + "GA", result);
            }
        } else {
            // A failed probe sends another status request, so this repeats while the hopper keeps
            // reporting no connection.
            queryMachineConnected();
        }
    }

    @Override
    public void recycle() {
        if (serialPort != null) {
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

    /**
     * 设置硬币的最小货币单位
     */
    @Override
    public void setCoinValueUnit(int coinValueUnit) {
        this.coinValueUnit = coinValueUnit;
    }
}
