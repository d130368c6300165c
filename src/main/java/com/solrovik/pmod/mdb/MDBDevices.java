/*
 * Singleton facade that drives an MDB coin changer and bill acceptor over one serial link and
 * exposes them through the generic device, receive and refund interfaces. The constructor builds
 * the MDBSerialport, makes this object the init, receive and refund listener of both managers,
 * registers their addresses so their frames are decoded as uplinks, and puts them in excuteList.
 * Serial data comes back through reply, uplink and responseTimeout, which route it by device id to
 * the matching handlers. setInitParse must be called before initDevice, which opens the port and
 * starts both managers' init; their initFinish and initFail callbacks then feed checkInitFinish.
 * Manager events are posted to the main looper before they reach the outer listeners, and status
 * records the current phase.
 */
package com.solrovik.pmod.mdb;

import android.os.Handler;
import android.os.Looper;

import com.solrovik.pmod.DevicesConstant;
import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.IRefunderDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.pmod.cash.RefundEvenListener;
import com.solrovik.pmod.mdb.entity.MDBPacket;
import com.solrovik.pmod.mdb.listener.MDBDevicesInitListener;
import com.solrovik.pmod.mdb.listener.MDBReceiveEvenListener;
import com.solrovik.pmod.mdb.listener.MDBRefundEvenListener;
import com.solrovik.pmod.mdb.type.billacceptor.RVM920MDevicesManager;
import com.solrovik.pmod.mdb.type.coinchanger.CC6100DevicesManager;
import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;

import java.util.ArrayList;
import java.util.List;

