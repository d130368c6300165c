/*
 * Drives the BTHS sensor: it owns a BTHSSerialport and sends a fixed query frame on demand or from
 * a repeating Timer. It turns replies into temper and wet readings. Replies come in through
 * BTHSResponse, which posts results to a Handler on the main looper, so listeners run on the main
 * thread. setInitParse must come before initDevice, which opens the port and sends a first query.
 * The outcome of that query goes to the DevicesInitListener instead of the readings listener.
 */
package com.solrovik.pmod.bths;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solrovik.pmod.DevicesConstant;
import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.verifys.CrcCheck;

import java.util.Timer;
import java.util.TimerTask;

public class BTHSSerialportManager implements Handler.Callback, IDevices, BTHSSerialport.BTHSSerialPortResponseListener {

    private BTHSSerialport serialPort;

    private DevicesInitListener initListener;

    private String portName;
    private int baudRate;

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static long defaultInterval = 10 * 60 * 1000l;//默认查询时间间隔为10分钟
    private long taskInterval = defaultInterval; //定时

    private TimerTask queryTask;
    /**
     * A daemon Timer, so its thread doesn't keep the process alive.
     */
    protected Timer timer = new Timer(true);
    private Handler handler;

    public TimerTask getTimerTask() {
        // Builds a fresh task on each call, because a cancelled TimerTask can't be scheduled
        // again.
        return new TimerTask() {

            @Override
            public void run() {
                sendQueryBTHS();
            }
        };
    }

    private SerialportEventListener serialportListener;

    public BTHSSerialportManager() {
        // handleMessage does nothing, so this handler only serves to post Runnables to the main
        // thread.
        handler = new Handler(Looper.getMainLooper(), this);
        serialPort = new BTHSSerialport();
        serialPort.setBthsResponseListener(this);
    }

    @Override
    public void initDevice() {
        // Opens the port with the values from setInitParse, then checks the connection with an
        // immediate query.
        serialPort.init(portName, baudRate);
        checkConnected();
    }

    @Override
    public boolean isInitDevices() {
        return serialPort.isInitFinish();
    }

    @Override
    public void checkConnected() {
        // Set before sending, so the next response, whatever its op or state, is taken as the
        // connection check.
        checkingConnection = true;
        sendQueryBTHS();
    }

    @Override
    public void setInitParse(String serialPort, int baudRate) {
        portName = serialPort;
        this.baudRate = baudRate;
    }

    @Override
    public void releaseDevice() {
        serialPort.release();
        stop();
    }

    @Override
    public String getDevicesName() {
        return DevicesConstant.DEVICES_NAME_BTHS;
    }

    public String sendQueryBTHS() {
        // Bytes 2 and 3 being 0,0 are what decode and receiverTimeout use to map a reply or
        // timeout to OP_QUERY_BTHS.
        byte[] data = new byte[]{BTHSKey.ADDRESS_1, BTHSKey.FUNCTION_03, 0, 0, 0, 2, (byte) 196, 11};
        return serialPort.sendQueueMsg(new BasePacket(data));
    }


    public byte[] createData(final byte[] value) {
        // Appends the CRC low byte then high byte, the order checkValidData expects; a 6-byte
        // value gives an 8-byte frame.
        int result = CrcCheck.calcCrc16(value);
        byte[] out = new byte[value.length + 2];
        System.arraycopy(value, 0, out, 0, value.length);
        out[out.length - 2] = (byte) (result & 0xff);
        out[out.length - 1] = (byte) (result >> 8);
        return out;
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener listener) {
        this.initListener = listener;
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener listener) {
        serialPort.setSerialportEventListener(listener);
    }

    private BTHSResponseListener bthsListener;

    private boolean checkingConnection;

    @Override
    public void BTHSResponse(final int op, final int type, final byte[] value) {
        // Only the first response after checkConnected is used, and only to decide init:
        // STATE_SUCCESS calls initSuccess then initFinish, any other state calls initFail alone,
        // and the readings listener isn't called.
        if (checkingConnection) {
            checkingConnection = false;
            if (initListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (type == BTHSKey.STATE_SUCCESS) {
                            initListener.initSuccess(BTHSSerialportManager.this);
                            initListener.initFinish(BTHSSerialportManager.this);
                        } else {
                            initListener.initFail(BTHSSerialportManager.this);
                        }
                    }
                });
            }
            return;
        }

        float[] result = null;
        // Readings are built only for a successful OP_QUERY_BTHS; timeouts and other ops reach the
        // listener with a null array.
        if (type == BTHSKey.STATE_SUCCESS) {
            if (op == BTHSKey.OP_QUERY_BTHS) {
                // The high byte times 256 plus the low byte, in tenths and two's complement, e.g.
                // 0x01,0x0A gives 266 / 10 = 26.6 and 0xFF,0x38 gives -200 / 10 = -20.0.
                float temper = (float) (short) (ByteUtils.byteToPositive(value[0]) * 256 + ByteUtils.byteToPositive(value[1])) / 10;
                float wet;
                // A high byte of 0x80 or more marks a negative value in two's complement, e.g.
                // 0xFF,0xF6 gives -10 / 10 = -1.0 and 0xFF,0x38 gives -20.0.
                if (value[2] < 0) {
                    wet = (short) (ByteUtils.byteToPositive(value[2]) * 256 + ByteUtils.byteToPositive(value[3])) / 10.0F;
                } else {
                    // For a high byte below 0x80 the unsigned sum equals the signed one; for
                    // example, 0x02,0x58 gives 600 / 10 = 60.0.
                    int high = ByteUtils.byteToPositive(value[2]);
                    int low = ByteUtils.byteToPositive(value[3]);
                    wet = (float) (256 * high + low) / 10;
                }
                // Index 0 holds temper and index 1 holds wet.
                result = new float[]{temper, wet};
            }
        }
        final float[] finalResult = result;
        if (bthsListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bthsListener.bthsResponseListener(op, type, finalResult);
                }
            });
        }
    }

    public void setBthsResponseListener(BTHSSerialportManager.BTHSResponseListener bthsResponseListener) {
        this.bthsListener = bthsResponseListener;
    }

    public interface BTHSResponseListener {
        void bthsResponseListener(int op, int type, float[] value);
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Marks every message handled without acting on it.
        return true;
    }

    /**
     * 清空队列
     */
    public void clearTask() {
        serialPort.clearTask();
    }

    /**
     * 是否初始化完成
     */
    public boolean isInitFinish() {
        return serialPort.isInitFinish();
    }

    /**
     * 是否正常运行
     */
    public boolean isNormalRunning() {

        return serialPort.isNormalRunning();
    }

    /**
     * 停止定时查询
     */
    public void cancelTask() {

        // Cancels and purges but keeps the reference; startTask replaces it right afterwards.
        if (queryTask != null) {
            queryTask.cancel();
            timer.purge();
        }
    }

    public void stop() {

        // Also clears the reference, so a later cancelTask finds nothing to cancel.
        if (queryTask != null) {
            queryTask.cancel();
            queryTask = null;
            timer.purge();
        }
    }

    /**
     * 开启定时查询
     */
    public void startTask() {
        cancelTask();
        queryTask = getTimerTask();
        // Timer.schedule throws for a period of zero or less, so such values fall back to ten
        // minutes.
        if (taskInterval <= 0) {
            taskInterval = defaultInterval;

        }
        // The first query runs at once, then repeats with a fixed delay between runs.
        timer.schedule(queryTask, 0, taskInterval);
    }

}
