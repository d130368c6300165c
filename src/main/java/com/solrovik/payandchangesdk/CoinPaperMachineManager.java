/*
 * Keeps a running total of money taken in from a bill acceptor and an optional coin-intake device,
 * checks it against a target amount, and starts coin refunds, passing each result to an app
 * listener. Device commands go out through the PayAndChangeManager singleton, and its callbacks
 * come back into onAcceptResult, onAcceptResultStatus, onMachinesStatus, onRefundCoinListener and
 * onClearCoinListener; coin-intake values arrive in onCoinsValue. The shared state is
 * amountReceived, the target monetary, consumableAmount (nonzero only once the target is met) and
 * a CoinPaperLock stage that decides whether a bill is rejected and whether a refund may start. A
 * typical order is setMonetary, then bills and coins accumulate until the target is met, then
 * consume or resetLock followed by refundAmount.
 */
package com.solrovik.payandchangesdk;

import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionKey;
import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionManager;
import com.solrovik.payandchangesdk.billcollectionserialportsdk.BillCollectionStatus;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinChangeKey;
import com.solrovik.payandchangesdk.coinserialportsdk.CoinChangeManager;
import com.solrovik.payandchangesdk.insertcoinsdk.InsertCoinsManager;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

/**
 * The private constructor registers this object as PayAndChangeManager's single listener,
 * replacing whatever listener was set before.
 */
public class CoinPaperMachineManager implements PayAndChangeManager.OnPayAndChangeListener ,InsertCoinsManager.OnCoinsValueCallback {

    /**
     * Running balance from accepted bills and coin intake; refunds and consume subtract from it,
     * and both paths clamp it at 0.
     */
    private int amountReceived;

    /**
     * Target set by setMonetary; while it is 0, checkAmountComplete never reports completion.
     */
    private int monetary;

    /**
     * Stays 0 until checkAmountComplete finds the target met, then equals monetary; consume
     * refuses to spend while it is 0.
     */
    private volatile int consumableAmount;

    /**
     * Starts as NOT_CONNECTED and changes only when a bill status report arrives, so
     * isPaperMachineConnected returns false until the first report.
     */
    private BillCollectionStatus billCollectionStatus = BillCollectionStatus.NOT_CONNECTED;

    private PayAndChangeManager payAndChangeManager;

    private CoinPaperMachineListener coinPaperMachineListener;

    private CoinPaperMachineStatusListener coinPaperMachineStatusListener;

    private InsertCoinsManager insertCoinsManager;

    // 用于确保接受纸币以后再能够退币
    private CoinPaperLock coinPaperLock = CoinPaperLock.IDLE;

    /**
     * volatile lets the double-checked locking in getInstance hand out only a fully constructed
     * object.
     */
    private static volatile CoinPaperMachineManager instance;

    private CoinPaperMachineManager(){
        payAndChangeManager = PayAndChangeManager.getInstance();
        payAndChangeManager.setOnPayAndChangeListener(this);
    }

