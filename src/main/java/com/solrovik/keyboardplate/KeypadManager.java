/*
 * Drives a keypad board over a serial link. Incoming frames enter decode, which switches on the
 * operation byte, answers board queries at once and posts parsed results to the main thread
 * through ResultRunnable. Each outgoing command takes the next sequence number from the
 * KeypadSeqGenerate singleton, wraps it with the two send-head bytes and the operation code, and
 * passes it to the base class senders. Two listeners shape the flow: KeypadCallbackListener
 * supplies the data for replies to board queries, and KeypadResponseListener receives decoded
 * results and timeouts. The constructor must run before any send, because it initialises the
 * sequence store that every sender reads.
 */
package com.solrovik.keyboardplate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrovik.serialportsdk.Result;
import com.solrovik.serialportsdk.VendingMachineReturn;
import com.solrovik.serialportsdk.VendingMachineUtils;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.lang.ref.WeakReference;

public class KeypadManager extends BaseKeypad implements IKeypad {

    /**
     * Carries one result to the response listener on the main thread. The manager is held through
     * a WeakReference, so a task that is posted but has not yet run does not keep a discarded
     * manager reachable; if the manager has been collected, the result is dropped.
     */
    static class ResultRunnable implements Runnable{
        private WeakReference<KeypadManager> managerRef;
        private int msgType;
        private Result result;

        /**
         * Unpacks a VendingMachineReturn into its message type and result.
         */
        public ResultRunnable(KeypadManager keypadManager, VendingMachineReturn vendingMachineReturn) {
            this(keypadManager, vendingMachineReturn.msgType, vendingMachineReturn.result);
        }

        public ResultRunnable(KeypadManager keypadManager, int msgType, Result result) {
            this.managerRef = new WeakReference<>(keypadManager);
            this.result = result;
            this.msgType = msgType;
        }

        @Override
        public void run() {
            // The listener is read when the task runs, not when it was posted, so a listener set
            // or cleared in between decides who gets the result; with no listener the result is
            // dropped.
            if (managerRef != null && managerRef.get() != null) {
                KeypadManager keypadManager = managerRef.get();
                if (keypadManager.responseListener == null) return;

                if (msgType == KeypadKey.OP_AISLE_NUMBER) {
                    keypadManager.responseListener.keypadListener(msgType, result.state, result.seq, result.commandVals);
                } else if (msgType == KeypadKey.UPGRADE) {
                    keypadManager.responseListener.keypadListener(msgType, result.state, result.seq, result.commandVals);
                } else if (msgType == 42) {
                    keypadManager.responseListener.keypadListener(msgType, result.state, result.seq, result.commandVals);
                } else {
                    keypadManager.responseListener.keypadListener(msgType, result.state, result.seq, result.commandVals);
                }
            }
        }
    }

    /**
     * Static, so all managers share one handler bound to the main looper; every listener callback
     * from this class therefore runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Initialises the shared sequence store; only the first Context passed ever reaches it,
     * because init does nothing once the store exists.
     */
    public KeypadManager(Context context) {
        KeypadSeqGenerate.getInstance().init(context);
    }

    private KeypadResponseListener responseListener;
    private KeypadCallbackListener callbackListener;

    @Override
    public void decode(byte[] data) {
        // The operation code is the unsigned byte at index 3; a frame shorter than four bytes
        // throws here.
        int operation = KeypadUtils.getOperation(data);
        if (operation == KeypadKey.OP_ANDROID_INIT_STATE) {
            // An init-state query from the board marks the board as present, which isHasExist
            // reports, and it is answered at once with the state from the callback listener.
            isKBNormal = true;
            sendInitState();
        } else if (operation == KeypadKey.OP_AISLE_NUMBER) {
            // For an aisle-number frame, the command values are combined into one int and posted
            // as a success under the frame's sequence label.
            String seqLabel = VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
            int[] commandVals = VendingMachineUtils.getCommandValFromPacket(data, 0);
            int commandVal = ByteUtils.doubleByteConvertInt(commandVals);
            mainHandler.post(new ResultRunnable(this, KeypadKey.OP_AISLE_NUMBER,
                    new Result(null, KeypadKey.STATE_SUCCESS, seqLabel, commandVal)));
        }
        // Android板机器号查询
        else if (operation == KeypadKey.OP_QUEYR_ANDROID_NUMBER) {
            sendAndoidNumber();
        }
        // 发送或接收到的确认消息
        else if (operation == KeypadKey.OP_SEND_STATE) {
        }
        //发送或接收到的确认消息
        else if (operation == KeypadKey.OP_SEND_RECEIVER_MONEY) {
        }
        // 退款命令
        else if (operation == KeypadKey.OP_REFUND) {
            // A refund request posts a success that carries only the sequence label; decode sends
            // no answer itself, and replyRefund builds that answer.
            String seqLabel = VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
            mainHandler.post(new ResultRunnable(this, KeypadKey.OP_REFUND,
                    new Result(null, KeypadKey.STATE_SUCCESS, seqLabel, null)));
        } else if (operation == KeypadKey.UPGRADE) {
            // Upgrade frames go to the base class upgrade handling first and only then clear its
            // receive cache.
            doUpgradeOperation();
            clearReceivedCacheData();
        }  else if (operation == KeypadKey.OP_SHOW_PAGE) {
            String seqLabel = VendingMachineUtils.getSeqLabelOfGeneral(data, 0);
            mainHandler.post(new ResultRunnable(this, KeypadKey.OP_SHOW_PAGE,
                    new Result(null, KeypadKey.STATE_SUCCESS, seqLabel, null)));
        }
        //结束该序号消息的等待
        finishMsg(VendingMachineUtils.getSeqLabelOfGeneral(data, 0));
    }

