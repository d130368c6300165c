/*
 * Drives a Nayax VPOS payment reader through a sale by turning each step (connection test, setup,
 * start, product selection, cancel, delivery result, stop) into commands on an owned
 * NayaxVposManager. Each step method first records its name in currentTransaction and then sends.
 * Replies come back asynchronously through nayaxVposResponse, which uses that recorded name to
 * decide which reply message ends the step. It then reports the step name and outcome to the
 * transaction listener. Three reply messages go to the response listener no matter which step is
 * running.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;

public class NayaxVposTransactionMananger implements NayaxDevicesResponseListener {

    /**
     * Created with the object and owned by it; every public step and query method delegates here,
     * and the constructor registers this object as its response callback.
     */
    private NayaxVposManager vposManager = new NayaxVposManager();

    /**
     * Receives the value of currentTransaction and whether the reply that ended that step carried
     * the success code.
     */
    public interface NayaxVposTransactionListener {
        public void nayaxVposTransactionListener(String transaction, boolean success);
    }

    /**
     * Receives the trading-terminates, end-report and order-sync messages, which are forwarded
     * whatever step is in progress.
     */
    public interface NayaxVposResponseListener {
        public void nayaxVposResponseListener(String message, boolean success);
    }

    public static String TRANSACTION_TEST = "test";
    public static String TRANSACTION_INIT = "init";
    public static String TRANSACTION_START_BUY = "startSelling";
    public static String TRANSACTION_SEND_GOODS_INFO = "sendGoodsInfo";
    public static String TRANSACTION_CANCEL_BUY = "cancelBuy";
    public static String TRANSACTION_SELLING_SUCCESS = "sellingSuccss";
    public static String TRANSACTION_SELLING_FAIL = "sellingFail";
    public static String TRANSACTION_STOP_SELLING = "stopSelling";

    /**
     * Names the step whose reply is awaited. It is null until the first step method runs, and in
     * that case no step branch in nayaxVposResponse matches, so replies other than the three
     * forwarded messages are dropped.
     */
    public String currentTransaction;

    private NayaxVposTransactionListener transactionListener;
    private NayaxVposResponseListener responseListener;

    /**
     * Without this registration no replies would reach nayaxVposResponse, so no listener would
     * ever fire.
     */
    public NayaxVposTransactionMananger() {
        vposManager.setNayaxDevicesResponseListener(this);
    }

    public void init(String port, int baudRate) {
        vposManager.init(port, baudRate);
    }

    @Override
    public void nayaxVposResponse(String message, int code, byte[] devPkt) {
        // Only the exact success code counts as success; any other code is reported as false.
        boolean success = code == NayaxVposKey.SUCCESS;
        BaseSerialPort.printLog("接收到响应：" + message);
        // These three messages are tested before currentTransaction, so they are never routed to a
        // step. A trading-terminates message also ends the session at once, after the response
        // listener has been told.
        if (message.equals(NayaxVposManager.MSG_TRADING_TERMINATES)) {
            if (responseListener != null) {
                responseListener.nayaxVposResponseListener(message, success);
            }
            //执行结束交易， 在这里直接先执行结束协议
            vposManager.sendEndSession();

        } else if (message.equals(NayaxVposManager.MSG_TRANSACTION_END_REPORT)) {
            if (responseListener != null) {
                responseListener.nayaxVposResponseListener(message, success);
            }
        } else if (message.equals(NayaxVposManager.MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL)) {
            if (responseListener != null) {
                responseListener.nayaxVposResponseListener(message, success);
            }
        } else if (TRANSACTION_TEST.equals(currentTransaction)) {
            if (message.equals(NayaxVposManager.MSG_POLL)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        } else if (TRANSACTION_INIT.equals(currentTransaction)) {
            // Setup takes two replies. A failed settings reply reports failure at once. A
            // successful one instead sends the money-range command, and its reply reports the
            // final outcome.
            if (message.equals(NayaxVposManager.MSG_GET_SETTINGS)) {
                if (!success) {
                    if (transactionListener != null) {
                        transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                    }
                } else {
                    // 开启接受零钱功能，即启动Vpos
                    vposManager.sendSetReceivedMoneyRange(0, 1.6777215E07);
                }

            } else if (message.equals(NayaxVposManager.MSG_SET_RECEIVERD_MONEY)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        } else if (TRANSACTION_START_BUY.equals(currentTransaction)) {
            if (message.equals(NayaxVposManager.MSG_GET_RESET)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        } else if (TRANSACTION_SEND_GOODS_INFO.equals(currentTransaction)) {
            if (message.equals(NayaxVposManager.MSG_CHOOSE_PRODUCTS)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        } else if (TRANSACTION_CANCEL_BUY.equals(currentTransaction)) {
            // For cancel, success and fail, the first reply is reported only when it failed. A
            // successful one waits for the end-session reply, because each of those step methods
            // sends end-session right after its first command.
            if (message.equals(NayaxVposManager.MSG_SEND_CANCEL_THE_BUY)) {
                if (!success) {
                    //取消购买失败
                    if (transactionListener != null) {
                        transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                    }
                }

            } else if (message.equals(NayaxVposManager.MSG_END_SESSION)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        } else if (TRANSACTION_SELLING_SUCCESS.equals(currentTransaction)) {
            if (message.equals(NayaxVposManager.MSG_DELIVER_SUCCESS)) {
                if (!success) {
                    if (transactionListener != null) {
                        transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                    }
                }

            } else if (message.equals(NayaxVposManager.MSG_END_SESSION)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        } else if (TRANSACTION_SELLING_FAIL.equals(currentTransaction)) {
            if (message.equals(NayaxVposManager.MSG_DELIVER_FAIL)) {
                if (!success) {
                    if (transactionListener != null) {
                        transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                    }
                }

            } else if (message.equals(NayaxVposManager.MSG_END_SESSION)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        } else if (TRANSACTION_STOP_SELLING.equals(currentTransaction)) {
            if (message.equals(NayaxVposManager.MSG_CLOSE_TO_BUY)) {
                if (transactionListener != null) {
                    transactionListener.nayaxVposTransactionListener(currentTransaction, success);
                }
            }
        }


    }

    public void sendEnableVpos() {
        vposManager.sendReaderEnable();
    }

    /**
     * Passes back whatever string the manager returns.
     */
    public String sendEnableOperation() {
        return vposManager.sendEnableOperation();
    }


    /**
     * Completes when a poll reply arrives; its success flag is the test result.
     */
    public void sendConnectTest() {
        currentTransaction = TRANSACTION_TEST;
        vposManager.sendPoll();
    }

    /**
     * 执行初始化动作
     * 1、 查询设备的信息
     * 2、 设置接收零钱的范围，如果成功，即认为初始化成功
     */
    public boolean doGetConfigInfo() {
        // The true return only means the request was sent; the setup result arrives later through
        // the transaction listener.
        currentTransaction = TRANSACTION_INIT;
        vposManager.sendGetConfig();
        return true;
    }

    /**
     * 启动购买
     */
    public boolean doStartSelling() {
        currentTransaction = TRANSACTION_START_BUY;
        vposManager.sendReset();
        return true;
    }

    /**
     * 执行发送商品信息过渡动作
     */
    public boolean sendGoodsInfo(double price, int goodsNo) {
        // The config request is sent but not waited for. Since currentTransaction is then set to
        // the goods step, a settings reply from that request matches no branch and never reaches
        // the listener.
        if (vposManager.getNayaxMachineInfo() == null) {
            //如果没有机器信息的话， 就尝试先获取机器信息
            vposManager.sendGetConfig();
        }
        currentTransaction = TRANSACTION_SEND_GOODS_INFO;
        vposManager.sendTradingbegins(price, goodsNo);
        return true;
    }

    /**
     * 顾客取消购买，
     */
    public void doCancelSelling() {
        // currentTransaction is set before sending so the replies to both commands are matched
        // against the cancel step.
        currentTransaction = TRANSACTION_CANCEL_BUY;
        vposManager.sendCancelledTransaction();
        vposManager.sendEndSession();
    }

    /**
     * 出货结果成功
     */
    public void sendSellingSuccess(int goodsNo) {
        currentTransaction = TRANSACTION_SELLING_SUCCESS;
        // goodsNo is passed to the manager with the delivery-success command; the outcome is
        // reported when the end-session reply arrives.
        vposManager.sendDeliverySuccessful(goodsNo);
        vposManager.sendEndSession();
    }

    /**
     * 出货结果失败
     */
    public void sendSellingFail() {
        // Unlike the success path, no product number is sent with the failure notice.
        currentTransaction = TRANSACTION_SELLING_FAIL;
        vposManager.sendDeliveryFailure();
        vposManager.sendEndSession();
    }


    /**
     * Completes when the close-to-buy reply arrives.
     */
    public void sendStopSelling() {
        currentTransaction = TRANSACTION_STOP_SELLING;
        vposManager.sendDisableVpos();
    }

    /**
     * Leaves currentTransaction unchanged, so its reply reaches the transaction listener only
     * while the cancel, success or fail step is current.
     */
    public void sendEndSession() {
        vposManager.sendEndSession();
    }


    /**
     * Replaces any earlier listener; passing null silences step results, because every call site
     * checks for null.
     */
    public void setNayaxVposTransactionListener(NayaxVposTransactionListener listener) {
        transactionListener = listener;
    }

    /**
     * Same null handling as the transaction listener; a null listener also skips the forwarded
     * messages.
     */
    public void setNayaxVposResponseListener(NayaxVposResponseListener listener) {
        responseListener = listener;
    }

    /**
     * Delegates to the manager's release.
     */
    public void release() {
        vposManager.release();
    }

    public void clearTask() {
        vposManager.clearTask();
    }

    /**
     * Returns the manager's stored config info, which sendGoodsInfo also checks for null before
     * deciding to request it.
     */
    public NayaxVposConfigInfo getNayaxMachineInfo() {
        return vposManager.getNayaxMachineInfo();
    }

    public boolean isInitFinish() {
        return vposManager.isInitFinish();
    }

    public boolean isNormalRunning() {
        return vposManager.isNormalRunning();
    }

    public String sendPromplyMsg(BasePacket basePacket) {
        return vposManager.sendPromplyMsg(basePacket);
    }
}
