/*
 * Coin hopper controller kept as a single shared instance. init opens the serial port with 8 data
 * bits, 1 stop bit and even parity and registers this object for the port's callbacks, and the
 * send methods build packets with CoinsChangeUtil. Before a payout or a reset it also sets the
 * port's refund count. Port callbacks are relayed on the main thread to a response listener, or to
 * a separate connection-test listener for isConnected. A callback is not posted at all when the
 * matching listener is unset.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;

/**
 * 单例模式
 */
public class CoinChangeManager implements CoinSerialPort.OnCoinChangeListener {
    /**
     * 串口对象
     */
    private CoinSerialPort serialPort;

    private OnCoinChangeResponseListener responseListener;
    /**
     * Main-looper handler, so every relayed callback runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private CoinChangeTestConnectedListener testConnectedListener;

    private static final String TAG = CoinChangeManager.class.getSimpleName();

    /**
     * 串口端口
     */
    private String portPath;

    /**
     * 波特率
     */
    private int baudRate;
    private static final boolean DEBUG = true;

    /**
     * 默认串口数据位
     */
    private static final int DATA_BITS = 8;

    /**
     * 默认串口停止位
     */
    private static final int STOP_BITS = 1;

    /**
     * 默认串口校验
     */
    private static final char PARITY = 'E';

    private static class CoinChangeManagerHolder {
        private static final CoinChangeManager instance = new CoinChangeManager();
    }

