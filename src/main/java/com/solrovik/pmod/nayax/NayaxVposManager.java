/*
 * Front end for the payment reader that owns one INanayVposDispose and forwards nearly every call
 * to it unchanged. The constructor creates a NayaxVposWFDispose and registers this manager as its
 * listener; setNayaxVposSerialport swaps in another implementation and registers again. Device
 * replies arrive in nayaxVposResponse and are passed on to the outside listener, if one is set.
 * The manager adds only two things of its own: getGoodsPrice, which converts a raw price using the
 * stored configuration, and checkTransactionValid.
 */
package com.solrovik.pmod.nayax;

import android.text.TextUtils;

import com.solrovik.serialportsdk.base.BasePacket;

import java.util.HashMap;

public class NayaxVposManager implements NayaxDevicesResponseListener {
    /**
     * Public string codes in two ranges, 101 to 118 and 1001 to 1003. Each value appears only
     * once.
     */
    public static String MSG_POLL = "101";
    public static String MSG_GET_SETTINGS = "102";
    public static String MSG_GET_RESET = "103";
    public static String MSG_ENABLE_OPERATION = "104";
    public static String MSG_SET_RECEIVERD_MONEY = "105";
    public static String MSG_CLOSE_TO_BUY = "106";
    public static String MSG_CHOOSE_PRODUCTS = "107";
    public static String MSG_SEND_CANCEL_THE_BUY = "108";
    public static String MSG_DELIVER_SUCCESS = "109";
    public static String MSG_DELIVER_FAIL = "110";
    public static String MSG_END_SESSION = "111";
    public static String MSG_READER_ENABLE = "112";
    public static String MSG_CANCEL_THE_CARD_READ = "113";
    public static String MSG_CANCEL_REQUSET_ID = "114";
    public static String MSG_PAYMENT_TIMEOUT = "1001";
    public static String MSG_PAYMENT_CANCEL = "1002";
    public static String MSG_INIT_DEVICE = "1003";
    public static String MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL = "115";
    public static String MSG_TRADING_TERMINATES = "116";
    public static String MSG_TRANSACTION_END_REPORT = "117";
    public static String MSG_CANCEL_THE_POLL = "118";
    /**
     * Non-null from construction on, unless setNayaxVposSerialport is given null.
     */
    private INanayVposDispose vposDispose;
    /**
     * Null until setNayaxDevicesResponseListener is called; replies arriving before then are
     * dropped.
     */
    private NayaxDevicesResponseListener devicesListener;

    public NayaxVposManager() {
        initDispose();
    }

    private void initDispose() {
        vposDispose = new NayaxVposWFDispose();
        // Registering right away means replies to the first command already reach this manager.
        vposDispose.setNayaxDevicesResponseListener(this);
    }

    public void init(String port, int baudRate) {
        vposDispose.init(port, baudRate);
    }


    /**
     * 软件reset
     */
    public String sendReset() {
        return vposDispose.sendReset();
    }

    public String sendPoll() {
        return vposDispose.sendPoll();
    }

    public String sendEnableOperation() {
        return vposDispose.sendEnableOperation();
    }

    public String sendRequestId() {
        return vposDispose.sendRequestId();
    }

    public String sendGetConfig() {
        return vposDispose.sendGetConfig();
    }

    public String sendSetReceivedMoneyRange(double minMoney, double maxMoney) {
        return vposDispose.sendSetReceivedMoneyRange(minMoney, maxMoney);

    }

    public String sendSetReceivedMoneyRange(double minMoney, double maxMoney, byte[] msg) {
        return vposDispose.sendSetReceivedMoneyRange(minMoney, maxMoney, msg);
    }

    public String sendTradingbegins(double price, int goodsNo) {
        return vposDispose.sendTradingbegins(price, goodsNo);
    }

    public String sendCancelledTransaction() {
        return vposDispose.sendCancelledTransaction();
    }

    public String sendDeliverySuccessful(int goodsNo) {
        return vposDispose.sendDeliverySuccessful(goodsNo);
    }


    public String sendDeliveryFailure() {
        return vposDispose.sendDeliveryFailure();
    }

    public String sendEndSession() {
        return vposDispose.sendEndSession();
    }

    public boolean sendCompleteCashTransaction(double price, int goodsNo) {
        // The boolean from the dispose is ignored, and true is always returned.
        vposDispose.sendCompleteCashTransaction(price, goodsNo);
        return true;
    }

    public String sendDisableVpos() {
        return vposDispose.sendDisableVpos();
    }

    public void sendReaderEnable() {
        vposDispose.sendReaderEnable();
    }

    public void sendCancelVposReadCard() {
        vposDispose.sendCancelVposReadCard();
    }

    public void initDevice() {
        vposDispose.initDevice();
    }

    public void sendConnectTest() {
        vposDispose.sendConnectTest();
    }

    /**
     * 监听设备对应的返回消息
     *
     * @param orderName 指令名称
     */
    @Override
    public void nayaxVposResponse(String orderName, int state, byte[] vals) {

        // Without an outside listener, the reply goes nowhere.
        if (devicesListener != null) {
            devicesListener.nayaxVposResponse(orderName, state, vals);
        }
    }

    public double getGoodsPrice(byte[] vals) {

        // No configuration yet means no scale or decimals, so the price is reported as 0.
        if (vposDispose.getNayaxMachineInfo() == null) {
            return 0;
        }
        // Reads vals[1] and vals[2] as an unsigned big-endian 16-bit value, then applies
        // scaleFactor × 10^-decimial. Example: 0x01 0xF4 is 500; with scaleFactor 1 and decimial 2
        // that gives 500 × 1 × 0.01 = 5.0. vals needs at least 3 bytes.
        return (((vals[1] & 0xFF) << 8) + (vals[2] & 0xFF)) * vposDispose.getNayaxMachineInfo().scaleFactor * Math.pow(10, -vposDispose.getNayaxMachineInfo().decimial);
    }

    public void setNayaxDevicesResponseListener(NayaxDevicesResponseListener vposResponseListener) {
        this.devicesListener = vposResponseListener;
    }

    public boolean checkTransactionValid(HashMap<String, Boolean> hashMap) {
        // Returns false as soon as any key is null or empty. Map values are never read, and an
        // empty map gives true.
        for (String key : hashMap.keySet()) {
            if (TextUtils.isEmpty(key)) {

                return false;
            }
        }
        return true;
    }

    public NayaxVposConfigInfo getNayaxMachineInfo() {
        return vposDispose.getNayaxMachineInfo();
    }


    public void release() {
        vposDispose.release();
    }

    public void clearTask() {
        vposDispose.clearTask();
    }

    public boolean isInitFinish() {
        return vposDispose.isInitFinish();
    }

    public boolean isNormalRunning() {
        return vposDispose.isNormalRunning();
    }

    public String sendPromplyMsg(BasePacket basePacket) {
        return vposDispose.sendPromplyMsg(basePacket);
    }

    public NayaxVposState getCurrentState() {
        return vposDispose.getCurrentState();
    }

    public NayaxDevicesInfo getDevicesInfo() {
        return vposDispose.getDevicesInfo();
    }

    public void setNayaxVposSerialport(INanayVposDispose nayaxVposSerialport) {
        // The replaced implementation keeps this manager as its listener and is not released here;
        // only the new one is registered.
        this.vposDispose = nayaxVposSerialport;
        vposDispose.setNayaxDevicesResponseListener(this);
    }

    public INanayVposDispose getNayaxVposSerialport() {
        // Returns the live instance, so callers can reach methods that this manager does not wrap.
        return vposDispose;
    }
}
