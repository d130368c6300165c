/*
 * Contract for the component that drives the payment reader over a serial port. NayaxVposManager
 * keeps one implementation, forwards nearly every call to it and passes its results back
 * unchanged. Replies from the device come back through the registered
 * NayaxDevicesResponseListener, not through these return values.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.base.BasePacket;

public interface INanayVposDispose {

    void init(String port, int baudRate);

    void initDevice();

    String sendReset();

    void sendConnectTest();

    String sendTradingbegins(double amount, int goodsNo);

    String sendCancelledTransaction();

    String sendEndSession();

    String sendDisableVpos();

    boolean isInitFinish();

    boolean isNormalRunning();

    void release();

    void clearTask();

    NayaxVposConfigInfo getNayaxMachineInfo();

    NayaxDevicesInfo getDevicesInfo();

    String sendDeliverySuccessful(int goodsNo);

    String sendDeliveryFailure();

    String sendEnableOperation();

    /**
     * NayaxVposManager passes itself here when it creates or swaps an implementation, so device
     * replies reach the manager before any outside listener.
     */
    void setNayaxDevicesResponseListener(NayaxDevicesResponseListener nayaxVposResponseListener);

    String sendRequestId();

    String sendPoll();

    String sendGetConfig();

    String sendSetReceivedMoneyRange(double minMoney, double maxMoney);

    String sendSetReceivedMoneyRange(double minMoney, double maxMoney, byte[] msg);

    boolean sendCompleteCashTransaction(double price, int goodsNo);

    void sendReaderEnable();

    void sendCancelVposReadCard();

    String sendPromplyMsg(BasePacket basePacket);

    NayaxVposState getCurrentState();


}
