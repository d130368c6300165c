/*
 * A singleton coin acceptor handler built on the same serial port class as CL168AFReceiveDevices,
 * with a smaller contract. It combines each reading into an integer and posts only that to one
 * callback on the main thread. It keeps no running total and no device listeners. Call init first
 * so the port is opened and this object receives readings.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrovik.serialportsdk.base.BasePacket;

public class InsertCoinsManager implements InsertCoinsSerialPort.OnInsertCoinsListener {

    private static final String TAG = InsertCoinsManager.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;

    private static final int BUFFER_SIZE = 8;
    private static final int STATUS_ON = 1;
    private static final char STATUS_CODE_N = 'N';

    private String devicePath;
    private int baudRate;
    private Handler handler = new Handler(Looper.getMainLooper());

    private InsertCoinsSerialPort serialPort;
    private OnCoinsValueCallback callback;

    public void setOnConisValueCallback(OnCoinsValueCallback callback) {
        this.callback = callback;
    }

    public interface OnCoinsValueCallback {
        void onCoinsValue(int coinsValue);
    }

    private static class SingletonHolder {
        private static final InsertCoinsManager INSTANCE = new InsertCoinsManager();
    }

    /**
     * Unlike the CL168AF driver, sets no alias name on the port.
     */
    private InsertCoinsManager() {
        serialPort = new InsertCoinsSerialPort();
    }

    public void init(String path, int baudrate) {
        Log.d(TAG, ">>> 初始化投币器串口对象 <<< path: " + path + ",baudrate:  " + baudrate);
        this.devicePath = path;
        this.baudRate = baudrate;
        serialPort.init(path, baudrate);
        serialPort.setOnInsertCoinsListener(this);
    }

    /**
     * Releasing also clears the port's coin listener, so init has to run again before readings
     * arrive.
     */
    public void recycle() {
        if (serialPort != null) {
            Log.d(TAG, ">>> 回收投币器对象 <<<");
            serialPort.release();
        }
    }

    @Override
    public void onInsertCoinsValue(byte hundreds, byte tens, byte units) {
        // With no callback set, the reading is dropped without being computed or logged.
        if (callback != null) {
            final int value = (Integer.parseInt(String.valueOf(hundreds), 16) * 100) +
                    (Integer.parseInt(String.valueOf(tens), 16) * 10) + Integer.parseInt(String.valueOf(units), 16);
            Log.d(TAG, "投币器接收到了" + value + "金额");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the callback may be replaced or cleared between
                    // posting and running.
                    if (callback != null) {
                        callback.onCoinsValue(value);
                    }
                }
            });
        }
    }

    /**
     * Same Y D M 0x01 CR LF enable command as the CL168AF driver; disable sends 0x02 instead.
     */
    public void setMachineEnable() {
        byte[] enable = {'Y', 'D', 'M', 0x01, '\r', '\n'};
        BasePacket pkgForEnable = new BasePacket(enable);
        serialPort.sendPromplyMsg(pkgForEnable);
    }

    public void setMachineDisable(){
        byte[] disable = {'Y', 'D', 'M', 0x02, '\r', '\n'};
        BasePacket pkgForDisable = new BasePacket(disable);
        serialPort.sendPromplyMsg(pkgForDisable);
    }

    public static InsertCoinsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
