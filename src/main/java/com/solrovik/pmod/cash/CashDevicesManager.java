/*
 * Coordinates money receivers and refunders and tracks the customer's balance (userAmount) against
 * the item price. addDevices registers each device and makes this manager its receive or refund
 * listener. Device events arrive through the ReceiveEvenListener and RefundEvenListener callbacks,
 * change userAmount, and are passed on to every TransactionListener. The ISellingStrategy decides
 * how incoming money and refunds are handled. Initialisation runs as a round over
 * pendingInitDevices that ends with one initFinish to the outer listener once every queued device
 * has reported. The busy flag makes executeRefund return without action while it is set.
 */
package com.solrovik.pmod.cash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.IDevicesManager;
import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 现金类外设管理 实现类
 * 处理客户支付 退款
 */
public class CashDevicesManager implements DevicesInitListener,IDevices,IDevicesManager,ReceiveEvenListener,RefundEvenListener{

    public static int CURRENCY_TYPE_BILL=1;//纸币
    public static int CURRENCY_TYPE_COIN=2;//硬币
    public static int CURRENCY_TYPE_CASHLESS=3;//非现金

    /**
     * Every registered device in registration order; a device that is both a receiver and a
     * refunder appears once here but in both typed lists below.
     */
    private List<IDevices> allDevices=new ArrayList<>();

    private List<IReceiverDevice> receiverDevices=new ArrayList<>();

    private List<IRefunderDevice> refunderDevices=new ArrayList<>();

    /**
     * Devices in the current init or connection round that have not yet reported back; initFinish
     * removes entries and fires the outer initFinish when the list empties.
     */
    private List<IDevices> pendingInitDevices=new ArrayList<>();

    /**
     * Customer's credited balance; received money raises it, while deductions and refunds lower
     * it. It is volatile because the refund worker thread started by executeRefund reads it.
     */
    private volatile double userAmount;//客户已支付金额

    /**
     * Zero means no price is set, which makes checkReceivedMoneyFinish do nothing;
     * transactionFinish resets it to zero.
     */
    private volatile double price;//商品金额

    /**
     * Must be set before tryOpenReceived or transactionFinish, which call it without a null check.
     */
    private ISellingStrategy sellingStrategy;

    private List<TransactionListener> transactionListeners=new ArrayList<>();

    private DevicesInitListener devicesInitListener;

    /**
     * Refunders told to pay in the current refundMoney call that have not yet reported; refund
     * callbacks from devices outside this list are ignored.
     */
    private List<IRefunderDevice> refundingDevices=new ArrayList<>();

    /**
     * Set while received money is being handled or a refund is in flight; executeRefund does
     * nothing while it is true.
     */
    private volatile boolean busy=false;

    /**
     * Used to post the no-refunder failure onto the main looper.
     */
    private Handler mainHandler=new Handler(Looper.getMainLooper());

    private SerialportEventListener serialportEventListener;

    public void initConfig(Context context) {

    }

    @Override
    public void initDevice(){
        initDevices();
    }

    @Override
    public void initDevices() {

        // With no devices no round starts, so the outer listener receives no initFinish.
        if(allDevices.size()>0){

            pendingInitDevices.clear();
            for(IDevices devices:allDevices){

                if(!pendingInitDevices.contains(devices))
                    pendingInitDevices.add(devices);

                devices.setDevicesInitListener(this);

            }

            List<IDevices> temps=new ArrayList<>(pendingInitDevices);

            for(IDevices item:temps){

                if(item.isInitDevices()){
                    item.checkConnected();
                }else {
                    item.initDevice();
                }
            }

            temps.clear();
        }
    }