    @Override
    public void receiverTimeout(BasePacket packet) {
        // The base class timeout handling runs first. Then the listener is told that the operation
        // failed, with STATE_FAIL, no command values and the sequence label of the timed-out
        // packet.
        super.receiverTimeout(packet);
        int operation = KeypadUtils.getOperation(packet);
        String seqLabel = VendingMachineUtils.getSeqLabelOfGeneral(packet.data, 0);
        mainHandler.post(new ResultRunnable(this, operation,
                new Result(null, KeypadKey.STATE_FAIL, seqLabel, null)));
    }

    @Override
    public String getPacketIdentity(byte[] originbytes) {
        // Identity is the sequence label, the same key decode passes to finishMsg.
        return VendingMachineUtils.getSeqLabelOfGeneral(originbytes, 0);
    }

    @Override
    public void sendState(byte state) {
        // Each send takes a fresh number from the shared counter, in the range 1 to 255, then
        // casts it to a byte: 200 goes on the wire as 0xC8, which is byte -56.
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_SEND_STATE, (byte) seqNormal,
                state);
        sendPromplyMsg(new BasePacket(bytes));
    }

    @Override
    public void replyState(byte state) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        // Same frame layout as sendState, but under the init-state operation code, which is how
        // the board's init query gets its answer.
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_ANDROID_INIT_STATE, (byte) seqNormal,
                state);
        sendPromplyMsg(new BasePacket(bytes));
    }

    @Override
    public void sendPrice(byte channel, byte[] price) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        // Only the first three bytes of price are sent; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_AISLE_NUMBER, (byte) seqNormal,
                channel, price[0], price[1], price[2]);
        sendPromplyMsg(new BasePacket(bytes));
    }

    @Override
    public void sendRecieverMoney(byte[] money) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_SEND_RECEIVER_MONEY, (byte) seqNormal,
                money);
        // The only sender here that goes through sendPromplyMsgAndRecordTimeout; the others use
        // sendPromplyMsg.
        sendPromplyMsgAndRecordTimeout(new BasePacket(bytes));
    }

    @Override
    public void replyRefund(byte refundResult) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_REFUND, (byte) seqNormal,
                refundResult);
        sendPromplyMsg(new BasePacket(bytes));
    }

    @Override
    public void replyAndroidNumber(byte[] number) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_QUEYR_ANDROID_NUMBER, (byte) seqNormal,
                number);
        sendPromplyMsg(new BasePacket(bytes));
    }

    @Override
    public void sendRefundFail(byte[] errorCode) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_REFUND_FAIL, (byte) seqNormal,
                errorCode);
        sendPromplyMsg(new BasePacket(bytes));
    }

    @Override
    public void sendUpgrade(byte op, byte packetCount) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.UPGRADE, (byte) seqNormal,
                op,packetCount);
        sendPromplyMsg(new BasePacket(bytes));
    }

    @Override
    public void sendShowView(byte viewIndex) {
        int seqNormal = KeypadSeqGenerate.getInstance().getSeqNormal();
        byte[] bytes = VendingMachineUtils.createPacket(new byte[]{KeypadKey.SEND_HEAD_FIRST, KeypadKey.SEND_HEAD_SECOND}, (byte) KeypadKey.OP_SHOW_PAGE, (byte) seqNormal,
                viewIndex);
        sendPromplyMsg(new BasePacket(bytes));
    }

    public void setKeypadResponseListener(KeypadResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public void setKeypadCallbackListener(KeypadCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public void sendInitState() {
        // Without a callback listener the board is told STATE_INIT_FAIL. The listener's int is
        // cast to a byte, so only its low eight bits are sent.
        if (callbackListener != null) {
            replyState((byte) callbackListener.getInitState());
        } else {
            replyState((byte) KeypadKey.STATE_INIT_FAIL);
        }
    }

    public void sendAndoidNumber() {
        // Without a callback listener the reply carries sixteen zero bytes.
        if (callbackListener != null) {
            replyAndroidNumber(callbackListener.getAndroidNumber());
        } else {
            replyAndroidNumber(new byte[16]);
        }
    }

    /**
     * True once decode has handled an init-state query from the board.
     */
    public boolean isHasExist() {
        return isKBNormal;
    }

    /**
     * Called on the main thread for each decoded result and each timeout posted by this class.
     */
    public interface KeypadResponseListener {
        /**
         * 键盘板命令结果回调
         *
         * @param commandType 命令类型
         * @param state 结果状态
         * @param seq 包的序列号
         * @param commandVal 命令的值
         */
        void keypadListener(int commandType, int state, String seq, int... commandVal);
    }

    /**
     * Supplies the answers to the board's init-state and Android-number queries; with no listener
     * set, fixed fallbacks are sent.
     */
    public interface KeypadCallbackListener {
        /**
         * 收到来至键盘板的状态请求（回传初始化成功或者初始化失败标志位）
         *
         * @return 初始化状态
         */
        int getInitState();

        /**
         * 回传 {@link KeypadKey#OP_QUEYR_ANDROID_NUMBER}
         *
         * @return 返回请求的字节数据
         */
        byte[] getAndroidNumber();

    }

}