    public static CoinPaperMachineManager getInstance(){
        if (instance == null) {
            synchronized (CoinPaperMachineManager.class) {
                if (instance == null) {
                    instance = new CoinPaperMachineManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化相应的设备
     *
     * @param paperPath 纸币器对应的串口地址
     * @param paperBand 纸币器对应的波特率
     * @param coinPath  硬币器对应的串口地址
     * @param coinBand  硬币器对应的波特率
     */
    public void init(String paperPath, int paperBand, String coinPath, int coinBand) {
        payAndChangeManager.initPaperMachine(paperPath, paperBand);
        payAndChangeManager.initCoinMachine(coinPath, coinBand);
        // Only the lock is reset; amountReceived and monetary keep their values across a re-init.
        this.coinPaperLock = CoinPaperLock.IDLE;
    }

    /**
     * 初始化相应的设备
     *
     * @param paperPath 纸币器对应的串口地址
     * @param paperBand 纸币器对应的波特率
     * @param coinPath  硬币器对应的串口地址
     * @param coinBand  硬币器对应的波特率
     */
    public void init(String paperPath, int paperBand, String coinPath, int coinBand, String coinsPath, int keeperBand) {
        payAndChangeManager.initPaperMachine(paperPath, paperBand);
        payAndChangeManager.initCoinMachine(coinPath, coinBand);
        this.coinPaperLock = CoinPaperLock.IDLE;
        // insertCoinsManager is assigned only by this six-argument init, which is why release
        // checks it for null.
        insertCoinsManager = InsertCoinsManager.getInstance();
        // 存币器硬币处理方式按照加钱处理
        insertCoinsManager.init(coinsPath, keeperBand);
        // Coin-intake values are routed to onCoinsValue, which adds them to the balance the same
        // way an accepted bill is added.
        insertCoinsManager.setOnConisValueCallback(this);
    }

    /**
     * 检测硬币器串口连通性
     */
    public void checkCoinMachineConnectStatus() {
        payAndChangeManager.sendStatusRequest();
    }

    /**
     * 开始接受纸币
     */
    public void enableBillMachine() {
        payAndChangeManager.enableBillMachine();
    }

    /**
     * 禁止接受纸币
     */
    public void disableBillMachine() {
        payAndChangeManager.disableBillMachine();
    }

    public void resetBillMachine() {
        payAndChangeManager.resetBillMachine();
    }

    /**
     * 接受钞票
     */
    public void acceptMoney() {
        payAndChangeManager.acceptMoney();
    }

    /**
     * 拒绝钞票
     */
    public void rejectMoney() {
        payAndChangeManager.rejectMoney();
    }

    /**
     * 建立通讯
     */
    public void buildUpCommuication() {
        payAndChangeManager.buildUpCommuication();
    }

    /**
     * 判断设备是否处于连接状态
     *
     * @return true 设备已连接 false 设备未连接
     */
    public boolean isPaperMachineConnected() {
        // Every status other than NOT_CONNECTED counts as connected, including BUSY and EXCEPTION.
        if (this.billCollectionStatus != BillCollectionStatus.NOT_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * 纸币器接受结果处理
     *
     * @param value 接受金额
     */
    @Override
    public void onAcceptResult(int value) {
        BaseSerialPort.printLog("当前状态：" + this.coinPaperLock + "   需接受金额为：" + monetary + "   已接收金额为：" + amountReceived);
        // A bill held by the acceptor is rejected during a refund or when the target is already
        // covered. For example, monetary 20 and amountReceived 20 leads to a reject. With no
        // target set, 0 >= 0 is true, so bills are refused until setMonetary gives a positive
        // target.
        if (this.coinPaperLock == CoinPaperLock.REFUND_COIN || amountReceived >= monetary) {
            rejectMoney();
        } else {
            // 设置接受纸币锁定
            setLockStatus(CoinPaperLock.RECEIVER_PAPER);
            if (coinPaperMachineListener != null) {
                coinPaperMachineListener.receivingMoney(value);
            }
        }
    }

    /**
     * 纸币器接受结果处理
     *
     * @param success 接受结果
     * @param value   接受金额
     */
    @Override
    public void onAcceptResultStatus(boolean success, int value) {
        if (success) {
            // Only a successful stack adds to the balance; checkAmountComplete then moves the lock
            // to WAITING or back to IDLE.
            amountReceived += value;
            if (coinPaperMachineListener != null) {
                coinPaperMachineListener.receivedMoneySuccess(value);
                coinPaperMachineListener.changeTotalAmount(amountReceived);
            }
            checkAmountComplete();
        }else{
            // 释放锁定
            if(this.coinPaperLock == CoinPaperLock.RECEIVER_PAPER){
                setLockStatus(CoinPaperLock.IDLE);
            }
        }
    }

    /**
     * 检查已经收到的金额是否满足需求
     */
    private synchronized void checkAmountComplete() {
        // The monetary > 0 check keeps an empty target from counting as met. Example: monetary 50,
        // balance 20, then a 50 bill gives 70 >= 50, so consumableAmount becomes 50, the acceptor
        // is disabled and the lock moves to WAITING.
        if (amountReceived >= monetary && monetary > 0) {
            consumableAmount = monetary;
            disableBillMachine();
            BaseSerialPort.printLog(">>>已完成指定金额的接收<<<");
            // Only RECEIVER_PAPER turns into WAITING; if coin intake met the target while the lock
            // was IDLE, the lock stays IDLE.
            if(this.coinPaperLock == CoinPaperLock.RECEIVER_PAPER){
                // 转为等待状态
                setLockStatus(CoinPaperLock.WAITING);
            }
            if (coinPaperMachineListener != null) {
                coinPaperMachineListener.amountReceivedFinish();
            }
        }else{
            // 释放锁定
            if(this.coinPaperLock == CoinPaperLock.RECEIVER_PAPER){
                setLockStatus(CoinPaperLock.IDLE);
            }
        }
    }

    /**
     * 硬纸币器状态返回
     *
     * @param type   1 纸币器  2硬币器
     * @param coin   硬币器状态
     * @param paper  纸币器状态
     */
    @Override
    public void onMachinesStatus(int type, byte coin, byte paper) {

        // Bill status codes map to BillCollectionStatus values; ASK_COMMUNICATION also starts a
        // handshake, and any unlisted code becomes EXCEPTION.
        if (type == PayAndChangeManager.TYPE_BILL) {
            // 纸币器
            if (paper == BillCollectionKey.BUSY_STATUS) {
                BaseSerialPort.printLog(">>>纸币器当前处于忙碌状态<<<");
                this.billCollectionStatus = BillCollectionStatus.BUSY;
            }else if(paper == BillCollectionKey.ENABLE_MACHINE){
                BaseSerialPort.printLog(">>>纸币器当前处于正常收钞状态<<<");
                this.billCollectionStatus = BillCollectionStatus.ENABLE;
            }else if(paper == BillCollectionKey.DISABLE_MACHINE){
                BaseSerialPort.printLog(">>>纸币器当前处于禁止收钞状态<<<");
                this.billCollectionStatus = BillCollectionStatus.DISABLE;
            }else if(paper == BillCollectionKey.ASK_COMMUNICATION){
                BaseSerialPort.printLog(">>>纸币器处于通电未握手状态<<<");
                this.billCollectionStatus = BillCollectionStatus.STANDBY;
                // 进行握手操作尝试
                buildUpCommuication();
            }else{
                ByteUtils.byteArrayToHexStr(new byte[]{paper});
                this.billCollectionStatus = BillCollectionStatus.EXCEPTION;
            }
            if (this.coinPaperMachineStatusListener != null) {
                this.coinPaperMachineStatusListener.paperMoneyMachineStatus(this.billCollectionStatus, paper);
            }
        } else if (type == PayAndChangeManager.TYPE_COIN) {
            BaseSerialPort.printLog("机器处于异常状态 "+ this.coinPaperLock + "    " + ByteUtils.byteToPositive(coin));
            // During a refund, a hopper BUSY status is reported as a failed refund of the whole
            // balance: actual amount 0 and failure amount equal to amountReceived. The lock stays
            // REFUND_COIN.
            if(this.coinPaperLock == CoinPaperLock.REFUND_COIN && coin == CoinChangeKey.BUSY_STATUS && coinPaperMachineListener != null){
                coinPaperMachineListener.refundFinish(false,false,getAmountReceived(),0,getAmountReceived());
            }
            if(coinPaperMachineStatusListener != null){
                this.coinPaperMachineStatusListener.coinMachineStatusChange(coin);
            }
        }
    }

    public void testConnectedOfBillCollection(){
        payAndChangeManager.testConnectedOfBillCollection();
    }

    public void sendResetCoinsBoxRequest(){
        payAndChangeManager.sendResetCoinsBoxRequest();
    }

    public void sendEmptyCoinsBoxRequest(){
        payAndChangeManager.sendEmptyCoinsBoxRequest();
    }

    public boolean refundAmount(){
        BaseSerialPort.printLog("进行退款，当前状态" + this.coinPaperLock);
        // A refund starts only from IDLE. A zero balance just resets the total and returns true
        // without sending a device request. Otherwise the whole balance is requested, and the
        // balance is reduced only later, in onRefundCoinListener.
        if(this.coinPaperLock == CoinPaperLock.IDLE){
            if(amountReceived == 0){
                removeAmountReceived();
            }else{
                // 退币代码
                setLockStatus(CoinPaperLock.REFUND_COIN);
                payAndChangeManager.sendCoinChangeRequest(amountReceived);
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Sends the caller's amount to the hopper, but the zero-balance shortcut still checks
     * amountReceived rather than refundAmount.
     */
    public boolean refundAmount(int refundAmount){
        BaseSerialPort.printLog("进行退款，当前状态" + this.coinPaperLock);
        if(this.coinPaperLock == CoinPaperLock.IDLE){
            if(amountReceived == 0){
                removeAmountReceived();
            }else{
                // 退币代码
                setLockStatus(CoinPaperLock.REFUND_COIN);
                payAndChangeManager.sendCoinChangeRequest(refundAmount);
            }
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onClearCoinListener(boolean result, int refundAmount) {
        // A clear result ends a refund lock but leaves amountReceived unchanged.
        if(this.coinPaperLock == CoinPaperLock.REFUND_COIN){
            setLockStatus(CoinPaperLock.IDLE);
        }
        if(coinPaperMachineListener != null){
            coinPaperMachineListener.clearFinish(result,refundAmount);
        }
    }

    @Override
    public void onRefundCoinListener(boolean result, boolean allRefunded, int expectedRefundAmount, int actualRefundAmount, int refundFailureAmount) {
        // Any refund result, whether it succeeded or failed, releases the refund lock before the
        // balance is adjusted.
        if(this.coinPaperLock == CoinPaperLock.REFUND_COIN){
            setLockStatus(CoinPaperLock.IDLE);
        }
        // Only one reported amount is subtracted, chosen by allRefunded. Example: balance 5 and
        // actualRefundAmount 10 gives -5, which is clamped to 0.
        if(allRefunded){
            amountReceived -= expectedRefundAmount;
        }else{
            amountReceived -= actualRefundAmount;
        }
        if(amountReceived < 0){
            BaseSerialPort.printLog("出币时超过原有金额，导致金额为负数");
            amountReceived = 0;
        }
        if(coinPaperMachineListener != null){
            coinPaperMachineListener.refundFinish(result,allRefunded,expectedRefundAmount,actualRefundAmount,refundFailureAmount);
            coinPaperMachineListener.changeTotalAmount(amountReceived);
        }
    }

    public void testConnectedOfCoinChange(){
        payAndChangeManager.testConnectedOfCoinChange();
    }

    public void sendStatusRequest(){
        payAndChangeManager.sendStatusRequest();
    }
    /**
     * 消费
     */
    public boolean consume(int amount){
        BaseSerialPort.printLog("进行消费：" + amount);
        // Spending needs the target met (consumableAmount > 0), a balance of at least
        // consumableAmount, and a positive amount. Example: monetary 30 and balance 35 give
        // consumable 30; consume(10) leaves 25 and 20; consume(40) then drives both below 0, they
        // are clamped to 0 and the call still returns true. The lock is not touched.
        if(consumableAmount > 0){
            if(amountReceived >= consumableAmount){
                if(amount > 0){
                    amountReceived -= amount;
                    consumableAmount -= amount;
                    if(amountReceived < 0){
                        amountReceived = 0;
                    }
                    if(consumableAmount < 0){
                        consumableAmount = 0;
                    }
                    if(coinPaperMachineListener != null){
                        coinPaperMachineListener.changeTotalAmount(amountReceived);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public int getAmountReceived() {
        return amountReceived;
    }

    public int getMonetary() {
        return monetary;
    }

    /**
     * 设置需收取的金额数
     *
     * @param amount 金额
     */
    public synchronized void setMonetary(int amount) {
        // 设置为接受纸币锁定状态
        if(this.coinPaperLock == CoinPaperLock.IDLE){
            // setMonetary takes the receive lock only from IDLE, clears consumableAmount, and then
            // checks right away. If the balance already covers the new amount, the acceptor is
            // disabled and the lock becomes WAITING; otherwise the lock drops straight back to
            // IDLE. The acceptor is never enabled here.
            setLockStatus(CoinPaperLock.RECEIVER_PAPER);
        }
        this.monetary = amount;
        consumableAmount = 0;
        checkAmountComplete();
    }

    /**
     * 清空收到的金额
     */
    public synchronized void removeAmountReceived(){
        // Clears only the balance; monetary, consumableAmount and the lock keep their values.
        amountReceived = 0;
        if(coinPaperMachineListener != null){
            coinPaperMachineListener.changeTotalAmount(0);
        }
    }

    /**
     * 机器是否处于繁忙状态
     *
     * @return true 忙碌状态 false 空闲锁
     */
    public boolean isLock() {
        // Every stage other than IDLE counts as locked, WAITING included.
        if (this.coinPaperLock == CoinPaperLock.IDLE) {
            return false;
        }
        return true;
    }

    /**
     * 重置锁定
     */
    public void resetLock(){
        // Forces IDLE from any stage; after a completed payment the lock sits at WAITING, and
        // refundAmount returns false until something like this resets it.
        setLockStatus(CoinPaperLock.IDLE);
    }

    /**
     * 存币器进币回调
     *
     * @param money 具体金额
     */
    @Override
    public void onCoinsValue(int money) {
        // Coin-intake money is added whatever the lock stage or target, unlike bills, which
        // onAcceptResult can reject.
        amountReceived += money;
        if (coinPaperMachineListener != null) {
            coinPaperMachineListener.receivedMoneySuccess(money);
            coinPaperMachineListener.changeTotalAmount(amountReceived);
        }
        checkAmountComplete();
    }

    public void setLockStatus(CoinPaperLock lock){
        // Every lock change reaches the listener as a boolean, false only for IDLE.
        this.coinPaperLock = lock;
        BaseSerialPort.printLog("设置锁为：" + lock);
        if(coinPaperMachineListener != null){
            if(lock == CoinPaperLock.IDLE){
                coinPaperMachineListener.lockStatusChange(false);
            }else{
                coinPaperMachineListener.lockStatusChange(true);
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        payAndChangeManager.release();
        if(insertCoinsManager != null){
            insertCoinsManager.recycle();
        }
    }

    public void setCoinPaperMachineListener(CoinPaperMachineListener coinPaperMachineListener) {
        this.coinPaperMachineListener = coinPaperMachineListener;
    }

    public void setCoinPaperMachineStatusListener(CoinPaperMachineStatusListener coinPaperMachineStatusListener) {
        this.coinPaperMachineStatusListener = coinPaperMachineStatusListener;
    }

    public void setBillCollectionTestConnectedListener(BillCollectionManager.BillCollectionTestConnectedListener listener) {
        payAndChangeManager.setBillCollectionTestConnectedListener(listener);
    }

    public void setCoinPaperMachineTestConnectListener(CoinChangeManager.CoinChangeTestConnectedListener listener) {
        payAndChangeManager.setCoinPaperMachineConnectListener(listener);
    }

    /**
     * (必须严格按照顺序进行) 设备锁定(需接受纸币)------ 已完成相应金额接收等待中 ----- 退币处理中  --退币完成结束- 设备解锁
     * 部分支付 (需接受纸币)------ 等待当前支付金额履行 ----- 退币处理 -- 退币完成结束
     */
    public enum CoinPaperLock{
        IDLE,                // 空闲，可正常接受纸币，接受退币等
        RECEIVER_PAPER,      // 接受纸币状态
        WAITING,             // 等待机器领取状态
        REFUND_COIN,         // 退币状态
        EXCEPTION            // 异常状态
    }

    /**
     * changeTotalAmount always receives the new balance after it changes; receivingMoney reports a
     * bill that is held but not yet stacked, and receivedMoneySuccess reports one that was added.
     */
    public interface CoinPaperMachineListener{
        void changeTotalAmount(int amount);
        void receivedMoneySuccess(int amount);
        void receivingMoney(int amount);
        void amountReceivedFinish();
        void refundFinish(boolean result, boolean allRefunded, int expectedRefundAmount, int actualRefundAmount, int refundFailureAmount);
        void clearFinish(boolean result, int refundAmount);
        void lockStatusChange(boolean lock);
    }

    public interface CoinPaperMachineStatusListener{
        /**
         * Receives the raw hopper status byte, which is passed on unmapped.
         */
        void coinMachineStatusChange(byte hopperStatus);
        void paperMoneyMachineStatus(BillCollectionStatus status,byte status_code);
    }

}
