/*
 * Drives a keypad board over a serial port: it builds outgoing command frames, turns decoded
 * replies into results, and runs a connection test that can switch the baud rate. Every outgoing
 * command has the same layout: the send head, an opcode, a sequence byte from KeypadSeqGenerate,
 * then the arguments. decode and receiverTimeout wrap replies and timeouts in Result objects and
 * post them to the main looper through ResultDispatcher, which calls the response or connect
 * listener there. The test opens at 57600 and falls back to 115200 when the show-page request
 * fails. After connectDelayMillis it reopens at 57600 and reports no keypad unless upgrade mode
 * has begun.
 */
package com.solrovik.keyboardplate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrovik.serialportsdk.Result;
import com.solrovik.serialportsdk.UpgradeListener;
import com.solrovik.serialportsdk.VendingMachineReturn;
import com.solrovik.serialportsdk.VendingMachineUtils;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.lang.ref.WeakReference;

public class ControlKeypadManager extends BaseKeypad implements
        IControlKeypad, UpgradeListener {
    private KeypadResponseListener responseListener;
    private KeypadCallbackListener callbackListener;
    private KeypadConnectListener connectListener;
    /**
     * Static and bound to the main looper, so every listener call made by ResultDispatcher runs on
     * the main thread, whichever thread decoded the frame.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    //是否正在测试连接
    private boolean testingConnect = false;
    /**
     * Stored by both init overloads so that init(int) can reopen the same port at another baud
     * rate.
     */
    protected String serialPortPath;
    protected int[] baudrate = new int[]{115200, 57600};
    protected int baudrateIndex = 0;

    /**
     * 15 * 1000 = 15000 ms between the 115200 fallback and the OP_CHECK_UPGRADE_CONNECT check.
     */
    private static int connectDelayMillis = 15 * 1000;

    @Override
    public void init(String serialPortPath, int baudrate) {
        this.serialPortPath = serialPortPath;
        super.init(serialPortPath, baudrate);
    }

    @Override
    public void init(String serialPortPath, int baudrate,
                     boolean parity, int busits, int stopbits, char event) {
        this.serialPortPath = serialPortPath;
        super.init(serialPortPath, baudrate, parity, busits, stopbits, event);
    }

    /**
     * 管理键盘的类(调用该类的初始化方法init(serialPortPath, baudrate)
     *
     * @param context 上下文
     */
    public ControlKeypadManager(Context context) {
        // The sequence generator is initialised here, before any send method asks it for a number.
        KeypadSeqGenerate.getInstance().init(context);
        // Registers itself as the UpgradeListener kept by the base class.
        setUpgradeListener(this);
    }

    @Override
    public void decode(byte[] data) {
        // op is read with KeypadUtils and matched against KeypadKey opcodes; every branch then
        // reaches finishMsg below.
        int op = KeypadUtils.getOperation(data);
        if (op == KeypadKey.OP_ANDROID_INIT_STATE) {
            isKBNormal = true;
            sendInitState();
        } else if (op == KeypadKey.OP_AISLE_NUMBER
                || op == KeypadKey.OP_SEND_GOODS_DOUBLE_PRICE) {
            // Both the whole-number and the decimal price reply are reported as OP_AISLE_NUMBER;
            // the value is the two command bytes combined into one int by ByteUtils.
            String seq = VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
            int index = ByteUtils.doubleByteConvertInt(
                    VendingMachineUtils.getCommandValFromPacket(data, 0));
            mainHandler.post(new ResultDispatcher(this, KeypadKey.OP_AISLE_NUMBER,
                    new Result(null, KeypadKey.STATE_SUCCESS, seq, index)));
        } else if (op == KeypadKey.OP_QUEYR_ANDROID_NUMBER) {
            sendAndoidNumber();
        } else if (op == KeypadKey.OP_SEND_STATE
                || op == KeypadKey.OP_SEND_RECEIVER_MONEY) {
        } else if (op == KeypadKey.OP_REFUND) {
            String seq = VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
            mainHandler.post(new ResultDispatcher(this, KeypadKey.OP_REFUND,
                    new Result(null, KeypadKey.STATE_SUCCESS, seq, null)));
        } else if (op == KeypadKey.UPGRADE) {
            // Switches the port to 115200 and empties the receive buffer, so earlier bytes are not
            // parsed after the switch.
            doUpgradeOperation();
            clearReceivedCacheData();
        } else if (op == KeypadKey.OP_SHOW_PAGE) {
            String seq = VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
            //将接收到的数据进行分发
            mainHandler.post(new ResultDispatcher(this, KeypadKey.OP_SHOW_PAGE,
                    new Result(null, KeypadKey.STATE_SUCCESS, seq, null)));
        } else if (op == KeypadKey.OP_KEY_INFO) {
            String seq = VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
            // The key code is the first command byte only, widened from byte to int.
            int keyCode = VendingMachineUtils.getCommandValFromPacket(data, 0)[0];
            mainHandler.post(new ResultDispatcher(this, KeypadKey.OP_KEY_INFO,
                    new Result(null, KeypadKey.STATE_SUCCESS, seq, keyCode)));
        }
        //结束该序号消息的等待
        finishMsg(VendingMachineUtils.getSeqLabelOfGeneral(data, 0));
    }

    @Override
    public void normalMode() {
        // Normal mode always means 57600 followed by a new connection test.
        init(57600);
        checkConnected();
    }

    @Override
    public void doUpgradeOperation() {
        // Upgrade traffic runs at 115200.
        init(115200);
    }

    public void init(int baudrate) {
        // isInitFinish comes from the base port class; an open port is released before reopening,
        // which also clears upgradeListener through BaseKeypad.release. serialPortPath must
        // already be set by an earlier init call.
        if (isInitFinish) {
            release();
        }
        init(serialPortPath, baudrate);
    }

    @Override
    public void receiverTimeout(BasePacket packet) {
        super.receiverTimeout(packet);
        // The opcode is taken from the timed-out packet, so the failure reaches the same
        // dispatcher branch a reply would; a timed-out OP_SHOW_PAGE during the connection test
        // triggers the 115200 fallback.
        int op = KeypadUtils.getOperation(packet);
        String seq = VendingMachineUtils.getSeqLabelOfGeneral(packet.data, 0);
        mainHandler.post(new ResultDispatcher(this, op,
                new Result(null, KeypadKey.STATE_FAIL, seq, null)));
    }


    @Override
    public String getPacketIdentity(byte[] data) {
        // Packets are identified by their sequence label, the same value decode passes to
        // finishMsg.
        return VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
    }


    @Override
    public void sendPrice(byte aisleNo, byte[] v) {
        // (byte) seq keeps only the low 8 bits of the generated number.
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        // Only v[0] to v[2] are sent, so v needs at least three bytes; the frame is sent without
        // timeout recording, unlike customer money and show-view.
        byte[] packet = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND},
                (byte) KeypadKey.OP_AISLE_NUMBER,
                (byte) seq, aisleNo, v[0], v[1], v[2]);
        sendPromplyMsg(new BasePacket(packet));
    }

    @Override
    public void sendPrice(byte aisleNo, double commands) {
        byte op;
        byte v[];
        // A whole amount is sent as it is under OP_AISLE_NUMBER; otherwise it is scaled to
        // hundredths under OP_SEND_GOODS_DOUBLE_PRICE. For example, 3.0 sends 3 and 2.5 sends 250,
        // each packed into three bytes.
        if (commands == (int) commands) {
            op = (byte) KeypadKey.OP_AISLE_NUMBER;
            v = ByteUtils.intToByteThree((int) commands);
        } else {
            op = (byte) KeypadKey.OP_SEND_GOODS_DOUBLE_PRICE;
            v = ByteUtils.intToByteThree((int) Math.round(commands * 100));
        }
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] packet = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND},
                op, (byte) seq, aisleNo, v[0], v[1], v[2]);
        sendPromplyMsg(new BasePacket(packet));
    }

    @Override
    public void sendCustomerMoney(byte[] v) {
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        // The whole array v follows the sequence byte.
        byte[] packet = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND},
                (byte) KeypadKey.OP_SEND_RECEIVER_MONEY,
                (byte) seq, v);
        sendPromplyMsgAndRecordTimeout(new BasePacket(packet));
    }

    @Override
    public void sendCustomerMoney(double commands) {
        byte op;
        byte v[];
        // Same rule as the decimal sendPrice: 12.34 is rounded to 1234 and sent under
        // OP_SEND_RECEIVER_DOUBLE_MONEY, while 12.0 sends 12 under OP_SEND_RECEIVER_MONEY.
        if (commands == (int) commands) {
            op = (byte) KeypadKey.OP_SEND_RECEIVER_MONEY;
            v = ByteUtils.intToByteThree((int) commands);
        } else {
            op = (byte) KeypadKey.OP_SEND_RECEIVER_DOUBLE_MONEY;
            v = ByteUtils.intToByteThree((int) Math.round(commands * 100));
        }
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] packet = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND},
                op, (byte) seq, v);
        sendPromplyMsgAndRecordTimeout(new BasePacket(packet));
    }

    @Override
    public void replyAndroidNumber(byte[] number) {
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] packet = VendingMachineUtils.createPacket(
                new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_QUEYR_ANDROID_NUMBER,
                (byte) seq, number);
        sendPromplyMsg(new BasePacket(packet));
    }

    @Override
    public void sendUpgrade(byte op, byte packetCount) {
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] packet = VendingMachineUtils.createPacket(
                new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.UPGRADE,
                (byte) seq, op, packetCount);
        sendPromplyMsg(new BasePacket(packet));
    }

    @Override
    public void sendShowView(byte viewIndex) {
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] packet = VendingMachineUtils.createPacket(
                new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_SHOW_PAGE,
                (byte) seq, viewIndex);
        // Recorded for timeout, so a missing reply reaches receiverTimeout and then
        // ResultDispatcher as a failed OP_SHOW_PAGE.
        sendPromplyMsgAndRecordTimeout(new BasePacket(packet));
    }

    /*测试链接*/
    public void checkConnected() {
        // Tells ResultDispatcher that the next OP_SHOW_PAGE result is the test outcome. It stays
        // set through the 115200 fallback until a success or the delayed check clears it.
        testingConnect = true;
        printLog("" + testingConnect);
        sendShowView((byte) KeypadKey.VIEW_NUMBER_WAITING);
    }

    //设置键盘响应监听
    public void setKeypadResponseListener(
            KeypadResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    //设置键盘回调监听
    public void setKeypadCallbackListener(
            KeypadCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public void sendInitState() {
        int seq = KeypadSeqGenerate.getInstance().getSeqNormal();
        // Without a callback listener, the board is told STATE_INIT_FAIL.
        byte state = (byte) (callbackListener != null ? callbackListener.getInitState() : KeypadKey.STATE_INIT_FAIL);
        byte[] packet = VendingMachineUtils.createPacket(
                new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_ANDROID_INIT_STATE,
                (byte) seq, state);
        sendPromplyMsg(new BasePacket(packet));
    }

    public void sendAndoidNumber() {
        if (callbackListener != null) {
            replyAndroidNumber(callbackListener.getAndroidNumber());
        } else {
            // Without a callback listener, sixteen zero bytes are sent as the number.
            replyAndroidNumber(new byte[16]);
        }
    }

    public interface KeypadCallbackListener {

        byte[] getAndroidNumber();

        int getInitState();
    }

    public interface KeypadResponseListener {
        /**
         * Receives dispatched results other than connection-test outcomes; commands carries the
         * aisle index or key code when one was decoded.
         */
        void keypadListener(int op, int state, String seq, int... commands);
    }

    public void setKeypadConnectListener(KeypadConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public boolean isHasExist() {
        return isKBNormal;
    }

    public static interface KeypadConnectListener {
        /**
         * Called with true when the test's show-page request succeeds, and with false when the
         * delayed check finds no upgrade mode.
         */
        void isConnectedOfKeypad(boolean isConnect);
    }

    public void delayConnect() {
        // Posts a failed OP_CHECK_UPGRADE_CONNECT result to run after connectDelayMillis; the seq
        // "test" is a fixed label, not a wire sequence.
        mainHandler.postDelayed(new ResultDispatcher(this, KeypadKey.OP_CHECK_UPGRADE_CONNECT,
                new Result(null, KeypadKey.STATE_FAIL, "test", null)), connectDelayMillis);
    }

    /**
     * 结果处理类，强弱引用防止内存泄露，将数据分发到主线程
     */
    static class ResultDispatcher implements Runnable {
        /**
         * Weak, so a pending post does not keep the manager alive; run does nothing once the
         * manager has been collected.
         */
        private WeakReference<ControlKeypadManager> managerRef;
        private Result result;
        private int msgType;

        public ResultDispatcher(ControlKeypadManager controlKeypadManager,
                                int op, Result result) {
            managerRef = new WeakReference<ControlKeypadManager>(controlKeypadManager);
            this.result = result;
            this.msgType = op;
        }

        public ResultDispatcher(ControlKeypadManager manager, VendingMachineReturn ret) {
            this(manager, ret.msgType, ret.result);
        }

        @Override
        public void run() {
            if (managerRef == null || managerRef.get() == null) return;
            ControlKeypadManager manager = managerRef.get();
            //响应监听为空时丢弃结果，连接测试的结果仍交给连接监听
            if (manager.responseListener == null && msgType != KeypadKey.OP_SHOW_PAGE
                    && msgType != KeypadKey.OP_CHECK_UPGRADE_CONNECT) return;
            // The earlier return guarantees that responseListener is non-null in this branch and
            // in the final else.
            if (msgType == KeypadKey.OP_AISLE_NUMBER) {
                manager.responseListener.keypadListener(msgType, result.state,
                        result.seq, result.commandVals);
            } else if (msgType == KeypadKey.OP_SHOW_PAGE) {
                BaseSerialPort.printLog("界面显示，是否属于测试连接：" + manager.testingConnect);
                // During the test, a success ends it and reports connected; a failure reopens at
                // 115200 and schedules the delayed check, leaving the flag set.
                if (manager.testingConnect) {
                    boolean connected = (this.result.state == KeypadKey.STATE_SUCCESS);
                    if (connected) {
                        manager.testingConnect = false;
                        if (manager.connectListener != null) {
                            manager.connectListener.isConnectedOfKeypad(connected);
                        }
                    } else {
                        manager.init(115200);
                        manager.delayConnect();
                    }
                } else if (manager.responseListener != null) {
                    manager.responseListener.keypadListener(msgType, result.state,
                            result.seq, result.commandVals);
                }
            } else if (msgType == KeypadKey.OP_CHECK_UPGRADE_CONNECT) {
                if (!manager.isOpenUpgradeModel) {     //延时后如果没进入升级模式，则进入正常模式
                    manager.testingConnect = false;
                    // The test ends with the port back at 57600 and a false report; unlike
                    // normalMode, no new test is started.
                    manager.init(57600);
                    if (manager.connectListener != null) {
                        manager.connectListener.isConnectedOfKeypad(false);
                    }
                } else {
                    BaseSerialPort.printLog("");
                }
            } else {
                manager.responseListener.keypadListener(msgType, result.state,
                        result.seq, result.commandVals);
            }
        }
    }

}