    public void setOnCoinChangeResponseListener(OnCoinChangeResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    private CoinChangeManager() {
        // The port object is made once; release keeps the reference, so the send methods still
        // reach the same object afterwards.
        serialPort = new CoinSerialPort();
    }

    public static CoinChangeManager getInstance() {
        return CoinChangeManagerHolder.instance;
    }

    @Override
    public void onClearCoinListener(final boolean isSuccess, final int outOfCoins) {
        // The outer check avoids posting when no listener is set. The inner one covers the
        // listener being set to null between the post and its run; the other relays follow the
        // same pattern.
        if(null != responseListener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != responseListener) {
                        responseListener.onClearCoinListener(isSuccess , outOfCoins);
                    }
                }
            });
        }
    }

    @Override
    public void onRefundCoinListener(final boolean isSuccess, final boolean all,  final int expectCoins, final int refundSuccessNum, final int remainingCoins) {
        if (null != responseListener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != responseListener) {
                        responseListener.onRefundCoinListener(isSuccess, all, expectCoins, refundSuccessNum, remainingCoins);
                    }
                }
            });
        }
    }

    @Override
    public void onHopperStatus(final byte status) {
        // Passes the raw status byte through; it can be compared with the STATUS_* values in
        // CoinChangeKey.
        if(null != responseListener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != responseListener) {
                        responseListener.onHopperStatus(status);
                    }
                }
            });
        }
    }

    @Override
    public void isConnected(final boolean connected) {
        // Unlike the other relays, this goes to testConnectedListener and not to responseListener.
        if (null != testConnectedListener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != testConnectedListener) {
                        testConnectedListener.isCoinChangeConnected(connected);
                    }
                }
            });
        }
    }

    /**
     * 初始化
     * @param portPath  路径
     * @param baudRate  波特率
     */
    public void init(String portPath, int baudRate) {
        Log.d(TAG, ">>>初始化硬币找零串口<<<   path：" + portPath + " , baudrate：" + baudRate);
        this.portPath = portPath;
        this.baudRate = baudRate;

        // The listener is registered right after the port is opened, so replies to later requests
        // come back here.
        serialPort.init(portPath, baudRate, true, DATA_BITS, STOP_BITS, PARITY);
        serialPort.setOnCoinChangeListener(this);
    }

    /**
     * 获取硬币盒状态
     */
    public void sendStatusRequest() {
        if(serialPort != null)
        {
            // Same STATUS_REQUEST packet as testConnected, but sent without recording a timeout.
            BasePacket coinStatusPacket = CoinsChangeUtil.buildPacket(CoinChangeKey.STATUS_REQUEST, CoinChangeKey.DEFAULT_DATA_0x00);
            serialPort.sendPromplyMsg(coinStatusPacket);
        }
    }

    /**
     * 退币
     * @param returnChangeValue  找零的硬币数
     */
    public void sendCoinChangeRequest(final int returnChangeValue) {
        BaseSerialPort.printLog("发送退款消息，退款金额为：" + returnChangeValue);
        if(serialPort != null)
        {
            // Only a positive count is stored as the refund count; zero or a negative value still
            // sends the payout packet with that byte.
            if (returnChangeValue > 0) {
                serialPort.setRefundCoin((byte) (returnChangeValue));
            }

            // The count is cut to one byte, so 300 is sent as 44 and anything above 255 wraps.
            BasePacket coinRefundPacket = CoinsChangeUtil.buildPacket(CoinChangeKey.PAYOUT_REQUEST_COMMAND2, (byte) returnChangeValue);
            serialPort.sendPromplyMsg(coinRefundPacket);
        }
    }

    /**
     * 回收硬币箱
     */
    public void sendResetCoinsBoxRequest() {
        if(serialPort != null)
        {
            // 复位时将退币数设为 0xff
            serialPort.setRefundCoin(CoinChangeKey.DEFAULT_DATA_0xFF);
            // As with payout, the refund count is set before the packet is sent.
            BasePacket resetCoinsBoxPacket = CoinsChangeUtil.buildPacket(CoinChangeKey.RESET_REQUEST, CoinChangeKey.DEFAULT_DATA_0x00);
            serialPort.sendPromplyMsg(resetCoinsBoxPacket);
        }
    }

    /**
     * 清空硬币箱
     */
    public void sendEmptyCoinsBoxRequest() {
        if(serialPort != null)
        {
            BasePacket emptyCoinsBoxPacket = CoinsChangeUtil.buildPacket(CoinChangeKey.EMPTY_LOPPER, CoinChangeKey.DEFAULT_DATA_0x00);
            serialPort.sendPromplyMsg(emptyCoinsBoxPacket);
        }
    }

    /**
     * 回收这个对象，取消监听等
     */
    public void release() {
        if(null != serialPort) {
            Log.d(TAG, ">>>回收硬币找零串口对象<<<");
            // Detaches this object before releasing the port; init registers it again.
            serialPort.setOnCoinChangeListener(null);
            serialPort.release();
        }
    }

    /**
     * 测试串口是否还能连接
     */
    public void testConnected() {
        BaseSerialPort.printLog("硬币器发送链接测试");

        if(serialPort != null)
        {
            BasePacket coinStatusPacket = CoinsChangeUtil.buildPacket(CoinChangeKey.STATUS_REQUEST, CoinChangeKey.DEFAULT_DATA_0x00);
            // Records a timeout for the status request; the connection outcome comes back through
            // isConnected to testConnectedListener.
            serialPort.sendPromplyMsgAndRecordTimeout(coinStatusPacket);
        }
    }

    public void setCoinChangeTestConnectedListener(CoinChangeTestConnectedListener testConnectedListener) {
        this.testConnectedListener = testConnectedListener;
    }

    public interface OnCoinChangeResponseListener {
        /**
         * 请求硬币箱复位的返回
         */
        void onClearCoinListener(boolean isSuccess, int outOfCoins);

        /**
         * 退币返回
         * <p>
         * remainingCoins 剩余找零的硬币数量
         */
        void onRefundCoinListener(boolean isSuccess, boolean all, int expectCoins, int refundSuccessNum, int remainingCoins);

        void onHopperStatus(byte status);
    }

    public interface CoinChangeTestConnectedListener {
        void isCoinChangeConnected(boolean isConnected);
    }
}
