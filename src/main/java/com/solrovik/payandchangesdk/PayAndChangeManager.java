/*
 * Sits between one OnPayAndChangeListener and two device singletons: BillCollectionManager for the
 * bill acceptor and CoinChangeManager for the coin hopper. Commands are forwarded to the matching
 * device manager. Device callbacks land here and are passed on, with both status streams merged
 * into onMachinesStatus and tagged TYPE_BILL or TYPE_COIN. initPaperMachine and initCoinMachine
 * register this object as the device listener, so device events are relayed only after they run.
 * release detaches every listener before shutting both devices down.
 */
package com.solrovik.payandchangesdk;

import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionManager;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinChangeManager;

public class PayAndChangeManager implements BillCollectionManager.OnBillMachineResponseListener, CoinChangeManager.OnCoinChangeResponseListener {

    /**
     * TYPE_BILL and TYPE_COIN are passed as the type argument of onMachinesStatus so that the
     * receiver knows which byte holds the real status.
     */
    public static final int TYPE_BILL = 1;
    public static final int TYPE_COIN = 2;

    /**
     * There is only one listener slot, and a later setOnPayAndChangeListener replaces it. Events
     * that arrive while it is null are dropped.
     */
    private OnPayAndChangeListener listener;

    private PayAndChangeManager() {

    }

    public static PayAndChangeManager getInstance() {
        // The holder class creates the instance on the first getInstance call; JVM class
        // initialisation guarantees that only one instance is built.
        return InstanceHolder.INSTANCE;
    }

    /**
     * 初始化纸币器设备
     *
     * @param portPath 串口地址
     * @param baudRate 波特率
     */
    public void initPaperMachine(String portPath, int baudRate) {
        BillCollectionManager.getInstance().init(portPath, baudRate);
        BillCollectionManager.getInstance().setOnBillMachineResponseListener(this);
    }

    /**
     * 初始化硬币器设备
     *
     * @param portPath 串口地址
     * @param baudRate 波特率
     */
    public void initCoinMachine(String portPath, int baudRate) {
        CoinChangeManager.getInstance().init(portPath, baudRate);
        CoinChangeManager.getInstance().setOnCoinChangeResponseListener(this);
    }

    public void release() {
        // All listeners are detached before recycle and release, so no callback raised by a
        // closing device reaches the caller through this object.
        BillCollectionManager.getInstance().setOnBillMachineResponseListener(null);
        BillCollectionManager.getInstance().setBillCollectionTestConnectedListener(null);
        CoinChangeManager.getInstance().setOnCoinChangeResponseListener(null);
        CoinChangeManager.getInstance().setCoinChangeTestConnectedListener(null);
        BillCollectionManager.getInstance().recycle();
        CoinChangeManager.getInstance().release();
    }


    public void buildUpCommuication() {
        BillCollectionManager.getInstance().buildUpCommunication();
    }

    public void queryBillMachineStatus() {
        BillCollectionManager.getInstance().queryMachineStatus();
    }

    public void enableBillMachine() {
        BillCollectionManager.getInstance().setMachineEnable(true);
    }

    public void disableBillMachine() {
        BillCollectionManager.getInstance().setMachineEnable(false);
    }

    public void resetBillMachine() {
        BillCollectionManager.getInstance().resetMachine();
    }

    public void acceptMoney() {
        BillCollectionManager.getInstance().acceptMoney();
    }

    public void rejectMoney() {
        BillCollectionManager.getInstance().rejectMoney();
    }

    public void testConnectedOfBillCollection() {
        BillCollectionManager.getInstance().testConnected();
    }

    public void sendStatusRequest() {
        CoinChangeManager.getInstance().sendStatusRequest();
    }

    public void sendCoinChangeRequest(int amount) {
        CoinChangeManager.getInstance().sendCoinChangeRequest(amount);
    }

    public void sendResetCoinsBoxRequest() {
        CoinChangeManager.getInstance().sendResetCoinsBoxRequest();
    }

    public void sendEmptyCoinsBoxRequest() {
        CoinChangeManager.getInstance().sendEmptyCoinsBoxRequest();
    }

    public void testConnectedOfCoinChange() {
        CoinChangeManager.getInstance().testConnected();
    }

    @Override
    public void onMachineStatusNormal(byte status) {
        if (this.listener != null) {
            // 0XFF fills the unused coin byte. Normal and exception bill statuses take the same
            // path, and the receiver tells them apart only by the status code.
            this.listener.onMachinesStatus(TYPE_BILL, (byte) 0XFF, status);
        }
    }

    @Override
    public void onMachineStatusException(byte status) {
        if (this.listener != null) {
            this.listener.onMachinesStatus(TYPE_BILL, (byte) 0XFF, status);
        }
    }

    @Override
    public void onAcceptMoney(int result) {
        if (this.listener != null) {
            this.listener.onAcceptResult(result);
        }
    }

    @Override
    public void onAcceptMoneyStatus(boolean result, int acceptAmount) {
        if (this.listener != null) {
            this.listener.onAcceptResultStatus(result, acceptAmount);
        }
    }

    @Override
    public void onClearCoinListener(boolean result, int refundAmount) {
        if (this.listener != null) {
            this.listener.onClearCoinListener(result, refundAmount);
        }
    }

    @Override
    public void onRefundCoinListener(boolean result, boolean allRefunded, int expectedRefundAmount, int actualRefundAmount, int refundFailureAmount) {
        if (this.listener != null) {
            this.listener.onRefundCoinListener(result, allRefunded, expectedRefundAmount, actualRefundAmount, refundFailureAmount);
        }
    }

    @Override
    public void onHopperStatus(byte status) {
        if (this.listener != null) {
            // For hopper events the paper byte is filled with 0XFF, mirroring the bill case.
            this.listener.onMachinesStatus(TYPE_COIN, status, (byte) 0XFF);
        }
    }

    public void setOnPayAndChangeListener(OnPayAndChangeListener listener) {
        this.listener = listener;
    }

    public void setBillCollectionTestConnectedListener(BillCollectionManager.BillCollectionTestConnectedListener listener) {
        BillCollectionManager.getInstance().setBillCollectionTestConnectedListener(listener);
    }

    public void setCoinPaperMachineConnectListener(CoinChangeManager.CoinChangeTestConnectedListener listener) {
        CoinChangeManager.getInstance().setCoinChangeTestConnectedListener(listener);
    }

    /**
     * Each device callback maps one-to-one onto a method here except the status callbacks, which
     * all become onMachinesStatus.
     */
    public interface OnPayAndChangeListener {
        void onAcceptResult(int value);

        void onAcceptResultStatus(boolean result, int value);

        void onClearCoinListener(boolean result, int refundAmount);

        void onRefundCoinListener(boolean result, boolean allRefunded, int expectedRefundAmount, int actualRefundAmount, int refundFailureAmount);

        void onMachinesStatus(int type, byte coin, byte paper);
    }

    private static class InstanceHolder {
        private static final PayAndChangeManager INSTANCE = new PayAndChangeManager();
    }
}
