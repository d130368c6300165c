/*
 * Drives a Genius7 banknote acceptor over a serial port as a lazily built singleton that serves
 * both as device and cash receiver. setInitParse stores the port and baud rate, initDevice opens
 * the port, registers this object for its callbacks and sends a reset handshake, and isConnected
 * reports init success or failure. startReceive enables the machine, and each note it reports is
 * converted to a face value through Genius7MoneyOfConversion using coinType. The note is rejected
 * unless its channel byte is allowed, its value is nonzero and receiving is on. The accept or fail
 * status that follows settles the note into cashTheAmount, and every listener call is posted to
 * the main thread.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.serialportsdk.SerialportEventListener;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.util.HashSet;
import java.util.Set;

public class Genius7Devices implements Handler.Callback, BillCollectionSerialPort.OnBillCollectionListener, IDevices, IReceiverDevice {
    /**
     * Bound to the main looper, so every listener callback posted through it runs on the main
     * thread whatever thread the serial port reports on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static final String TAG = BillCollectionManager.class.getSimpleName();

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
    /**
     * Created once in the private constructor and reused across every initDevice, releaseDevice
     * and recycle call, since nothing here replaces it.
     */
    private BillCollectionSerialPort serialPort;

    /**
     * 收钞币种: RMB, MYR, PAK_RE, EUR, BIH, THB, USD
     */
    protected String coinType;

    private DevicesInitListener initListener;
    private ReceiveEvenListener receiveListener;
    private BillCollectionTestConnectedListener testConnectedListener;

    /**
     * Channel bytes allowed to be stacked; it starts empty, so every note is rejected until
     * setAcceptMoneyTypes fills it.
     */
    private Set<Byte> acceptMoneyTypes = new HashSet<>();
    /**
     * Face value of the note most recently reported by onAcceptMoneyType, kept until
     * onAcceptMoneyStatus says whether that note was stacked, and zeroed on failure.
     */
    private double currentMoneyValue;
    /**
     * Sum of the notes stacked so far, returned by getCashTheAmount.
     */
    private double cashTheAmount;
    /**
     * Gate checked by onAcceptMoneyType; only startReceive sets it, while stopReceive and
     * therefore every isConnected callback clear it.
     */
    private boolean receiving = false;

    /**
     * 设备名称
     */
    private String devicesName = "Genius7";

    /**
     * Holder idiom: the instance is built on first call, and class initialization makes that
     * construction happen once even across threads.
     */
    public static Genius7Devices getInstance() {
        return Genius7DevicesHolder.instance;
    }

    /**
     * The port alias starts as the default device name; setDevicesName keeps it in step later.
     */
    private Genius7Devices() {
        serialPort = new BillCollectionSerialPort();
        serialPort.setSerialPortAliasName(devicesName);
    }

    @Override
    public boolean handleMessage(Message message) {
        return true;
    }

    @Override
    public void startReceive() {
        // The flag is raised before the enable packet goes out, so a note reported right after the
        // machine is enabled passes the receiving check.
        receiving = true;
        sendAcceptCommand(true);
    }

    @Override
    public void stopReceive() {
        // The flag drops before the disable packet is sent, so notes reported while it is in
        // flight are rejected.
        receiving = false;
        sendAcceptCommand(false);
    }

    /**
     * 拒绝接收纸币
     *
     * @param reason 拒绝原因, 1 表示面值不支持
     * @param value  面值
     */
    @Override
    public void rejectionMoney(final int reason, final double value) {
        // The reject packet goes out at once, and the listener is told later on the main thread
        // with reason and value passed through unchanged.
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.RESPONSE_REJECT);
        serialPort.sendPromplyMsg(packet);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != receiveListener) {
                    receiveListener.rejectionMoney(Genius7Devices.this, reason, value);
                }
            }
        });
    }

    /**
     * 发送收钞指令
     */
    @Override
    public void receiveMoney() {
        // Sends the same RESPONSE_COMMUNICATION packet as buildUpCommunication.
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.RESPONSE_COMMUNICATION);
        serialPort.sendPromplyMsg(packet);
    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener receiveEvenListener) {
        this.receiveListener = receiveEvenListener;
    }

    /**
     * 返回点钞机里钱币的总金额
     */
    @Override
    public double getCashTheAmount() {
        // Only grows, by each accepted note, and nothing in this class resets it. It is updated
        // inside the main-thread post, so a read made before that post runs misses the latest
        // note.
        return cashTheAmount;
    }

    @Override
    public void initDevice() {
        // Opens with 8 data bits, 1 stop bit and even parity; setInitParse must come first, or
        // portPath is null and baudRate 0.
        serialPort.init(portPath, baudRate, true, DATA_BITS, STOP_BITS, PARITY);
        // This object is registered before checkConnected sends the handshake, so its answer
        // reaches isConnected.
        serialPort.setOnBillCollectionListener(this);

        checkConnected();
    }

    @Override
    public boolean isInitDevices() {
        return serialPort.isInitFinish();
    }

    /**
     * 发送握手指令
     */
    @Override
    public void checkConnected() {
        BasePacket resetPacket = BillCollectionUtil.buildPacket(BillCollectionKey.RESET_MACHINE);
        // Sends the same reset packet as resetMachine, but through the call that also records a
        // timeout for it.
        serialPort.sendPromplyMsgAndRecordTimeout(resetPacket);
    }

    @Override
    public void setInitParse(String portPath, int baudRate) {
        this.portPath = portPath;
        this.baudRate = baudRate;
    }

    @Override
    public void releaseDevice() {
        if (null != serialPort) {
            serialPort.release();
        }
    }

    @Override
    public String getDevicesName() {
        return devicesName;
    }

    public void setDevicesName(String name) {
        // A null or empty name is ignored and the previous name stays.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        this.devicesName = name;

        if (null != serialPort) {
            serialPort.setSerialPortAliasName(name);
        }
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener listener) {
        this.initListener = listener;
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener listener) {
        serialPort.setSerialportEventListener(listener);
    }

    public void setBillCollectionTestConnectedListener(BillCollectionTestConnectedListener listener) {
        this.testConnectedListener = listener;
    }

    /**
     * 回收
     */
    public void recycle() {
        // Unlike releaseDevice, this detaches this object as the port's listener before releasing;
        // initDevice registers it again.
        if (null != serialPort) {
            Log.d(TAG, ">>>Recycling Banknote Device<<<");
            serialPort.setOnBillCollectionListener(null);
            serialPort.release();
        }
    }

    /**
     * 建立通讯
     */
    public void buildUpCommunication() {
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.RESPONSE_COMMUNICATION);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 状态查询   查询识币器当前状态
     */
    public void queryMachineStatus() {
        BasePacket packet = BillCollectionUtil.buildPacket(BillCollectionKey.REQUEST_STATUS);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 发送停止/开始接收纸币的消息
     *
     * @param enable true 开始接收  false 停止接收
     */
    private void sendAcceptCommand(boolean enable) {
        BasePacket packet;
        // DISABLE_MACHINE is sent for false, which is the packet stopReceive and isConnected rely
        // on.
        if (enable) {
            packet = BillCollectionUtil.buildPacket(BillCollectionKey.ENABLE_MACHINE);
        } else {
            packet = BillCollectionUtil.buildPacket(BillCollectionKey.DISABLE_MACHINE);
        }
        serialPort.sendPromplyMsg(packet);
    }
    /**
     * 复位   复位识币器
     */
    public void resetMachine() {
        BasePacket resetPacket = BillCollectionUtil.buildPacket(BillCollectionKey.RESET_MACHINE);
        serialPort.sendPromplyMsg(resetPacket);
    }

    @Override
    public void onMachineStatus(final byte status) {
        // Handled on the main thread. Busy, enable and disable statuses are ignored, only
        // ASK_COMMUNICATION gets a reply through buildUpCommunication, and any other value is
        // dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status == BillCollectionKey.BUSY_STATUS) {
                    return;
                }

                if (status == BillCollectionKey.ENABLE_MACHINE) {
                    return;
                }

                if (status == BillCollectionKey.DISABLE_MACHINE) {
                    return;
                }

                if (status == BillCollectionKey.ASK_COMMUNICATION) {
                    buildUpCommunication();
                }
            }
        });
    }

    @Override
    public void onAcceptMoneyType(final byte moneyType) {
        // 计算收取的纸币信息
        double cleanValue = Genius7MoneyOfConversion.moneyOfConversion(coinType, moneyType);
        BillCollectionSerialPort.printLog(">>>The banknote machine receives banknotes of ：" + cleanValue + " denomination<<<");
        // Stored before the checks, so a rejected note's value is still what onAcceptMoneyStatus
        // would report.
        currentMoneyValue = cleanValue;

        // All three must hold; for example with coinType "RMB" and channel BILL_TYPE1 + 2 the
        // value is 10, and it is taken only if that byte was allowed and receiving is on. An
        // out-of-range channel converts to 0 and fails here, and any failing check is reported as
        // REJECTION_TYPE_NON_ACCEPTANCE_TYPE.
        if (acceptMoneyTypes.contains(moneyType) && currentMoneyValue != 0 && receiving) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 通知正在收钞
                    if (null != receiveListener) {
                        receiveListener.receivingMoney(Genius7Devices.this, cleanValue);
                    }
                }
            });
        } else {
            // 拒绝收钞
            rejectionMoney(IReceiverDevice.REJECTION_TYPE_NON_ACCEPTANCE_TYPE, currentMoneyValue);
        }
    }

    @Override
    public void onAcceptMoneyStatus(final boolean accept) {
        // Captured before the reset below, so a failed 20 note is still reported as 20 even though
        // currentMoneyValue becomes 0.
        final double money = currentMoneyValue;
        if (!accept) {
            // 接收失败后
            currentMoneyValue = 0;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (accept) {
                    // Added on the main thread before receivedMoneySuccess runs, so
                    // getCashTheAmount already includes this note when the listener calls it.
                    cashTheAmount = MoneyCalcUtils.doubleAdd(cashTheAmount, money);
                }
                if (null != receiveListener) {
                    if (accept) {
                        receiveListener.receivedMoneySuccess(Genius7Devices.this, CashDevicesManager.CURRENCY_TYPE_BILL, money);
                    } else {
                        receiveListener.receivedMoneyFail(Genius7Devices.this, money);
                    }
                }
            }
        });
    }

    @Override
    public void isConnected(final boolean connected) {
        // Any handshake answer, connected or not, disables the machine and clears receiving, so it
        // stays idle until startReceive.
        stopReceive();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != testConnectedListener) {
                    testConnectedListener.isBillCollectionConnected(connected);
                }

                // Success calls initSuccess and then initFinish; failure calls only initFail, with
                // no initFinish.
                if (null != initListener) {
                    if (connected) {
                        initListener.initSuccess(Genius7Devices.this);
                        // 收币器初始化已经完成
                        initListener.initFinish(Genius7Devices.this);
                    } else {
                        initListener.initFail(Genius7Devices.this);
                    }
                }
            }
        });
    }

    /**
     * 设置可以接收的金额{@link Genius7MoneyOfConversion}
     * 错误的金额类型则会被拒绝接收、默认都不能接收
     *
     * @param moneyTypes 金额类型
     */
    public void setAcceptMoneyTypes(byte... moneyTypes) {
        // Each call replaces the whole set; a null or empty argument leaves it empty, so every
        // note is then rejected.
        acceptMoneyTypes.clear();

        if (null != moneyTypes && moneyTypes.length > 0) {
            for (byte moneyType : moneyTypes) {
                acceptMoneyTypes.add(moneyType);
            }
        }
    }

    /**
     * 设置收取的币种: RMB, MYR, PAK_RE, EUR, BIH, THB, USD
     *
     * @param coinType 币种
     */
    public void setCoinType(String coinType) {
        this.coinType = coinType;
    }

    /**
     * 点钞机测试连接监听器
     */
    public interface BillCollectionTestConnectedListener {
        void isBillCollectionConnected(boolean isConnected);
    }

    private static class Genius7DevicesHolder {
        /**
         * Built when the holder class is first touched, which only getInstance does.
         */
        public static Genius7Devices instance = new Genius7Devices();
    }
}
