/*
 * Presents the coin hopper as a refund device. It owns a CoinSerialPort, sends it status, payout
 * and box requests, and receives its callbacks as the OnCoinChangeListener. Each callback updates
 * the coin count, which is saved through MH245GASharedPrefrence, then posts the result to the main
 * looper for the response, refund, test and init listeners. Money becomes coins by dividing by
 * denomination, and coins become money by multiplying by it. initData must run before any count
 * change, because saving uses the preferences object it creates.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.cash.IRefunderDevice;
import com.solrovik.pmod.cash.RefundEvenListener;
import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.math.BigDecimal;

public class MH245GARefundDevices implements CoinSerialPort.OnCoinChangeListener, IRefunderDevice {
    private CoinSerialPort coinSerialPort;
    private OnCoinChangeResponseListener responseListener;
    private MH245GASharedPrefrence sharedPrefrence;
    /**
     * All listener calls are posted here, so they run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private CoinChangeTestConnectedListener testListener;
    private RefundEvenListener refundListener;
    private DevicesInitListener initListener;
    /**
     * Volatile because it is changed both directly in port callbacks and inside runnables posted
     * to handler.
     */
    private volatile int numberOfCoins = 0;//当前钱箱中的硬币数量
    /**
     * A payout request carries the count in a single data byte, so calcRefundAmount never offers
     * more than 255 coins.
     */
    private static final int MAX_COINS = 0xFF;
    /**
     * The value of one coin; every money-to-coin conversion divides by it.
     */
    private double denomination = 0.5;     //面额
    private final int UNIT_SCALE = 100;

    private static final String TAG = MH245GARefundDevices.class.getSimpleName();
    private String path;
    private int baudrate;
    private static final boolean DEFAULT_ENABLED = true;
    /**
     * The port settings are 8 data bits, even parity and 1 stop bit.
     */
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final char PARITY = 'E';


    public void setOnCoinChangeResponseListener(OnCoinChangeResponseListener listener) {
        this.responseListener = listener;
    }

    public interface OnCoinChangeResponseListener {
        void onClearCoinListener(boolean result, int outOfCoins);
        void onRefundCoinListener(boolean result, boolean all, int expectCoins, int outOfCoins, int escapeCoins);
        void onHopperStatus(byte status);
    }

    /**
     * Private, so only InstanceHolder creates the single instance.
     */
    private MH245GARefundDevices() {
        coinSerialPort = new CoinSerialPort();
        coinSerialPort.setSerialPortAliasName(getDevicesName());
    }

    /**
     * The JVM initialises the holder class on the first getInstance call, so the instance is built
     * lazily and only once.
     */
    private static class InstanceHolder {
        private static final MH245GARefundDevices INSTANCE = new MH245GARefundDevices();
    }
    public static MH245GARefundDevices getInstance() {
        return InstanceHolder.INSTANCE;
    }
    /**
     * Loads the stored count, which is 0 if none was saved; later calls reuse the same preferences
     * object.
     */
    public void initData(Context context) {
        if (sharedPrefrence == null) {
            sharedPrefrence = new MH245GASharedPrefrence(context);
        }
        numberOfCoins = sharedPrefrence.getNumberOfCoin();
    }
    @Override
    public void onClearCoinListener(final boolean result, final int outOfCoins) {
        // An emptying result, whether it succeeded or not, resets the count to 0.
        setNumberOfCoins(0);//清理钱箱后，当前钱箱只剩下0枚硬币
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (responseListener != null) {
                    responseListener.onClearCoinListener(result, outOfCoins);
                }
            }
        });
    }

    @Override
    public void onRefundCoinListener(final boolean result, final boolean all, final int expectCoins, final int outOfCoins, final int escapeCoins) {
        // Deducts the coins at once on the calling thread, before any listener runs; a timeout
        // passes 0 and leaves the count unchanged.
        deductCoins(outOfCoins); //退币数量减去
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (responseListener != null) {
                    responseListener.onRefundCoinListener(result, all, expectCoins, outOfCoins, escapeCoins);
                }
                if (refundListener != null) {
                    if (result) {
                        // Success needs both the device's success flag and matching counts; for
                        // example, expecting 4 coins at 0.5 and paying 4 reports 2.0.
                        if (expectCoins == outOfCoins) {
                            refundListener.refundSuccess(MH245GARefundDevices.this, MoneyCalcUtils.doubleMultiply(outOfCoins, denomination));
                            return;
                        } else {
                            // A run that ended well but paid fewer coins than expected sets the
                            // stored count to 0 and reports an empty box, then falls through to
                            // refundError.
                            setNumberOfCoins(0);//退币失败，则重置当前清零
                            if (responseListener != null) {
                                responseListener.onClearCoinListener(true, 0);
                            }
                        }
                    }
                    // Reached for a failed run or a short one, with error code 2 plus the expected
                    // and paid amounts; for example, 4 expected and 3 paid at 0.5 give 2.0 and
                    // 1.5.
                    refundListener.refundError(MH245GARefundDevices.this, 2,
                            MoneyCalcUtils.doubleMultiply(expectCoins, denomination), MoneyCalcUtils.doubleMultiply(outOfCoins, denomination));
                }
            }
        });
    }

    @Override
    public void onHopperStatus(final byte status) {
        // HOPPER_NO_COINS comes from a successful emptying run; it sets the count to 0 and is also
        // forwarded as a status below.
        if (status == CoinChangeKey.HOPPER_NO_COINS) {
            setNumberOfCoins(0);//清理钱箱后，当前钱箱只剩下0枚硬币
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (responseListener != null) {
                        responseListener.onClearCoinListener(true, 0);
                    }
                }
            });
        }
        if (responseListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (responseListener != null) {
                        responseListener.onHopperStatus(status);
                    }
                }
            });
        }
    }

    @Override
    public void isConnected(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (testListener != null) {
                    testListener.isCoinChangeConnected(connected);
                }
                if (initListener != null) {
                    if (connected) {
                        initListener.initSuccess(MH245GARefundDevices.this);
                        initListener.initFinish(MH245GARefundDevices.this);
                    } else {
                        initListener.initFail(MH245GARefundDevices.this);
                    }
                }
            }
        });
    }

    /**
     * 记录当前退币数据
     *
     * @param money 退款金额
     */
    @Override
    public void refundMoney(double money) {
        // Divides in decimal, as calcRefundAmount does, and truncates toward zero. For example,
        // 1.2 at 0.5 gives 2.4, so 2 coins, and the remaining 0.2 is not paid out.
        int count = (int) MoneyCalcUtils.doubleDivide(money, denomination);
        BaseSerialPort.printLog("需要退款面额：" + money + "   币种金额 " + denomination + "   计算后的面额数量：" + count);
        sendCoinChangeRequest(count);
    }

    @Override
    public double getBalance() {
        // For example, 7 coins at 0.5 give 3.5.
        return MoneyCalcUtils.doubleMultiply(numberOfCoins, denomination);
    }

    @Override
    public void setRefundEvenListener(RefundEvenListener listener) {
        this.refundListener = listener;
    }

    /**
     * 通过已投金额计算可以退币的金额,不能完全找零时，剩余的零钱不会出币
     *
     * @param money 需要退款的金额
     * @return 返回找零金额，若小于实际退款金额则直接放金额找零，若为0，则表示无法找零
     */
    @Override
    public double calcRefundAmount(double money) {
        Log.d("退款金额", "money = " + money + "   退币器拥有金额：" + numberOfCoins);
        //需要的退币数量
        BigDecimal bigDecimal = new BigDecimal(MoneyCalcUtils.doubleDivide(money, denomination) + "");
        int requireCoins = bigDecimal.setScale(0, BigDecimal.ROUND_DOWN).intValue();
        int escapeCoins = 0;  //可以找零的硬币数量
        //计算可以找到退币的硬币数量
        if (requireCoins > MAX_COINS) {       //需要退币的数量超过最大上限255
            if (numberOfCoins >= MAX_COINS) { //钱箱中的数量超过255，则只用退255个
                escapeCoins = MAX_COINS;  //只用退255个
            } else {
                escapeCoins = numberOfCoins;
            }
        } else {
            //没超过最大上限则判断钱箱硬币是否够用
            if (requireCoins < numberOfCoins) {//钱箱中的数量大于需要退币的数量，则全部都能退币
                escapeCoins = requireCoins; //够退
            } else {
                escapeCoins = numberOfCoins; //顶多只用退这么多
            }
        }
        return MoneyCalcUtils.doubleMultiply(escapeCoins, denomination);
    }

    @Override
    public double getChangeTheAmount() {
        return getBalance();
    }

    @Override
    public void initDevice() {
        // Uses the path and baud rate from setInitParse, attaches this object as the listener,
        // then sends a status request whose reply or timeout is reported through isConnected.
        coinSerialPort.init(path, baudrate, DEFAULT_ENABLED, DATA_BITS, STOP_BITS, PARITY);
        coinSerialPort.setOnCoinChangeListener(this);
        testConnected();
    }

    @Override
    public boolean isInitDevices() {
        return coinSerialPort.isInitFinish();
    }

    @Override
    public void checkConnected() {
        testConnected();
    }

    @Override
    public void setInitParse(String path, int baudrate) {
        this.path = path;
        this.baudrate = baudrate;
    }

    @Override
    public void releaseDevice() {
        release();
    }

    @Override
    public String getDevicesName() {
        return "MH245GA";
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener listener) {
        this.initListener = listener;
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener listener) {
        coinSerialPort.setSerialportEventListener(listener);
    }

    /**
     * 初始化硬币找零串口相关参数
     * @param path 串口路径
     * @param baudrate 波特率
     */
    public void init(String path, int baudrate) {
        Log.d(TAG, ">>>初始化硬币找零串口<<<   path：" + path + " ," + " baudrate：" + baudrate);
        this.path = path;
        this.baudrate = baudrate;
        // Sets up the port the same way as initDevice, but sends no connection test.
        coinSerialPort.init(path, baudrate, DEFAULT_ENABLED, DATA_BITS, STOP_BITS, PARITY);
        coinSerialPort.setOnCoinChangeListener(this);
    }

    /**
     * 状态请求
     */
    public void sendStatusRequest() {
        if (coinSerialPort != null) {
            BasePacket packet = CoinsChangeUtil.buildPacket(CoinChangeKey.STATUS_REQUEST, CoinChangeKey.DEFAULT_DATA_0x00);
            // Unlike testConnected, this uses sendPromplyMsg rather than the variant that records
            // a timeout.
            coinSerialPort.sendPromplyMsg(packet);
        }
    }
    /**
     * 硬币找零请求
     * @param coinCount 硬币面值数量
     */
    public void sendCoinChangeRequest(int coinCount) {
        BaseSerialPort.printLog("发送退款消息，退款金额为：" + coinCount);
        if (coinSerialPort != null) {
            // Only a positive count sets pendingRefund in advance; a count of 0 still sends the
            // request, and decode treats a zero MESSAGE_RESPONSE as an emptying run.
            if (coinCount > 0) {
                coinSerialPort.setRefundCoin((byte)coinCount);
            }
            // The cast keeps only the low 8 bits of coinCount, matching the 255 cap in
            // calcRefundAmount.
            BasePacket packet = CoinsChangeUtil.buildPacket(CoinChangeKey.PAYOUT_REQUEST_COMMAND2, (byte)coinCount);
            coinSerialPort.sendPromplyMsgAndRecordTimeout(packet);
        }
    }

    /**
     * 清零钱箱币种数量请求
     */
    public void sendResetCoinsBoxRequest() {
        if (coinSerialPort != null) {
            // Sets pendingRefund to DEFAULT_DATA_0xFF before the reset request is sent.
            coinSerialPort.setRefundCoin(CoinChangeKey.DEFAULT_DATA_0xFF);
            BasePacket packet = CoinsChangeUtil.buildPacket(CoinChangeKey.RESET_REQUEST, CoinChangeKey.DEFAULT_DATA_0x00);
            coinSerialPort.sendPromplyMsg(packet);
        }
    }

    /**
     * 清空钱箱币种
     */
    public void sendEmptyCoinsBoxRequest() {
        if (coinSerialPort != null) {
            // No pending count is set here; decode sets one from a MESSAGE_RESPONSE reply if one
            // arrives.
            BasePacket packet = CoinsChangeUtil.buildPacket(CoinChangeKey.EMPTY_LOPPER, CoinChangeKey.DEFAULT_DATA_0x00);
            coinSerialPort.sendPromplyMsg(packet);
        }
    }

    /**
     * 回收串口对象，释放资源
     */
    public void release() {
        if (coinSerialPort != null) {
            Log.d(TAG, ">>>回收硬币找零串口对象<<<");
            // Detaches the listener first so that port callbacks no longer reach this object
            // during release.
            coinSerialPort.setOnCoinChangeListener(null);
            coinSerialPort.release();
        }
    }

    /**
     * 查询退币器连接状态
     */
    public void testConnected () {
        BaseSerialPort.printLog("硬币器发送链接测试");
        if (coinSerialPort != null) {
            BasePacket packet = CoinsChangeUtil.buildPacket(CoinChangeKey.STATUS_REQUEST, CoinChangeKey.DEFAULT_DATA_0x00);
            // Sent with a recorded timeout, so no reply ends in receiverTimeout and
            // isConnected(false).
            coinSerialPort.sendPromplyMsgAndRecordTimeout(packet);
        }
    }

    public interface CoinChangeTestConnectedListener {
        void isCoinChangeConnected(boolean isConnected);
    }

    public void setCoinChangeTestConnectedListener(CoinChangeTestConnectedListener listener) {
        this.testListener = listener;
    }

    /**
     * All three count setters save the new value at once, so they need initData to have created
     * sharedPrefrence.
     */
    public void setNumberOfCoins(int numberOfCoins) {
        this.numberOfCoins = numberOfCoins;
        saveNumberOfCoins(this.numberOfCoins);
    }

    /**
     * For example, refilling 20 coins into a box holding 10 gives 30.
     */
    public void addNumberOfCoins(int numberOfCoins) {
        this.numberOfCoins += numberOfCoins;
        saveNumberOfCoins(this.numberOfCoins);
    }

    private void deductCoins(int numberOfCoins) {
        this.numberOfCoins -= numberOfCoins;
        saveNumberOfCoins(this.numberOfCoins);
    }
    public int getNumberOfCoins() {
        return this.numberOfCoins;
    }

    private void saveNumberOfCoins(int numberOfCoins) {
        sharedPrefrence.setNumberOfCoin(numberOfCoins);
    }

    public void setDenomination(double denomination) {
        this.denomination = denomination;
    }

    public double getDenomination() {
        return this.denomination;
    }
}