    @Override
    public boolean isInitDevices()  {

        if(allDevices.size()>0){

            //判断所有设备是否初始化完成
            for(IDevices devices:allDevices) {

                if(!devices.isInitDevices())
                    return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public void checkConnected() {

        if(allDevices.size()>0){

            pendingInitDevices.clear();
            for(IDevices devices:allDevices){

                if(!pendingInitDevices.contains(devices))
                    pendingInitDevices.add(devices);

                devices.setDevicesInitListener(this);

            }

            List<IDevices> temps=new ArrayList<>(pendingInitDevices);

            for(IDevices item:temps){
                item.checkConnected();
            }

            temps.clear();
        }
    }

    @Override
    public void setInitParse(String param, int value) {

    }

    @Override
    public void releaseDevice() {
        releaseAllDevices();
    }

    @Override
    public void releaseAllDevices() {

        if(allDevices.size()>0){

            for(IDevices devices:allDevices){

                devices.setDevicesInitListener(null);
                devices.releaseDevice();
            }
        }

    }

    @Override
    public String getDevicesName() {
        return "CashDevices";
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener listener) {
        devicesInitListener=listener;
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener listener) {

        for(IDevices devices:allDevices){

            if(!pendingInitDevices.contains(devices))
                pendingInitDevices.add(devices);

            devices.setSerialportEventListener(listener);
        }
    }

    @Override
    public void addDevices(IDevices devices){

        if(devices instanceof IRefunderDevice || devices instanceof IReceiverDevice){

            if(!allDevices.contains(devices)){

                allDevices.add(devices);

                if(devices instanceof IRefunderDevice){
                    ((IRefunderDevice) devices).setRefundEvenListener(this);
                    refunderDevices.add((IRefunderDevice) devices);
                }

                if(devices instanceof IReceiverDevice){
                    ((IReceiverDevice) devices).setReceiveEvenListener(this);
                    receiverDevices.add((IReceiverDevice) devices);
                }
            }

        }
    }

    @Override
    public IDevices getDevicesByName(String name) {

        IDevices result=null;

        if(allDevices.size()>0&& !TextUtils.isEmpty(name)){

            for(IDevices d:allDevices){

                if(name.equals(d.getDevicesName())){
                    result=d;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public List<IDevices> getAllDevices() {

        // A copy, so callers cannot change the registry through it.
        return new ArrayList<>(allDevices);
    }

    @Override
    public void initSuccess(IDevices devices) {

        if(devicesInitListener!=null)
            devicesInitListener.initSuccess(devices);
    }

    @Override
    public void initFinish(IDevices devices) {

        if(pendingInitDevices.contains(devices)){
            pendingInitDevices.remove(devices);
        }

        if(devices!=null){

            devices.setDevicesInitListener(null);
        }

        if(pendingInitDevices.size()==0){

            BaseSerialPort.printLog("会计类，硬件连接全部测试完成");

            if(devicesInitListener!=null)
                devicesInitListener.initFinish(this);

        }

    }

    /**
     * A failed device counts as finished, so the round still ends.
     */
    @Override
    public void initFail(IDevices devices) {

        // The outer listener hears initFail before the round bookkeeping, so it sees the failure
        // before any initFinish.
        if(devicesInitListener!=null)
            devicesInitListener.initFail(devices);

        initFinish(devices);
    }

    /**
     * 获取外设设备 金额信息
     */
    public HashMap<String,CashEquipmentMoneyInfo> getCashMoneyInfo(){

        // Builds one entry per device name: refunders fill changeTheAmount and receivers fill
        // cashTheAmount. A device that is both fills both fields of one entry, and devices sharing
        // a name share an entry, with later ones overwriting.
        HashMap<String,CashEquipmentMoneyInfo> result=new HashMap<>();

        for(IDevices d:allDevices){

            if(d instanceof IRefunderDevice){

                IRefunderDevice refunderDevice=(IRefunderDevice)d;

                if(!result.containsKey(d.getDevicesName()))
                    result.put(d.getDevicesName(),new CashEquipmentMoneyInfo());

                result.get(d.getDevicesName()).changeTheAmount=refunderDevice.getChangeTheAmount();
            }

            if(d instanceof IReceiverDevice){

                IReceiverDevice receiverDevice=(IReceiverDevice)d;

                // Querying a receiver also re-registers this manager as its receive listener.
                receiverDevice.setReceiveEvenListener(this);

                if(!result.containsKey(d.getDevicesName()))
                    result.put(d.getDevicesName(),new CashEquipmentMoneyInfo());

                result.get(d.getDevicesName()).cashTheAmount=receiverDevice.getCashTheAmount();
            }
        }

        return result;
    }

    @Override
    public void refundSuccess(IRefunderDevice device, double moneyAmount) {

        BaseSerialPort.printLog("执行退款成功："+device.getDevicesName());

        // Reports from devices not asked to pay in this round leave the balance untouched.
        if(!refundingDevices.contains(device))
            return;

        userAmount=MoneyCalcUtils.doubleSubtract(userAmount,moneyAmount);

        // Overshoot is clamped so the balance stays at zero here instead of going negative.
        if(userAmount<0){
            BaseSerialPort.printLog("退款异常，客户金额为负数："+userAmount);
            userAmount=0;
        }

        refundingDevices.remove(device);//退款设备已经执行退款

        if(refundingDevices.size()==0){//设备工作完成

            if(userAmount==0){
                executeRefundSuccess();
            }else {
                executeRefundFail();
            }

        }

        for(TransactionListener listener:transactionListeners){

            listener.userMoneyChange(userAmount);
        }
    }

    @Override
    public void refundError(IRefunderDevice device, int errorCode, double refundMoney,double actualRefundAmount) {

        BaseSerialPort.printLog("执行退款失败："+device.getDevicesName()+"  errorCode  "+errorCode+"  refundMoney  "+refundMoney+"   actualRefundAmount  "+actualRefundAmount);

        if(!refundingDevices.contains(device))
            return;

        userAmount= MoneyCalcUtils.doubleSubtract(userAmount,actualRefundAmount);

        refundingDevices.remove(device);//退款设备已经执行退款

        if(refundingDevices.size()==0){//设备工作完成

            executeRefundFail();
        }

        for(TransactionListener listener:transactionListeners){

            listener.userMoneyChange(userAmount);
        }
    }

    /**
     * Clearing busy ends the refund round, so executeRefund can start again.
     */
    public void executeRefundFail(){

        for(TransactionListener listener:transactionListeners){
            listener.executeRefundFail();
        }

        setBusy(false);
    }

    protected void executeRefundSuccess(){

        for(TransactionListener listener:transactionListeners){
            listener.executeRefundSuccess();
        }

        setBusy(false);
    }

    @Override
    public void receivingMoney(IReceiverDevice device, double money) {

        BaseSerialPort.printLog("接收到金额，进行处理判断");

        setBusy(true);

        if(sellingStrategy!=null){

            sellingStrategy.receivingMoney(device, money);
        }
    }

    @Override
    public void receivedMoneySuccess(IReceiverDevice device, int moneyType,double payedMoney) {

        setBusy(false);

        BaseSerialPort.printLog("成功接受金额前："+payedMoney+" 用户金额："+userAmount);

        userAmount=MoneyCalcUtils.doubleAdd(userAmount,payedMoney);

        BaseSerialPort.printLog("成功接受金额："+payedMoney+" 用户金额："+userAmount);

        for(TransactionListener listener:transactionListeners){

            listener.acceptTheMoneySuccess(moneyType,payedMoney);
            listener.userMoneyChange(userAmount);
        }

        checkReceivedMoneyFinish();

        setBusy(false);
    }

    /**
     * Skips the check while the price is zero; otherwise finishes receiving once the balance
     * reaches or exceeds the price.
     */
    public void checkReceivedMoneyFinish(){

        if(getPrice()==0){
            return;
        }

        if(getUserAmount()>=getPrice()){
            receivedMoneyFinish();
        }
    }

    @Override
    public void rejectionMoney(IReceiverDevice device, int reason, double money) {

        BaseSerialPort.printLog(device.getDevicesName()+",拒收了金额："+money);

        setBusy(false);

        for(TransactionListener listener:transactionListeners){

            listener.refuseToAcceptTheMoney(reason,money);
        }

    }

    @Override
    public void receivedMoneyFail(IReceiverDevice device, double failMoney) {

        BaseSerialPort.printLog(device.getDevicesName()+",接受金额失败："+failMoney);

        setBusy(false);
    }

    /**
     * Links the strategy back to this manager; passing null throws, since setAccountant is called
     * on it.
     */
    public void setSellingStrategy(ISellingStrategy sellingStrategy){

        this.sellingStrategy=sellingStrategy;
        sellingStrategy.setAccountant(this);
    }

    public double getUserAmount(){ //获取用户金额

        return userAmount;
    }

    /**
     * Overwrites the balance and notifies listeners.
     */
    public void setUserAmount(double userAmount){

        this.userAmount=userAmount;

        BaseSerialPort.printLog("设置用户接受金额");

        for(TransactionListener listener:transactionListeners){
            listener.userMoneyChange(this.userAmount);
        }

    }

    /**
     * Adds with the same MoneyCalcUtils helper used for receipts, then notifies listeners.
     */
    public void increasedUserAmount(double userAmount){
        BaseSerialPort.printLog("增加用户金额 ");
        this.userAmount=MoneyCalcUtils.doubleAdd(this.userAmount,userAmount);

        for(TransactionListener listener:transactionListeners){
            listener.userMoneyChange(this.userAmount);
        }
    }

    /**
     * Every receiver is stopped before listeners are told the payment is complete.
     */
    public void receivedMoneyFinish(){

        BaseSerialPort.printLog("接受金额成功");

        for(IReceiverDevice receiverDevice:receiverDevices){
            receiverDevice.stopReceive();
        }

        for(TransactionListener listener:transactionListeners){
            listener.receivedMoneyFinish();
        }

        setBusy(false);

    }

    /**
     * Drops the balance without paying anything back. Listeners first get clearMoneyEven with the
     * old amount, then the balance is set to zero. When money was present, listeners get
     * userMoneyChange(0) twice: once from setUserAmount and once below.
     */
    public void clearAmount(){ //清除用户预投金额

        boolean operating=false;

        if(userAmount>0){

            for(TransactionListener listener:transactionListeners){
                listener.clearMoneyEven(userAmount);
            }

            operating=true;
        }

        setUserAmount(0);

        if(operating){

            for(TransactionListener listener:transactionListeners){
                listener.userMoneyChange(userAmount);
            }
        }
    }

    /**
     * Forgets in-flight refunders, lets the strategy reset and zeroes the price; the customer
     * balance is left as it is.
     */
    public void transactionFinish(){ //本次交易完成

        refundingDevices.clear();
        sellingStrategy.transactionFinish();

        price=0;

        BaseSerialPort.printLog("单笔交易完成");
    }

    public void openReceiveMoney(){

        BaseSerialPort.printLog("收款外设开启金额接收");

        if(receiverDevices.size()>0){
            for(IReceiverDevice receiverDevice:receiverDevices){
                receiverDevice.startReceive();
            }
        }
    }

    public void stopReceivedMoney(){

        BaseSerialPort.printLog("停止外设设备金额接收");

        if(receiverDevices.size()>0){
            for(IReceiverDevice receiverDevice:receiverDevices){
                receiverDevice.stopReceive();
            }
        }
    }

    /**
     * Dry run of refundMoney: each refunder, in registration order, says how much of the remainder
     * it could pay, and that is subtracted. Returns true once the remainder is exactly zero; no
     * device is told to pay. Example: 7.5 with refunders offering 5 and 2 leaves 0.5, so it
     * returns false.
     */
    public boolean isCanRefundFinish(double money){

        BaseSerialPort.printLog("计算是否可以退款");

        // Nothing to refund counts as success; a negative amount below counts as impossible.
        if(money==0){
            return true;
        }

        if(money<0){
            return false;
        }

        if(refunderDevices.size()>0){

            double currentMoney=money;

            BaseSerialPort.printLog("退款设备："+refunderDevices);

            for(IRefunderDevice refunderDevice:refunderDevices){

                double thisRefundMoney=refunderDevice.calcRefundAmount(currentMoney);

                if(thisRefundMoney==0){
                    continue;
                }else {

                    currentMoney=MoneyCalcUtils.doubleSubtract(currentMoney,thisRefundMoney);

                    if(currentMoney==0){
                       return true;
                    }

                }
            }
        }

        return false;

    }

    /**
     * Synchronized together with the busy check so two callers cannot both start a refund. The
     * strategy then runs on a new thread with the current balance. busy stays set until a refund
     * outcome, a receive event or another path clears it.
     */
    public synchronized void executeRefund(){

         if(busy)
             return;

        setBusy(true);

         new Thread(new ExecuteRefundTask(this)).start(); //执行退款信号
    }

    /**
     * Holds the manager only through a soft reference and calls the strategy's executionOfRefund
     * once; if the manager is already gone, the task does nothing.
     */
    static class ExecuteRefundTask implements Runnable{

        private SoftReference<CashDevicesManager> managerRef;

        public ExecuteRefundTask(CashDevicesManager cashDevicesManager){

            managerRef=new SoftReference<>(cashDevicesManager);
        }

        @Override
        public void run() {

            if (managerRef != null && managerRef.get() != null) {

                CashDevicesManager cashDevicesManager=managerRef.get();

                if(cashDevicesManager.sellingStrategy!=null){
                    cashDevicesManager.sellingStrategy.executionOfRefund(cashDevicesManager.userAmount);
                }

                managerRef.clear();
            }
        }
    }

    /**
     * Refunds the whole current balance.
     */
    public void refundMoney(){

        refundMoney(userAmount);
    }

    /**
     * Splits the amount greedily across refunders in registration order: each is asked what it can
     * pay of the remainder, told to pay that, and recorded as in flight, stopping at zero.
     * Example: 7.5 with the first refunder able to give 5 sends 5, and the second is sent 2.5.
     * Results arrive later through refundSuccess and refundError.
     */
    public void refundMoney(double money){ //执行退款（money为客户可退款金额）

        if(refunderDevices.size()>0){

            double currentMoney=money;

            BaseSerialPort.printLog("退款设备："+refunderDevices+"   需要退款的总金额： "+money);

            for(IRefunderDevice refunderDevice:refunderDevices){

                double thisRefundMoney=refunderDevice.calcRefundAmount(currentMoney);

                if(thisRefundMoney>0){
                    refundingDevices.add(refunderDevice);
                    refunderDevice.refundMoney(thisRefundMoney);

                    currentMoney=MoneyCalcUtils.doubleSubtract(currentMoney,thisRefundMoney);
                }

                BaseSerialPort.printLog("退款设备："+refunderDevice.getDevicesName()+"   可退款金额：  "+thisRefundMoney+"   剩余金额："+currentMoney);

                if(currentMoney==0){
                    break;
                }

            }

            BaseSerialPort.printLog("参与退款设备："+refundingDevices);

        }

        // When no device took part, no refund callback will come, so failure is reported directly,
        // posted to the main looper. A shortfall with some devices involved shows up later as a
        // nonzero balance in refundSuccess.
        if(refunderDevices.size()==0||refundingDevices.size()==0){

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    executeRefundFail();
                }
            });

        }
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Duplicates are ignored; listeners are called in the order they were added.
     */
    public void addTransactionListener(TransactionListener listener){

        if(!transactionListeners.contains(listener)){
            transactionListeners.add(listener);
        }
    }

    public void delTransactionListener(TransactionListener listener){

        if(transactionListeners.contains(listener)){
            transactionListeners.remove(listener);
        }
    }

    /**
     * Deducts the current price.
     */
    public void executeAmountOfDeducted(){
        executeAmountOfDeducted(price);
    }

    /**
     * 在客户金额中扣除
     */
    public void executeAmountOfDeducted(double money){

        // Deducting more than the balance just empties it; for example, balance 2.0 minus 3.0 is
        // clamped to 0.
        userAmount=MoneyCalcUtils.doubleSubtract(userAmount,money);

        if(userAmount<0){
            BaseSerialPort.printLog("扣除金额异常，金额为负数："+userAmount);
            userAmount=0;
        }

        BaseSerialPort.printLog("扣除金额");

        for(TransactionListener listener:transactionListeners){

            listener.userMoneyChange(userAmount);
        }
    }

    /**
     * The strategy decides: receivers are opened when it allows and stopped otherwise, and the
     * return value tells the caller which. A strategy must be set.
     */
    public boolean tryOpenReceived(){

        BaseSerialPort.printLog("尝试开启收款，是否可以收款"+sellingStrategy.isCanOpenReceived()+"   商品价格："+getPrice()+"  客户金额："+getUserAmount());

        if(sellingStrategy.isCanOpenReceived()){
            openReceiveMoney();
            return true;
        }else {
            stopReceivedMoney();
            return false;
        }
    }

    public void setBusy(boolean busy){
        this.busy=busy;
    }

    public boolean isBusy(){
        return busy;
    }
}