public class MDBDevices implements IDevices, IReceiverDevice, IRefunderDevice,
        MDBSerialport.MDBDataListener , MDBDevicesInitListener, MDBReceiveEvenListener, MDBRefundEvenListener {

    /**
     * Owns the serial link and calls back into this class through MDBDataListener once initDevice
     * has registered it.
     */
    protected MDBSerialport mdbSerialport;    //第一位接收数据的类
    /**
     * Routing matches on device id, so two handlers with the same id both get each frame;
     * checkInitFinish also counts this list, so adding or removing a handler changes when init
     * counts as complete.
     */
    protected List<MDBDevicesHandler> excuteList = new ArrayList<>();

    private String serialPortName;
    private int baudRate;

    /**
     * Type bytes passed to sendStartReceiveMoney in startReceive; while a field is null, that
     * device is not started.
     */
    private byte[] coinReceivableAmountType;
    private byte[] billReceivableAmountType;

    private ReceiveEvenListener receiveEvenListener; //外部接收钱币事件监听
    private RefundEvenListener refundEvenListener; //退款事件监听

    private CC6100DevicesManager coinChangerManager; //硬币机
    private RVM920MDevicesManager billAcceptorManager; //纸币机

    private DevicesInitListener devicesInitListener; //外部的设备初始化回调
    private SerialportEventListener serialportEventListener; //串口监听

    protected MDBStatus status = MDBStatus.UNINITIALIZED;

    /**
     * Every outer-listener callback is posted here, so listeners always run on the main looper
     * thread, whichever thread the manager callback arrived on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * guarantees it is created once.
     */
    private static class InstanceHolder{
        private static final MDBDevices INSTANCE = new MDBDevices();
    }

    private MDBDevices() {
        mdbSerialport = new MDBSerialport();
        mdbSerialport.setSerialPortAliasName(getDevicesName());   //设置串口别名
        coinChangerManager = new CC6100DevicesManager(this);
        coinChangerManager.setDevicesInitListener(this);
        coinChangerManager.setReceiveEvenListener(this);
        coinChangerManager.setRefundEvenListener(this);

        billAcceptorManager = new RVM920MDevicesManager(this);
        billAcceptorManager.setDevicesInitListener(this);
        billAcceptorManager.setReceiveEvenListener(this);


        // Dispense gets a 40 000 ms response timeout, keyed by the command byte that
        // getPacketCommand reads from data[0].
        mdbSerialport.addOperationTimeout(MDBKey.COIN_DISPENSE, 40 * 1000);
        // With both ids registered, decode treats a frame whose first byte equals either id as an
        // uplink instead of a reply.
        mdbSerialport.setPeripheralAddress(coinChangerManager.getDevicesId());
        mdbSerialport.setPeripheralAddress(billAcceptorManager.getDevicesId());

        // This order is the order in which handlers are visited for routing and for init counting.
        excuteList.add(coinChangerManager);
        excuteList.add(billAcceptorManager);
    }

    public static MDBDevices getInstance(){
        return MDBDevices.InstanceHolder.INSTANCE;
    }

    /**
     * Both send methods only delegate; the returned string comes from the serial port unchanged.
     */
    public String sendQueueMsg(BasePacket packet){
        return mdbSerialport.sendQueueMsg(packet); //发送队列信息
    }

    public String sendPromplyMsg(BasePacket packet){
        return mdbSerialport.sendPromplyMsg(packet);         //直接发送
    }

    public void addDevicesExcute(MDBDevicesHandler devices){
        excuteList.add(devices);
    }

    public void removeDevicesExcute(MDBDevicesHandler devices){
        excuteList.remove(devices);
    }

    public void removeALLDevicesExcute(){
        excuteList.clear();
    }

    @Override
    public void reply(byte[] data) {

        // A reply carries no address, so its owner is taken from the packet at the head of the
        // send queue; if that is null or not an MDBPacket, the reply is dropped.
        BasePacket currentPacket = mdbSerialport.getCurrentSendQueuePacket();
        if(currentPacket instanceof  MDBPacket){
            MDBPacket mdbPacket = (MDBPacket)currentPacket;
            for(MDBDevicesHandler handler : excuteList){
                if(mdbPacket.getDevicesId() == handler.getDevicesId()){
                    handler.reply(data);
                }
            }
        }
    }

    @Override
    public void uplink(byte deviceId, byte[] data) {
        // decode passes the frame's first byte as deviceId, so the handler whose id matches that
        // address gets the whole frame.
        for(MDBDevicesHandler handler : excuteList){
            if(deviceId == handler.getDevicesId()){
                handler.uplink(data);
            }
        }
    }

    @Override
    public void responseTimeout(MDBPacket packet) {
        for(MDBDevicesHandler handler : excuteList){
            if(packet.getDevicesId() == handler.getDevicesId()){
                // The handler receives only the timed-out packet's raw data, not the packet
                // itself.
                handler.responseTimeout(packet.data);
            }
        }
    }

    /**
     * 基础功能
     */
    public void sendCoinReset(){
        coinChangerManager.sendReset();
    }

    public void sendCoinSetup(){
        coinChangerManager.sendSetup();
    }

    public void sendCoinTubeStatus(){
        coinChangerManager.sendTubeStatus();
    }

    public void sendCoinPoll(){
        coinChangerManager.sendPoll();
    }

    public void sendStartReceiveMoney(byte[] types){coinChangerManager.sendStartReceiveMoney(types);}

    public void sendCoinRefund(int amount){
        // Goes through refundMoney, so the status also becomes REFUND.
        refundMoney(amount);
    }

    public void sendCoinExpansionCommand(){
        coinChangerManager.sendExpansionCommand();
    }

    public BasePacket getCurrentSendQueuePacket(){
        return mdbSerialport.getCurrentSendQueuePacket();
    }

    public MDBSerialport getMdbSerialport() {
        return mdbSerialport;
    }

    @Override
    public void startReceive() {
        // Tube status is requested on every call, even when the coin changer has not initialized
        // successfully.
        coinChangerManager.sendTubeStatus();

        // A device starts accepting only when its types are set and its init succeeded; with coin
        // types set and bill types null, only coins are accepted.
        if(coinReceivableAmountType != null && coinChangerManager.isInitSuccess()){
            coinChangerManager.sendStartReceiveMoney(coinReceivableAmountType);
        }
        if(billReceivableAmountType != null && billAcceptorManager.isInitSuccess()){
            billAcceptorManager.sendStartReceiveMoney(billReceivableAmountType);
        }

    }

    @Override
    public void stopReceive() {
        if(coinChangerManager.isInitSuccess()){
            coinChangerManager.sendStopReceiveMoney();
        }
        if(billAcceptorManager.isInitSuccess()){
            billAcceptorManager.sendStopReceiveMoney();
        }
    }

    @Override
    public void rejectionMoney(int currencyType, double money) {
        
    }

    @Override
    public void receiveMoney() {
        
    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener receiveEvenListener) {
        this.receiveEvenListener = receiveEvenListener;
    }

    @Override
    public double getCashTheAmount() {
        // The coin changer's total only; getBalance returns the same value.
        return coinChangerManager.getCoinTotalAmount();
    }

    @Override
    public void refundMoney(double money) {
        // Status is set to REFUND before the command is sent; it is not reset here when the refund
        // ends.
        changeMDBStatus(MDBStatus.REFUND);
        coinChangerManager.sendRefund(money);
    }

    @Override
    public double getBalance() {
        return coinChangerManager.getCoinTotalAmount();
    }

    @Override
    public double calcRefundAmount(double money) {
        return coinChangerManager.calcRefundAmount(money);
    }

    @Override
    public void setRefundEvenListener(RefundEvenListener refundEvenListener) {
        this.refundEvenListener = refundEvenListener;
    }

    @Override
    public double getChangeTheAmount() {
        return coinChangerManager.getChangeTheAmount();
    }

    @Override
    public void initDevice() {
        BaseSerialPort.printLog("创建串口对象");
        // Uses the values stored by setInitParse; without that call, the name is null and the baud
        // rate 0.
        mdbSerialport.init(serialPortName, baudRate);
        // The listener is set after the port opens; any frame decoded before this finds no
        // listener and is dropped by decode's null check.
        mdbSerialport.setMdbDataListener(this);
        // Status stays INIT until checkInitFinish moves it to IDLE.
        changeMDBStatus(MDBStatus.INIT);
        coinChangerManager.initDevices();
        billAcceptorManager.initDevices();
    }

    @Override
    public boolean isInitDevices() {
        // Reports whether the serial port is ready, not whether the devices initialized.
        return mdbSerialport.isInitFinish();
    }

    @Override
    public void checkConnected() {
        // Reruns device init over the already open port, without reopening it.
        changeMDBStatus(MDBStatus.INIT);
        coinChangerManager.initDevices();
        billAcceptorManager.initDevices();
    }

    @Override
    public void setInitParse(String serialPortName, int baudRate) {
        this.serialPortName = serialPortName;
        this.baudRate = baudRate;
    }

    @Override
    public void releaseDevice() {
        if(mdbSerialport != null){
            mdbSerialport.release();
        }
    }

    @Override
    public String getDevicesName() {
        return DevicesConstant.DEVICES_NAME_MDB;
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener devicesInitListener) {
        this.devicesInitListener = devicesInitListener;
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener serialportEventListener) {
        mdbSerialport.setSerialportEventListener(serialportEventListener);
    }

    /**
     * Any transition is accepted; there is no check of the previous status.
     */
    public void changeMDBStatus(MDBStatus status){
        this.status = status;
        BaseSerialPort.printLog("改变MDB执行状态 " + status);
    }

    public MDBStatus getStatus() {
        return status;
    }

    @Override
    public void initFinish(byte deviceId) {
        checkInitFinish(deviceId);
    }

    /**
     * Counts handlers by init state and reports once none is in WAIT_INIT. Because WAIT_INIT
     * handlers are skipped, completeCount can equal the list size only at the last handler.
     * Example: coin INIT_SUCCESS and bill NOT_EXIST give 2 complete and 1 success, so initSuccess
     * then initFinish are posted; two INIT_FAIL give 2 and 0, so only initFail is posted; any
     * handler still in WAIT_INIT means no report yet.
     */
    private void checkInitFinish(int deviceId) {
        BaseSerialPort.printLog("MDB 初始化设备 deviceId = " + deviceId);
        // Without a listener nothing is reported, but the status still becomes IDLE. An empty
        // handler list never reports either.
        int completeCount = 0;
        int successCount = 0;
        for(MDBDevicesHandler mdbBoard : excuteList){
            if(mdbBoard.getMdbItemInitState() == MDBItemInitState.WAIT_INIT){
                continue;
            }

            if(mdbBoard.getMdbItemInitState() == MDBItemInitState.INIT_FAIL
                    || mdbBoard.getMdbItemInitState() == MDBItemInitState.NOT_EXIST){
                completeCount++;
            }else if(mdbBoard.getMdbItemInitState() == MDBItemInitState.INIT_SUCCESS){
                completeCount++;
                successCount++;
            }

            if(completeCount == excuteList.size()){
                // One successful device is enough for the whole MDB link to report success.
                if(devicesInitListener != null && successCount > 0){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            devicesInitListener.initSuccess(MDBDevices.this);
                            devicesInitListener.initFinish(MDBDevices.this);
                        }
                    });
                }else if(devicesInitListener != null){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            devicesInitListener.initFail(MDBDevices.this);
                        }
                    });
                }
                // Status becomes IDLE whether init succeeded or failed.
                changeMDBStatus(MDBStatus.IDLE);
            }
        }

    }

    @Override
    public void initFail(byte deviceId) {
        checkInitFinish(deviceId);
    }

    public void setCoinReceivableAmountType(byte[] coinReceivableAmountType) {
        this.coinReceivableAmountType = coinReceivableAmountType;
    }

    public void setBillReceivableAmountType(byte[] billReceivableAmountType) {
        this.billReceivableAmountType = billReceivableAmountType;
    }

    @Override
    public void receivingMoney(final byte deviceId, final double money) {
        // deviceId only goes to the log; the listener is told the amount alone.
        BaseSerialPort.printLog("接收到金额 deviceId = " + deviceId + "    money = " + money);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(receiveEvenListener != null){
                    receiveEvenListener.receivingMoney(MDBDevices.this, money);
                }
            }
        });
    }

    @Override
    public void receivedMoneySuccess(final byte deviceId, final double money) {
        BaseSerialPort.printLog("收款成功 deviceId = " + deviceId +"    money = " + money);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(receiveEvenListener != null){

                    int currencyType ;
                    // Maps the source address to a currency type; any other id, including
                    // ADDRESS_ID_CASHLESS_ONE, counts as cashless.
                    if(deviceId == MDBKey.ADDRESS_ID_BILL_VALIDATOR){

                        currencyType = CashDevicesManager.CURRENCY_TYPE_BILL;

                    }else  if(deviceId == MDBKey.ADDRESS_ID_COIN){

                        currencyType = CashDevicesManager.CURRENCY_TYPE_COIN;

                    }else {
                        currencyType = CashDevicesManager.CURRENCY_TYPE_CASHLESS;
                    }

                    receiveEvenListener.receivedMoneySuccess(MDBDevices.this,currencyType ,money);
                }
            }
        });
    }

    @Override
    public void rejectionMoney(byte deviceId, final int rejectionType, final double money) {
        BaseSerialPort.printLog("拒绝收款 deviceId = " + deviceId + "   rejectionType = " + rejectionType +
                "    money = " + money);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(receiveEvenListener != null){
                    receiveEvenListener.rejectionMoney(MDBDevices.this, rejectionType, money);
                }
            }
        });
    }

    @Override
    public void receivedMoneyFail(byte deviceId, final double money) {
        BaseSerialPort.printLog("收款失败 deviceId = "+ deviceId + "   money = " + money);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(receiveEvenListener != null){
                    receiveEvenListener.receivedMoneyFail(MDBDevices.this, money);
                }
            }
        });
    }

    @Override
    public void refundSuccess(int deviceId, final double refundMoney) {
        BaseSerialPort.printLog("退款成功 deviceId = " + deviceId + "   refundMoney = " + refundMoney);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(refundEvenListener != null){
                    refundEvenListener.refundSuccess(MDBDevices.this, refundMoney);
                }
            }
        });
    }

    @Override
    public void refundError(int deviceId, final int errorCode, final double refundMoney, final double actualRefundAmount) {
        BaseSerialPort.printLog("退款失败 deviceId = " + deviceId+ "    errorCode = " + errorCode +
                "   refundMoney = " + refundMoney + "   actualRefundAmount = " + actualRefundAmount);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(refundEvenListener != null){
                    refundEvenListener.refundError(MDBDevices.this, errorCode, refundMoney, actualRefundAmount);
                }
            }
        });
    }

    /**
     * 硬币机封装方便调试命令
     */
    public void sendCoinNumberSetting(byte[] typeAmount) {
        // Guard against a null manager; the call is skipped silently.
        if(coinChangerManager == null) return;
        coinChangerManager.sendCoinNumberSetting(typeAmount);
    }

    /**
     * Exposes the managers directly, so commands sent through them bypass the status tracking done
     * in this class.
     */
    public CC6100DevicesManager getCc6100DevicesManager() {
        return coinChangerManager;
    }

    public RVM920MDevicesManager getRvm920MDevicesManager() {
        return billAcceptorManager;
    }

}
