/*
 * Declares manager-side operations whose names and signatures match methods of INanayVposDispose.
 * It omits poll, configuration and ID requests, cash completion, reader control, raw packet
 * sending and state queries.
 */
package com.solrovik.pmod.nayax;

public interface INanayVposManager {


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

    void setNayaxDevicesResponseListener(NayaxDevicesResponseListener nayaxVposResponseListener);

    String sendSetReceivedMoneyRange(double minMoney, double maxMoney);

    /**
     * The extra byte array is passed along with the two amounts.
     */
    String sendSetReceivedMoneyRange(double minMoney, double maxMoney, byte[] msg);

}
