/*
 * Drives a CL168AF coin acceptor as one shared object. It owns an InsertCoinsSerialPort and
 * registers itself as that port's coin listener. Each three-digit reading is turned into an amount
 * on the main thread. That amount goes to the optional value callback, is added to a running
 * total, and is reported to the receive listener. Either init, or setInitParse followed by
 * initDevice, must run so the port gets a path, a baud rate and this listener.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

public class CL168AFReceiveDevices implements InsertCoinsSerialPort.OnInsertCoinsListener ,IDevices,IReceiverDevice {

    private static final String TAG = CL168AFReceiveDevices.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;

    private static final int BUFFER_SIZE = 8;
    private static final int STATUS_ON = 1;
    private static final char STATUS_CODE_N = 'N';


    private InsertCoinsSerialPort serialPort;
    private OnCoinsValueCallback callback;
    /**
     * When above zero, this multiplier takes precedence over coinType. Zero, the default, falls
     * back to the per-currency table.
     */
    protected double moneyUnit;
    private String devicePath;
    private int baudRate;
    /**
     * Bound to the main looper, so every reading, the total update and all callbacks run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private DevicesInitListener initListener;
    private ReceiveEvenListener receiveListener;
    /**
     * Sum of the coins taken in so far, returned by getCashTheAmount.
     */
    private double cashTheAmount;
    /**
     * Currency code handed to the conversion table when moneyUnit is not positive. Null selects
     * the plain three-digit count.
     */
    protected String coinType;


    public void setOnConisValueCallback(OnCoinsValueCallback callback) {
        this.callback = callback;
    }

    public interface OnCoinsValueCallback {
        void onCoinsValue(double coinsValue);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static final CL168AFReceiveDevices INSTANCE = new CL168AFReceiveDevices();
    }

    /**
     * Private so only the holder creates it. The port alias is the same name that getDevicesName
     * returns.
     */
    private CL168AFReceiveDevices() {
        serialPort = new InsertCoinsSerialPort();
        serialPort.setSerialPortAliasName(getDevicesName());
    }

    /**
     * Stores path and baud rate so a later initDevice reopens with the same values, then opens the
     * port and subscribes to its readings.
     */
    public void init(String path, int baudrate) {
        Log.d(TAG, ">>> 初始化投币器串口对象 <<< path: " + path + ",baudrate:  " + baudrate);
        this.devicePath = path;
        this.baudRate = baudrate;
        serialPort.init(path, baudrate);
        serialPort.setOnInsertCoinsListener(this);
    }

    public void recycle() {
        if (serialPort != null) {
            Log.d(TAG, ">>> 回收投币器对象 <<<");
            serialPort.release();
        }
    }

    @Override
    public void onInsertCoinsValue(final byte hundreds, final byte tens, final byte units) {
        final int hundredParse = ByteUtils.byteToPositive(hundreds); //百位
        final int tenParse = ByteUtils.byteToPositive(tens);  //十位
        final int unitsParse = ByteUtils.byteToPositive(units); //个位

        handler.post(new Runnable() {
            @Override
            public void run() {
                double coinsValue;
                // With moneyUnit 0.5, digits 0, 1, 2 give 12 × 0.5 = 6.0. With moneyUnit 0 and
                // coinType "MYR", the same digits give 1 + 0.2 = 1.2.
                if (moneyUnit>0){
                    coinsValue = CL168MoneyOfConversion.moneyOfConversion( moneyUnit, hundredParse, tenParse, unitsParse);
                }else{
                    coinsValue = CL168MoneyOfConversion.moneyOfConversion(coinType, hundredParse, tenParse, unitsParse);
                }

                Log.d(TAG, "投币器接收到了"+coinsValue+"金额");
                // The callback sees the coin before the total changes. The receive listener runs
                // after the addition, so a getCashTheAmount call from it already includes this
                // coin.
                if (callback != null) {
                    callback.onCoinsValue(coinsValue);
                }
                // Only ever written here on the main thread; nothing in this class resets it.
                cashTheAmount = MoneyCalcUtils.doubleAdd(cashTheAmount, coinsValue);
                if (receiveListener!=null){
                    receiveListener.receivedMoneySuccess(CL168AFReceiveDevices.this, CashDevicesManager.CURRENCY_TYPE_COIN,coinsValue);
                }
            }
        });
    }

    /**
     * Sends the six bytes Y D M 0x01 CR LF. The disable command differs only in 0x02.
     */
    public void setMachineEnable() {
        byte[] enable = {'Y', 'D', 'M', 0x01, '\r', '\n'};
        BasePacket pkgForEnable = new BasePacket(enable);
        serialPort.sendPromplyMsg(pkgForEnable);
    }

    public void setMachineDisable() {
        byte[] disable = {'Y', 'D', 'M', 0x02, '\r', '\n'};
        BasePacket pkgForDisable = new BasePacket(disable);
        serialPort.sendPromplyMsg(pkgForDisable);
    }

    public static CL168AFReceiveDevices getInstance() {
        return SingletonHolder.INSTANCE;
    }


    @Override
    public void startReceive() {
        // startReceive and stopReceive map directly onto the enable and disable commands.
        setMachineEnable();
    }

    @Override
    public void stopReceive() {
        setMachineDisable();
    }

    @Override
    public void rejectionMoney(int rejectionType, double amount) {
        //NOOP

    }

    @Override
    public void receiveMoney() {
        //NOOP
    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener listener) {
        receiveListener = listener;
    }

    @Override
    public double getCashTheAmount() {
        return cashTheAmount;
    }

    /**
     * Reopens the port with the path and baud rate stored by init or setInitParse; if neither ran,
     * these are null and 0. It calls initSuccess and then initFinish whenever an init listener is
     * set, without consulting isInitDevices.
     */
    @Override
    public void initDevice() {
        serialPort.init(devicePath, baudRate);
        serialPort.setOnInsertCoinsListener(this);
        if (initListener != null) {
            initListener.initSuccess(this);
            initListener.initFinish(this);
        }
    }

    @Override
    public boolean isInitDevices() {
        return  serialPort.isInitFinish();
    }

    /**
     * Touches no port. It only repeats the success and finish notifications to the init listener.
     */
    @Override
    public void checkConnected() {
        if (initListener != null) {
            initListener.initSuccess(this);
            initListener.initFinish(this);
        }
    }

    @Override
    public void setInitParse(String path, int baudRate) {
        // Only stores the values; initDevice applies them.
        this.devicePath = path;
        this.baudRate = baudRate;
    }

    @Override
    public void releaseDevice() {
        // Unlike recycle, there is no null check here. serialPort is set in the constructor and
        // never cleared in this class.
        serialPort.release();
    }

    @Override
    public String getDevicesName() {
        return "CL168AF";
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener listener) {
        initListener = listener;
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener listener) {
        // Forwarded straight to the port; this class keeps no reference to the listener.
        serialPort.setSerialportEventListener(listener);
    }

    public void setCoinType(String coinType) {
        this.coinType = coinType;
    }
    public void setMoneyUnit(double moneyUnit) {
        this.moneyUnit = moneyUnit;
    }
}
