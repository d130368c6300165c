/*
 * Drives a bill validator with a recycling module over a serial request and reply protocol,
 * keeping the customer balance, the local recycling stack and the cash box total in step with what
 * the device reports. Public calls set currentAction and send a first command. decode then
 * receives each reply together with the command that caused it and, according to currentAction,
 * sends the next command, so every mode runs as a chain of requests and replies. Escrow polling,
 * transfer monitoring and dispense monitoring repeat themselves through delayed Handler messages
 * while their enabled flags stay set, and each report is de-duplicated by a rolling step counter.
 * Results reach listeners only through handleMessage on the main looper. lockStatus keeps several
 * public entry points from starting a new action while one is running.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 功能描述: 验钞机控制类
 */
public class BR2300Handler extends BaseBillValidator implements Handler.Callback {

    /**
     * Bound to the main looper with this object as callback. Delayed messages whose what value is
     * a BVKey command code act as timers for the polling loops, and the MSG_ codes carry results
     * to the listeners.
     */
    protected Handler myHandler = new Handler(Looper.getMainLooper(), this);
    protected BVInfoListener bvInfoListener;
    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;
    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;
    protected BVActionListener bvActionListener;
    //锁状态
    protected volatile boolean lockStatus = false;
    /**
     * Holds the customer balance, the recycling stack, the cash box total and the accepted-bill
     * settings; every money change made here goes through it.
     */
    private BVMoneyManager moneyManager;
    /**
     * Filled during initialisation. Its sixteen bill values, indexed by device bill type code
     * minus one, turn device codes into amounts.
     */
    private BVInfo billInfo;
    /**
     * Holds one of the ACTION_ values and decides how decode, receiverTimeout and
     * processEscrowEvents treat each reply or event.
     */
    private int currentAction;//指令动作
    /**
     * Read when a bill reaches the cash box (event 1) to book it into the recycling stack instead.
     * It is reset to false whenever a new bill arrives in escrow.
     */
    private boolean redirectToRecycling;//是否需要指向性进入回收钞箱
    /**
     * 当前pop的纸币
     */
    private BVRecyclingBillItem poppedBillItem;
    /**
     * Counts consecutive poll timeouts during initialisation. Reaching MAX_RETRY_COUNT reports an
     * init error, and stopPolling clears the count.
     */
    private int pollRetryCount;
    /**
     * While true, each poll reply or poll timeout schedules the next POLL_STATUS after
     * POLL_DELAY_MS. Clearing it ends the loop once the request in flight is answered.
     */
    private boolean pollEnabled;//是否开启poll状态
    /**
     * 对应进行退款标记，成功后 开始退款循环
     */
    private boolean refundPending = false;
    /**
     * 退款步骤集合
     */
    private ArrayList<Byte> refundSteps;
    /**
     * 是否需要重试退款， 在某些情况下,退款一次成功，还需要进行一次退款
     */
    private boolean refundRetryNeeded;
    private int stepLimit;
    private int retryLimit = 5;
    /**
     * Allows one retry after a 0x33 transfer-stage error inside a refund. A second such error
     * reports MSG_REFUND_ERROR with code 1. Cleared when a refund starts.
     */
    private boolean fullStackWarned;
    /**
     * Plays the role of pollEnabled for the TRANSFER_MONITOR_STATUS loop.
     */
    private boolean transferMonitorEnabled;//开始进行查询金额转移状态
    /**
     * Plays the role of pollEnabled for the DISPENSE_MONITOR_STATUS loop.
     */
    private boolean dispenseMonitorEnabled;
    /**
     * Last step counter seen in a poll reply, so that only events added since the previous reply
     * are handled. It returns to 0 when the device reports 0.
     */
    private int lastEscrowStepCode;
    /**
     * Last step counter seen in a dispense monitor reply, used the same way as lastEscrowStepCode.
     */
    private int lastDispenseStepCode;
    /**
     * Last step counter seen in a transfer monitor reply, used the same way as lastEscrowStepCode.
     */
    private int lastTransferStepCode;
    /**
     * Action codes stored in currentAction. They are only compared with each other.
     */
    int ACTION_TEST_CONNECTION = 1000;//检查和设备的链接
    int ACTION_IDLE = 1001;
    int ACTION_INIT = 1002;//设备初始化
    int ACTION_AMOUNT_REPAIR = 1003;//金额修复
    int ACTION_RECEIVE_MONEY = 1004;//接收金额
    int ACTION_REFUND = 1006;//退款执行中
    int ACTION_TRANSFER = 1007;//全部执行转移
    int ACTION_RESERVED = 1008;
    int ACTION_DEPOSIT = 1009;//存款
    /**
     * Gap between a reply and the next request in each self-repeating loop.
     */
    private static final int POLL_DELAY_MS = 120;
    private static final int MSG_INIT_FINISH = 20001;//初始化完成
    private static final int MSG_INIT_ERROR = 20002;//初始化失败
    private static final int MSG_IDLE_DELAYED = 20003;//初始化完成
    private static final int MSG_PLACEHOLDER = 30001;
    private static final int MSG_GO_IDLE = 30002;
    private static final int MSG_REFUND_ERROR_DEVICE = 30003;
    private static final int MSG_COMMUNICATION_STATUS = 30004;
    private static final int MSG_EXCEPTION_STATUS = 30005;
    private static final int MSG_TRANSFER_FINISH = 30006;
    private static final int MSG_TRANSFER_ERROR = 30007;
    private static final int MSG_STACK_REFRESH = 30008;
    /**
     * Message codes for outcomes that handleMessage forwards to the listeners.
     */
    private static final int MSG_RECEIPT_FINISH = 2000;
    private static final int MSG_RECEIPT_FAIL = 2001;
    private static final int MSG_REFUND_ERROR = 2002;
    private static final int MSG_REFUND_FINISH = 2003;
    private static final int MSG_CONSUMER_MONEY_CHANGED = 2004;
    private static final int MSG_RECYCLING_CHANGED = 2005;
    /**
     * Codes passed to BVActionListener.receiptFail. 103 is sent for a bill inserted during a
     * refund, and 104 is sent when a deposit meets a full recycling module.
     */
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101;//没有足够空间接收纸钞
    public static final int RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102;//无法找零
    public static final int RECEIPT_FAIL_CODE_NO_RECEIVER = 103;//当前未开启接收
    public static final int RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104;//回收模块已满
    /**
     * Number of poll timeouts tolerated during initialisation before MSG_INIT_ERROR. Each retry is
     * sent POLL_DELAY_MS after the timeout.
     */
    private int MAX_RETRY_COUNT = 20;

    /**
     * Only builds the money manager and an empty BVInfo; the device is not contacted until
     * initBillValidator or another action is called.
     */
    public BR2300Handler(Context context) {
        super(context);
        this.moneyManager = new BVMoneyManager(context);
        this.billInfo = new BVInfo();
    }

    @Override
    public void decode(byte[] allData) {
        /** 1、获取所有数据中的数据体 **/
        byte[] dataInfo = BVPacketUtils.getPacketData(allData);
        /** 2、判断是否有 发送请求包 **/
        if (currentSendQueuePacket == null) {
            // Replies are paired with the request held in currentSendQueuePacket. Without it the
            // causing command is unknown, so the reply is dropped before finishMsg is reached.
            printLog("未找到发送原始发送数据");
            return;
        }
        /** 3、获取原始数据发送指令id **/
        byte originalCommand = BVPacketUtils.getCommand(currentSendQueuePacket.data);
        /** 4、根据返回值进行一些逻辑判断 **/
        byte commandId = BVPacketUtils.getCommand(allData);
        // 5.设置回收器接收类型成功后（0x17指令） 需要获取可接收钞票指令
        if (originalCommand == BVKey.SET_RECYCLING_BILL_TYPE && commandId == BVKey.ACK_MESSAGE) {
            printLog("设置回收器接收类型成功");
            // Runs before the action dispatch, so in any mode an acknowledged recycling-type
            // setting is followed by reading the recycling bill type back, alongside whatever the
            // current action does with the same reply.
            getRecyclingBillType();
        }
        printLog("当前ACTION  : " + currentAction);
        // Dispatch by currentAction. A reply that the running action does not expect is ignored
        // apart from the step above.
        if (currentAction == ACTION_INIT) {
            handleInitResponse(dataInfo, originalCommand, commandId);
        } else if (currentAction == ACTION_RECEIVE_MONEY) {
            handleReceiveResponse(dataInfo, originalCommand, commandId);
        } else if (currentAction == ACTION_REFUND) {
            // In a refund, the plan is built from the full current balance only when the reply to
            // the command 26 sent at its start arrives, not when the refund is requested. A 26
            // for a bill inserted later does not build it again.
            if (originalCommand == BVKey.DECISION_OF_ESCROW_ACTION && refundSteps == null) {
                startRefund(moneyManager.getCurrentConsumerMoney());
            } else {
                handleRefundResponse(dataInfo, originalCommand, commandId);
            }
        } else if (currentAction == ACTION_TRANSFER) {
            handleTransferResponse(dataInfo, originalCommand, commandId);
        } else if (currentAction == ACTION_TEST_CONNECTION) {
            // Any reply to the manufacturer-code request shows that the link works. A timeout for
            // the same request reports false from receiverTimeout.
            if (originalCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, true));
            }
        } else if (currentAction == ACTION_DEPOSIT) {
            // 6.分发处理数据
            // 开始进行数据分发
            if (originalCommand == BVKey.SET_ESCROW_PARAMETER) {
                if (commandId == BVKey.ACK_MESSAGE) {
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                }
            } else if (originalCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
                if (commandId == BVKey.ACK_MESSAGE) {
                    getBillTypeEnableParameter();
                }
            } else if (originalCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                // Polling starts whatever the reply to the enable-parameter read contains.
                startPolling();
            } else if (originalCommand == BVKey.POLL_STATUS) {
                processEscrowEvents(dataInfo);
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
                }
            }
        } else if (currentAction == ACTION_AMOUNT_REPAIR) {
            // Amount repair is entered from handleInitResponse when the device's recycling count
            // disagrees with the local stack. It keeps transfer monitoring and polling running
            // until processTransferSteps sees completion.
            if (originalCommand == BVKey.TRANSFER_MONITOR_STATUS) {
                processTransferSteps(dataInfo);
                if (transferMonitorEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
                }
            } else if (originalCommand == BVKey.POLL_STATUS) {
                processEscrowEvents(dataInfo);
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
                }
            }
        }
        // Reached for every reply that matched an outstanding request, whatever the action did
        // with it.
        finishMsg(originalCommand + "");
    }

    /**
     * Transfer-all starts by reading the recycling bill count. A count of 0 finishes at once:
     * data[0] = 0 sends MSG_TRANSFER_FINISH, which goes idle and calls transferFinish. Any other
     * count re-enables the bill types and sends transfer-all. The ACK to that starts polling and
     * transfer monitoring, which repeat until processTransferSteps reports completion.
     */
    private void handleTransferResponse(byte[] data, byte command, byte result) {
        //处理金额转移
        if (command == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {
            if (data[0] == 0) {
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }
        } else if (command == BVKey.TRANSFER_ALL_OF_BILLS) {
            if (result == BVKey.ACK_MESSAGE) {
                startPolling();
                startTransferMonitor();
            }
        } else if (command == BVKey.POLL_STATUS) {
            processEscrowEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
            }
        } else if (command == BVKey.TRANSFER_MONITOR_STATUS) {
            processTransferSteps(data);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 处理退款响应数据
     *
     * @param data    响应数据
     * @param command 命令
     * @param result  结果
     */
    private void handleRefundResponse(byte[] data, byte command, byte result) {
        // The loops start on any reply to the dispense command, ACK or NAK, so status is still
        // followed after a NAK. A NAK sets refundRetryNeeded, and a later poll event FF with code
        // 0 turns that into another executeNextRefundStep call.
        if (command == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
            startPolling();
            startTransferMonitor();
            startDispenseMonitor();
            if (result == BVKey.ACK_MESSAGE) {
                printLog("发送退款指令成功~");
            } else if (result == BVKey.NAK_MESSAGE) {
                printLog("发送退款指令失败~");
                refundRetryNeeded = true;
            }
        } else if (command == BVKey.DISPENSE_MONITOR_STATUS) {
            processDispenseSteps(data);
            if (dispenseMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.DISPENSE_MONITOR_STATUS, POLL_DELAY_MS);
            }
        } else if (command == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) {
            startPolling();
            startTransferMonitor();
            if (result == BVKey.ACK_MESSAGE) {
                printLog("发送转移金额指令成功~");
            } else if (result == BVKey.NAK_MESSAGE) {
                printLog("发送转移金额指令失败~");
                refundRetryNeeded = true;
            }
        } else if (command == BVKey.POLL_STATUS) {
            processEscrowEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
            }
        } else if (command == BVKey.TRANSFER_MONITOR_STATUS) {
            processTransferSteps(data);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 处理退款过程中的步骤
     *
     * @param data data数据
     */
    private void processDispenseSteps(byte[] data) {
        //处理退款过程中的数据结果
        int code = ByteUtils.byteToPositive(data[0]);
        // data[0] is a rolling step counter, and data[1..] holds one status byte for each step.
        // deltaCode is the number of steps added since the last reply, with wrap past 255 handled:
        // last 252 and code 3 give 255 - 252 + 3 = 6. It is capped at 6. Code 0 resets the
        // counter, and an unchanged code means nothing new.
        int deltaCode;
        if (code == 0) {
            lastDispenseStepCode = 0;
            return;
        } else {
            if (0 != code && lastDispenseStepCode == code) {
                return;
            } else {
                if (lastDispenseStepCode >= 250 && code <= 10) {
                    deltaCode = 255 - lastDispenseStepCode + code;
                } else {
                    deltaCode = code - lastDispenseStepCode;
                }
                printLog("解析退款步骤，当前处理码：" + code + "  需要处理步骤 " + deltaCode);
                if (deltaCode > 6) {
                    deltaCode = 6;
                }
                lastDispenseStepCode = code;
            }
        }
        //一次进行多个步骤的业务处理
        for (int i = 0; i < deltaCode; i++) {
            // The first deltaCode status bytes are read in order. For example, last 4 and code 6
            // give deltaCode 2, so data[1] and data[2] are read.
            byte dataByte = data[i + 1];
            if (dataByte == 0 || dataByte == 0x11) {
                //　事件未发生 || 当前正在执行金额转移
            } else if (dataByte == 0x22) {
                //退款完成指令
                stopDispenseMonitor();
                // Completion stops dispense monitoring. After 400 ms, MSG_STACK_REFRESH runs
                // executeNextRefundStep for the next plan step, or finishes the refund when none
                // are left. The step itself is removed from refundSteps by poll event 4 or 5, not
                // here.
                myHandler.sendEmptyMessageDelayed(MSG_STACK_REFRESH, 400);
            } else if (dataByte == 0x33) {
                //传输步骤数据错误
                //金额转移阶段错误（无法从送币器组模块／回收模块转移金额到钱箱）
                if (!fullStackWarned) {
                    // The first error arms one retry through refundRetryNeeded. A second error in
                    // the same refund reports refund error code 1.
                    fullStackWarned = true;
                    refundRetryNeeded = true;
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                }
            }
        }
    }

    /**
     * 处理金额传输步骤
     *
     * @param data 数据
     */
    private void processTransferSteps(byte[] data) {
        //处理退款过程中的数据结果
        int code = ByteUtils.byteToPositive(data[0]);
        // Uses the same counter scheme as processDispenseSteps: wrap when the last code is at
        // least 250 and the new code at most 10, with deltaCode capped at 6.
        int deltaCode;
        if (code == 0) {
            lastTransferStepCode = 0;
            return;
        } else {
            if (0 != code && lastTransferStepCode == code) {
                return;
            } else {
                if (lastTransferStepCode >= 250 && code <= 10) {
                    deltaCode = 255 - lastTransferStepCode + code;
                } else {
                    deltaCode = code - lastTransferStepCode;
                }
                printLog("当前处理码：" + code + "  需要处理步骤 " + deltaCode);
                if (deltaCode > 6) {
                    deltaCode = 6;
                }
                lastTransferStepCode = code;
            }
        }
        //一次进行多个步骤的业务处理
        for (int i = 0; i < deltaCode; i++) {
            byte dataByte = data[i + 1];
            printLog("当前状态码：" + dataByte);
            if (dataByte == 0 || dataByte == 0x11) {
                //　事件未发生 || 当前正在执行金额转移
            } else if (dataByte == 0x22) {
                printLog("金额转移完成");
                //金额转移完成指令
                disableTransferFlag();
                // Completion is followed up according to the action. Transfer-all finishes after
                // 600 ms. Amount repair clears the local stack, notifies, and after 800 ms goes
                // idle and calls initFinish. Any other action, such as a refund, runs the next
                // refund step after 600 ms.
                if (currentAction == ACTION_TRANSFER) {
                    if (moneyManager.hasNumberOfStack()) {
                        printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                    }
                    myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
                } else if (currentAction == ACTION_AMOUNT_REPAIR) {
                    printLog("金额修复完毕");
                    moneyManager.clearStack();
                    notifyRecyclingModuleChanged();
                    myHandler.sendEmptyMessageDelayed(MSG_IDLE_DELAYED, 800);

                } else {
                    myHandler.sendEmptyMessageDelayed(MSG_STACK_REFRESH, 600);
                }
            } else if (dataByte == 0x33) {
                // A 0x33 step counts only during a refund; in other actions it has no effect
                // beyond the status log line.
                if (currentAction == ACTION_REFUND) {
                    //传输步骤数据错误
                    //金额转移阶段错误（无法从送币器组模块／回收模块转移金额到钱箱）
                    if (!fullStackWarned) {
                        fullStackWarned = true;
                        refundRetryNeeded = true;
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                    }
                }

            }
        }
    }


    /**
     * 处理进行中的金额改变动作 这里可能是 - 接收操作
     *
     * @param data 入参的数据
     */
    private void processEscrowEvents(byte[] data) {
        //获取包含了多少个状态的数据值
        int code = ByteUtils.byteToPositive(data[0]);
        // After the counter byte, a poll reply carries one (event, bill type) pair per event, so
        // deltaCode new events fill data[1..2*deltaCode]. The wrap test here allows new codes up
        // to 5. Example: last 254 and code 2 give 255 - 254 + 2 = 3 events in bytes 1 to 6.
        int deltaCode;
        if (code == 0) {
            lastEscrowStepCode = 0;
            return;
        } else {
            if (0 != code && lastEscrowStepCode == code) {
                return;
            } else {
                if (lastEscrowStepCode >= 250 && code <= 5) {
                    deltaCode = 255 - lastEscrowStepCode + code;
                } else {
                    deltaCode = code - lastEscrowStepCode;
                }
                if (deltaCode > 6) {
                    deltaCode = 6;
                }
                printLog("当前处理码：" + code + "  需要处理步骤 " + deltaCode);
                lastEscrowStepCode = code;
            }
        }
        // i steps through 1, 3, 5 and so on, reading the event at data[i] and the bill type at
        // data[i+1]. Bill types 1 to 16 map to billInfo indexes 0 to 15.
        for (int i = 1; i < deltaCode * 2 + 1; i = i + 2) {
            byte billEventCode = data[i];
            byte billTypeCode = data[i + 1];
            //纸币 1~16 带入
            if (billEventCode == 0 && billTypeCode > 0 && billTypeCode <= 16) {
                //加钞码操作,本条收到此消息后到无下条消息的这段时间必须上锁，防止对本地数据修改导致同步问题
                lockActionStatus();
                // The lock taken for a bill in escrow is released when the bill is stacked (event
                // 2 in any action, event 1 in receive mode), when decideEscrowAction rejects it
                // because the target is reached, or when an FF status arrives.
                redirectToRecycling = false;
                double billTypeItem = billInfo.getBillTypeItem(billTypeCode - 1);
                // An unsupported or disabled value is returned and reported as 101.
                if (!BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(), billTypeItem)) {
                    //不支持的金额，或者不开启使用的金额值
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                } else {
                    // During a refund the bill is rejected. If the customer still has a balance,
                    // refundRetryNeeded is set so the next FF status with code 0 runs another
                    // refund step.
                    if (currentAction == ACTION_REFUND) {
                        printLog("当前为退款状态，不接收纸币");
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));
                        if (moneyManager.getCurrentConsumerMoney() > 0) {
                            refundRetryNeeded = true;
                        }
                    } else if (currentAction == ACTION_DEPOSIT) {
                        // Deposit accepts only the denomination set as recycling target, and only
                        // while the recycling module has room. Other denominations are rejected
                        // without a callback.
                        if (moneyManager.isFull()) {
                            //设置拒绝
                            setDecisionOfEscrowAction(false);
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                        } else {//重定向至回收模块(面额与目标面额相等 放到回收站)
                            if (billTypeCode == moneyManager.getCurrentReceiverMoneyType()) {
                                //设置重定向的 是否需要执行重定向
                                redirectToRecycling = false;
                                setDecisionOfEscrowAction(true);
                            } else {
                                setDecisionOfEscrowAction(false);
                            }
                        }
                    } else {
                        //二选一的方式变更 (放到回收站或者钱箱)
                        decideEscrowAction(billTypeCode, billTypeItem);
                    }
                }
            } else if (billEventCode == 1 && billTypeCode > 0 && billTypeCode <= 16) {
                //请求金额转移到监币钱箱
                double billTypeItem = billInfo.getBillTypeItem(billTypeCode - 1);
                // Event 1 means the bill was stacked. In receive mode the balance grows first. The
                // bill is then booked to the cash box, or to the recycling stack when
                // redirectToRecycling is set, and MSG_RECEIPT_FINISH is sent once the target is
                // met.
                if (currentAction == ACTION_RECEIVE_MONEY) {
                    addCurrentConsumerMoney(billTypeItem);
                    if (redirectToRecycling) {
                        pressMoneyOfRecylingModule(billTypeCode, billTypeItem);
                    } else {
                        transferToMoneyBox(billTypeItem);
                    }
                    if (moneyManager.isReceiveMoneyComplete()) {
                        myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                    }
                    unlockActionStatus();
                } else if (currentAction == ACTION_DEPOSIT) {
                    if (redirectToRecycling) {
                        pressMoneyOfRecylingModule(billTypeCode, billTypeItem);
                    }
                } else if (currentAction == ACTION_REFUND) {
                    //退款状态
                    if (refundPending) {
                        refundPending = false;
                        startRefund(moneyManager.getCurrentConsumerMoney());
                    }
                }
                printLog("将钱转入钱箱 ：" + billTypeItem + "，是否调整为转入回收模块:" + redirectToRecycling + "    当前客户金额"
                        + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
            } else if (billEventCode == 2 && billTypeCode > 0 && billTypeCode <= 16) {
                //请求金额转移到监币模块
                double billTypeItem = billInfo.getBillTypeItem(billTypeCode - 1);
                // Event 2 means the bill went into the recycling module. It is booked to the local
                // stack in receive and deposit mode, but it raises the balance only in receive
                // mode.
                if (currentAction == ACTION_RECEIVE_MONEY) {
                    pressMoneyOfRecylingModule(billTypeCode, billTypeItem);
                    addCurrentConsumerMoney(billTypeItem);
                    if (moneyManager.isReceiveMoneyComplete()) {
                        myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                    }
                } else if (currentAction == ACTION_DEPOSIT) {
                    pressMoneyOfRecylingModule(billTypeCode, billTypeItem);
                }
                // Unlocks whatever the action, whereas event 1 unlocks only in receive mode.
                unlockActionStatus();
                printLog("将钱转入回收模块 ：" + billTypeItem + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());

            } else if (billEventCode == 3 && billTypeCode == 0) {
                //从回收模块选出一张纸币
                poppedBillItem = moneyManager.popupMoney();
                // Event 3: popping the local stack mirrors the device taking a bill out of
                // recycling. The popped item is kept until event 4 or 5 says where it went, and
                // the action stays locked in between.
                notifyRecyclingModuleChanged();
                lockActionStatus();

            } else if (billEventCode == 4 && billTypeCode == 0) {
                //是将选出的币退回至送币机组
                if (poppedBillItem == null) {
                    printLog("本地栈数据转移出错");
                } else {
                    // Event 4 means the bill was returned to the customer. The balance drops by
                    // the popped value, and the head of the refund plan is removed so the next
                    // executeNextRefundStep moves on. A missing popped item is only logged.
                    moneyManager.minusConsumerMoney(poppedBillItem.money);
                    printLog("将金额返回给客户  " + poppedBillItem.money);
                    if (currentAction == ACTION_REFUND) {
                        if (refundSteps != null && refundSteps.size() > 0) {
                            refundSteps.remove(0);
                        }
                    }
                    poppedBillItem = null;
                    notifyRecyclingModuleChanged();
                    parseBuffer();
                }
                unlockActionStatus();

            } else if (billEventCode == 5) {
                //是将选出的币转移到监币模块
                if (poppedBillItem != null) {
                    // Event 5 means the popped bill went to the cash box. The cash box total
                    // grows, and the balance is left unchanged.
                    transferToMoneyBox(poppedBillItem.money);
                    printLog("从回收模块转入钱箱  " + poppedBillItem.money);
                    if (currentAction == ACTION_REFUND) {
                        if (refundSteps != null && refundSteps.size() > 0) {
                            refundSteps.remove(0);
                        }
                    }
                    poppedBillItem = null;
                } else {
                    printLog("出现异常，出栈对象为null");
                }
                unlockActionStatus();
            } else if (billEventCode == (byte) 0xFF) {
                // FF statuses are handled in this order. Code 0 resumes a refund that needs
                // another attempt. Code 5 only unlocks. Codes 1 to 11 unlock and are forwarded as
                // exception status, so 5 is never forwarded. Code 2 during a refund also asks for
                // a retry.
                printLog("FF指令 " + billTypeCode);
                if (billTypeCode == 0) {
                    if (currentAction == ACTION_REFUND) {
                        if (refundRetryNeeded) {
                            printLog("需要再进行退款");
                            refundRetryNeeded = false;
                            executeNextRefundStep();
                        }
                    }

                } else if (billTypeCode == 5) {
                    unlockActionStatus();
                } else if (billTypeCode >= 0 && billTypeCode <= 11) {
                    if (billTypeCode == 2) {
                        if (currentAction == ACTION_REFUND) {
                            refundRetryNeeded = true;
                        }
                    }
                    unlockActionStatus();
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, (int) billTypeCode));
                } else if (billTypeCode == -1) {
                    if (currentAction == ACTION_TRANSFER) {
                    }
                }

            }
        }
    }

    /**
     * 通过面额判断接收或拒收纸币
     *
     * @param billTypeCode 币的idx 1~16
     * @param billValue    币的值
     */
    private void decideEscrowAction(int billTypeCode, double billValue) {
        /** 1、金额够了需要 需要把面值去掉 **/
        if (moneyManager.isReceiveMoneyComplete()) {
            // When the target is already reached, the bill is rejected and the lock is released
            // here, because no stacking event will follow this escrow.
            printLog("接收金额已足够-->拒收金额。\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收锕  " + billValue);
            setDecisionOfEscrowAction(false);
            unlockActionStatus();
        } else {
            /** 2、判断回收模块金额是多少，**/
            redirectToRecycling = false;
            // Value of the denomination set as recycling target, passed to isBigBalanceOfCosume
            // for the overshoot decision.
            int billTypeItem1 = (int)billInfo.getBillTypeItem(moneyManager.getCurrentReceiverMoneyType() - 1);
            printLog("当前回收箱面额为：" + billTypeItem1);
            /** 3、判断是否读取还要的纸币太大，然后去除最小金额 **/
            if (moneyManager.createAddTestConsumerMoney(billValue) > moneyManager.getNeedReceiverMoney()) {
                if (moneyManager.isBigBalanceOfCosume(billTypeCode, (int) billValue, billTypeItem1)) {
                    setDecisionOfEscrowAction(false);
                } else {
                    setDecisionOfEscrowAction(true);
                }
            } else {
                setDecisionOfEscrowAction(true);
            }
        }
    }

    /**
     * 增加客户金额并通知客户金额变化
     */
    public void addCurrentConsumerMoney(double money) {
        // Updates the balance and queues MSG_CONSUMER_MONEY_CHANGED, so the listener is told on
        // the main thread.
        moneyManager.addConsumerMoney(money);
        parseBuffer();
    }

    /**
     * 通知客户金额变化
     */
    private void parseBuffer() {
        // The listener reads the balance when the message is handled, not the value at the time it
        // was sent.
        myHandler.sendEmptyMessage(MSG_CONSUMER_MONEY_CHANGED);
    }

    private void notifyRecyclingModuleChanged() {
        myHandler.sendEmptyMessage(MSG_RECYCLING_CHANGED);
    }

    /**
     * 添加钱到回收模块暂存区
     */
    protected void pressMoneyOfRecylingModule(int currentReceiverMoneyType, double billValue) {
        // Books the bill to the local recycling stack and queues a recycling-change notice for the
        // listener.
        moneyManager.pressMoney(currentReceiverMoneyType, billValue);
        notifyRecyclingModuleChanged();
    }

    /**
     * 将金额记入钱箱
     *
     * @param money 将指定数量钱放入钱箱
     */
    private void transferToMoneyBox(double money) {
        printLog("将" + money + "转入钱箱");
        // Only the local cash box total changes; no command is sent to the device.
        moneyManager.addNumberToMoneyBox(money);
        notifyRecyclingModuleChanged();
    }

    /**
     * 处理接收纸币相应数据
     *
     * @param originalCommand 原始命令
     * @param commandId       命令id
     * @param data            请求回来的数据
     */
    private void handleReceiveResponse(byte[] data, byte originalCommand, byte commandId) {
        //此处请求接收存款
        if (originalCommand == BVKey.SET_ESCROW_PARAMETER) {
            // Receive mode runs escrow parameter, then bill-type enable, then polling. An ACK to
            // the escrow parameter moves on. Any reply other than ACK to the enable command sends
            // the enable command again.
            if (commandId == BVKey.ACK_MESSAGE) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (originalCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
            if (commandId == BVKey.ACK_MESSAGE) {
                startPolling();
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (originalCommand == BVKey.POLL_STATUS) {
            processEscrowEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 处理初始化响应数据
     * <li>一：　处理必要的数据值</li>
     * <li>二：　处理初始化流程</li>
     *
     * @param data            响应数据
     * @param originalCommand 请求id
     * @param commandId       子命令id
     */
    private void handleInitResponse(byte[] data, byte originalCommand, byte commandId) {
        try {
            // Initialisation is one chain. Reset is followed by a poll, then the manufacturer,
            // serial, product, country, firmware and modification-date reads, then decimal places,
            // then sixteen bill credits, then the enable parameter, then setting and reading the
            // recycling capacity, then the recycling count. Each reply sends the next request.
            if (originalCommand == BVKey.RESET) {
                if (commandId == BVKey.ACK_MESSAGE) {
                    startPolling();
                } else if (commandId == BVKey.NAK_MESSAGE) {
                    printLog("调用重置方法失败");
                    // On a NAK to reset, an escrow decision is sent and then reset is sent again.
                    setDecisionOfEscrowAction(true);
                    sendResetPacket();
                }
            } else if (originalCommand == BVKey.POLL_STATUS) {
                // The first poll reply after reset shows the device is answering, so polling stops
                // and identification begins.
                pollRetryCount = 0;
                stopPolling();
                getManufacturerCode();
            } else if (originalCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                // ISO-8859-1 maps each byte to one character, so any byte sequence decodes without
                // loss.
                billInfo.setManufacturerCode(new String(data, "ISO-8859-1"));
                getSerialNumber();
            } else if (originalCommand == BVKey.REQUEST_SERIAL_NUMBER) {
                billInfo.setSerialNumber(new String(data, "ISO-8859-1"));
                getProductCode();
            } else if (originalCommand == BVKey.REQUEST_PRODUCT_CODE) {
                billInfo.setProductCode(new String(data, "ISO-8859-1"));
                getCountryCode();
            } else if (originalCommand == BVKey.REQUEST_COUNTRY_CODE) {
                billInfo.setCountryCode(new String(data, "ISO-8859-1"));
                getFirmwareInformation();
            } else if (originalCommand == BVKey.REQUEST_FIRMWARE_INFORMATION) {
                billInfo.setFirmwareInformation(new String(data, "ISO-8859-1"));
                getModificationDate();
            } else if (originalCommand == BVKey.REQUEST_MODIFICATION_DATE) {
                billInfo.setModificationDate(new String(data, "ISO-8859-1"));
                getDecimalPlaces();
            } else if (originalCommand == BVKey.GET_DECIMAL_PLACES) {
                //此处进行金额除10的单位
                billInfo.setBillDecimal(data[0]);
                // Decimal places are stored first because each credit reply below is converted
                // using them.
                getBillTypeCredit();
            } else if (originalCommand == BVKey.GET_BILL_TYPE_CREDIT) {
                //billType ++
                String billValues = BVPacketUtils.getBillValues(data, billInfo.getBillDecimal());
                // billTypeQueryCount comes from the base class and counts credit replies. Each
                // reply fills the next of the sixteen slots, both as label and as value, and the
                // 16th reply moves the chain on.
                billInfo.setBillTypeLabelItem(billTypeQueryCount, billValues);
                billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(billValues));
                billTypeQueryCount++;
                Log.d("money", "money " + Arrays.toString(data) + "    " + billTypeQueryCount);
                if (billTypeQueryCount >= 16) {
                    //去获取支持币种面值
                    getBillTypeEnableParameter();
                }
            } else if (originalCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                //查询回收器设备
                moneyManager.setCanReceiptBillType(data);
                // The bytes read back are stored as the accepted bill types before the recycling
                // capacity is set.
                setRecyclingModuleCapacity((byte) BVKey.MAX_RECYCLING_MODULE_CAPACITY);
            } else if (originalCommand == BVKey.SET_RECYCLING_MODULE_CAPACITY) {
                //查询回收器设备
                getRecyclingModuleCapacity();
            } else if (originalCommand == BVKey.GET_RECYCLING_MODULE_CAPACITY) {
                //收到库存指令
                moneyManager.setMaxCapacity(data[0]);
                getTheNumberOfRecyclingBill();
            } else if (originalCommand == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {
                // If the device's recycling count equals the local stack count and
                // isSameRecyleMoney holds, initialisation finishes. Otherwise amount repair sends
                // every recycled bill out and clears the local stack when the transfer completes.
                if (data[0] == moneyManager.getNumberOfStack() && moneyManager.isSameRecyleMoney()) {
                    myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                } else {
                    //进入金额修复 ， 放置在同步完成 机器币数量之后
                    setCurrentAction(ACTION_AMOUNT_REPAIR);
                    // The action is switched before these requests, so their replies go to the
                    // amount-repair branch of decode.
                    startTransferMonitor();
                    startPolling();
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    sendTransferAllOfBills();
                }

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void executeReset() {
        sendResetPacket();
    }

    @Override
    public void receiverTimeout(BasePacket packet) {
        printLog("超时请求  " + packet + "   " + (ByteUtils.byteArrayToHexStrLabel(packet.data)));
        // The outstanding request is cleared so that a late reply is not paired with the timed-out
        // command.
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;
        byte originalCommand = BVPacketUtils.getCommand(packet.data);
        if (currentAction == ACTION_INIT) {
            // During init, a poll timeout is retried up to MAX_RETRY_COUNT while polling is
            // enabled. A reset timeout still continues with a poll. Any other timeout goes idle
            // and reports an init error.
            if (originalCommand == BVKey.POLL_STATUS) {
                if (pollEnabled) {
                    pollRetryCount++;
                    if (MAX_RETRY_COUNT <= pollRetryCount) {
                        myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                    } else {
                        //请求发送延长
                        myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
                    }
                } else {
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            } else {
                if (originalCommand == BVKey.RESET) {
                    getPollStatus();
                } else {
                    goIntoIDLEMode();
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            }

        } else if (currentAction == ACTION_TEST_CONNECTION) {
            if (originalCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, false));
            }
        } else {
            // In the other actions a timeout re-enters that command's loop. Dispense monitoring
            // asks again at once, transfer monitoring after the delay, and everything else resumes
            // polling if it is enabled.
            if (originalCommand == BVKey.DISPENSE_MONITOR_STATUS) {
                if (dispenseMonitorEnabled) {
                    //重新进行退款数据状态请求
                    getDispenseMonitorStatus();
                }
            } else if (originalCommand == BVKey.TRANSFER_MONITOR_STATUS) {
                if (transferMonitorEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
                }
            } else {
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
                }
            }
        }
    }

    /**
     * 设置接收金额
     *
     * @param moneyTobeReceived 预备接收金額
     * @return 是否操作成功
     */
    public boolean setReceiverMoney(double moneyTobeReceived) {
        // The action is set first so the replies reach handleReceiveResponse. No lock check is
        // made here. updateReceiverMoney may send MSG_RECEIPT_FINISH at once if the balance
        // already covers the target.
        setCurrentAction(ACTION_RECEIVE_MONEY);
        moneyManager.setNeedReceiverMoney(moneyTobeReceived);
        setEscrowParameter(true);
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        updateReceiverMoney(moneyTobeReceived);
        return true;
    }

    /**
     * 修改接收金额
     *
     * @param moneyTobeReceived 需要接收的金额
     */
    public boolean updateReceiverMoney(double moneyTobeReceived) {
        // A target of zero or less is stored as 0, and any balance at or above it sends
        // MSG_RECEIPT_FINISH at once.
        if (moneyTobeReceived <= 0) {
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(moneyTobeReceived);
        }
        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) {
            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
        }
        return true;
    }

    public boolean consume(double consumeMoney) {
        printLog("进行消费：" + consumeMoney);
        // No balance check is made here; isCanConsume is a separate call.
        moneyManager.minusConsumerMoney(consumeMoney);
        parseBuffer();
        return true;
    }

    /**
     * 是否够消费
     *
     * @param consumeMoney 消费数字
     * @return true 够 false 不够
     */
    public boolean isCanConsume(double consumeMoney) {
        // Needs the amount to be within the balance and the balance to be positive. Example:
        // balance 0 and consume 0 gives false.
        if (consumeMoney <= moneyManager.getCurrentConsumerMoney() && moneyManager.getCurrentConsumerMoney() > 0) {
            return true;
        }
        return false;
    }


    /**
     * 执行退款
     */
    public boolean executeRefundMoney() {
        // Refuses while locked. Otherwise it takes the lock itself before handing over to the path
        // that ignores the lock.
        if (!isCanChangeAction()) {
            printLog("退款失败，状态锁定");
            return false;
        }
        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            return true;
        }
        lockActionStatus();
        printLog("执行退款");
        return ignoreLockExeRefundMoney();
    }

    /**
     * 该方法无视 锁，默认进行一些特殊操作，请外部人员 注意，慎用
     *
     * @return 是否调用成功
     */
    public boolean ignoreLockExeRefundMoney() {
        printLog("调用无视锁退款操作");
        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            return true;
        }
        setCurrentAction(ACTION_REFUND);
        // A zero balance finishes at once. Otherwise the retry allowance and the plan are reset,
        // and a reject escrow decision is sent. refundSteps must be null here so that decode
        // builds a fresh plan from that reply.
        if (moneyManager.getCurrentConsumerMoney() == 0) {
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
        } else {
            fullStackWarned = false;
            refundSteps = null;
            setDecisionOfEscrowAction(false);
        }
        return true;
    }

    /**
     * 设置出币金额并且开始出币流程
     */
    private void startRefund(double refundMoney) {
            // The plan comes from the money manager for the given amount. A null or empty plan
            // goes idle and reports refund error REFUNT_STEP_IS_NULL. It is copied into a mutable
            // list because events 4 and 5 remove steps from its head.
            List<Byte> refundExecuteStepList = moneyManager.getRefundExecuteStepList(refundMoney);
            printLog("进行退款，当前客户金额为：" + moneyManager.getCurrentConsumerMoney() + "   执行的退款步骤为：" + (refundExecuteStepList != null ? refundExecuteStepList : "空步骤"));
            if (refundExecuteStepList == null || refundExecuteStepList.size() == 0) {
                goIntoIDLEMode();
                myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, BVKey.REFUNT_STEP_IS_NULL));
            } else {
                printLog("执行退款~~~");
                refundSteps = new ArrayList<>(refundExecuteStepList);
                executeNextRefundStep();
            }
    }

    /**
     * A null plan does nothing. An empty plan means the refund is done: the target is cleared and
     * MSG_REFUND_FINISH goes idle and calls refundFinish. Otherwise the bill types are enabled
     * again and the head step is sent for one bill; the head stays in the list until event 4 or 5
     * removes it.
     */
    private void executeNextRefundStep() {
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
            return;
        }
        if (refundSteps.size() == 0) {
            printLog("执行退款完成，无退款任务");
            resetClientData();
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            return;
        }
        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
        byte refundStep = refundSteps.get(0);
        if (refundStep == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
            setDispenseTheNumberOfBills((byte) 1);
        } else if (refundStep == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) {
            setTransferTheNumberOfBills((byte) 1);
        }
    }


    /**
     * 重置客户客数据
     */
    public void resetClientData() {
        printLog("清空用户数据");
        // Only the target amount is cleared; the customer balance is left as it is.
        moneyManager.setNeedReceiverMoney(0);
    }


    /**
     * 改变当前动作状态
     *
     * @param currentAction 即将改变的动作状态
     * @return 是否执行成功
     */
    protected boolean setCurrentAction(int currentAction) {
        // Returns true unconditionally, so callers that test the result always go ahead.
        this.currentAction = currentAction;
        return true;
    }

    /**
     * 初始化机器，　并同步多次验证信息
     */
    public void initBillValidator() {
        // Locks before reset, and only MSG_INIT_FINISH, MSG_INIT_ERROR or the repair path's idle
        // message unlock again.
        if (setCurrentAction(ACTION_INIT)) {
            pollRetryCount = 0;
            lockActionStatus();
            sendResetPacket();
        }
    }

    /**
     * 执行整体转移金额命令 循环进行
     *
     * @return 是否执行成功
     */
    public boolean executeTransferAllOfBills() {
        // Refuses while locked. It starts by reading the recycling count, and
        // handleTransferResponse takes over from that reply.
        if (!isCanChangeAction()) {
            return false;
        }
        setCurrentAction(ACTION_TRANSFER);
        lockActionStatus();
        getTheNumberOfRecyclingBill();
        return true;
    }

    /**
     * 打开存款接收操作
     *
     * @return 是否执行成功
     */
    public boolean openDepositMoney() {
        // Sends the recycling bill type before the escrow parameter. The deposit chain in decode
        // continues from the escrow parameter reply.
        if (!isCanChangeAction()) {
            return false;
        }
        setCurrentAction(ACTION_DEPOSIT);
        lockActionStatus();
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        setEscrowParameter(true);
        return true;
    }

    /**
     * 进入空闲模式，停止接收纸币
     */
    public void goIntoIDLEMode() {
        // Clears all three loop flags so that replies in flight do not reschedule, disables every
        // bill type with two zero bytes, switches to idle and unlocks.
        printLog("停止收取纸币");
        stopPolling();
        stopDispenseMonitor();
        disableTransferFlag();
        setBillTypeEnableParameter(new byte[]{0x00, 0x00});
        setCurrentAction(ACTION_IDLE);
        unlockActionStatus();
    }

    /**
     * 停止接收纸币
     */
    public void stopReceiveBill() {
        // Only disables the bill types. The action, the loops and the lock are left unchanged.
        setBillTypeEnableParameter(new byte[]{0x00, 0x00});
    }

    /**
     * Sets the flag before the request so that its reply reschedules the loop.
     */
    private void startPolling() {
        pollEnabled = true;
        getPollStatus();
    }

    private void startTransferMonitor() {
        transferMonitorEnabled = true;
        getTransferMonitorStatus();
    }


    /**
     * The retry count is reset with the flag so the next init starts counting from 0.
     */
    private void stopPolling() {
        pollRetryCount = 0;
        pollEnabled = false;
    }

    private void startDispenseMonitor() {
        dispenseMonitorEnabled = true;
        getDispenseMonitorStatus();
    }

    private void stopDispenseMonitor() {
        dispenseMonitorEnabled = false;
    }

    private void enableTransferFlag() {
        transferMonitorEnabled = true;
    }

    private void disableTransferFlag() {
        transferMonitorEnabled = false;
    }

    @Override
    public String getPollStatus() {
        // Drops any scheduled poll so that an explicit request and a timer-driven one do not both
        // go out, which keeps one outstanding poll per loop.
        myHandler.removeMessages(BVKey.POLL_STATUS);
        return super.getPollStatus();
    }

    @Override
    public String getTransferMonitorStatus() {
        myHandler.removeMessages(BVKey.TRANSFER_MONITOR_STATUS);
        return super.getTransferMonitorStatus();
    }

    @Override
    public String getDispenseMonitorStatus() {
        myHandler.removeMessages(BVKey.DISPENSE_MONITOR_STATUS);
        return super.getDispenseMonitorStatus();
    }

    /**
     * 测试是否可以使用验钞机
     */
    public boolean testConnectionOfMachine() {
        // Does not take the lock. The result arrives through isCanCommunication, from decode on a
        // reply or from receiverTimeout on a timeout.
        if (!isCanChangeAction()) {
            return false;
        }
        setCurrentAction(ACTION_TEST_CONNECTION);
        getManufacturerCode();
        return true;
    }

    /**
     * Runs on the main looper. Timer messages check their enabled flag again, so a loop stopped
     * after being scheduled simply ends. The result messages change the action or lock where
     * needed before calling the listener, and a null listener only skips the callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();
            setCurrentAction(ACTION_IDLE);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
        } else if (msg.what == BVKey.POLL_STATUS) {
            if (pollEnabled) {
                getPollStatus();
            }

        } else if (msg.what == BVKey.DISPENSE_MONITOR_STATUS) {
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == BVKey.TRANSFER_MONITOR_STATUS) {
            if (transferMonitorEnabled) {
                getTransferMonitorStatus();
            }
        } else if (msg.what == MSG_REFUND_FINISH) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundError((int) msg.obj);
            }
        } else if (msg.what == MSG_RECEIPT_FINISH) {
            if (bvActionListener != null) {
                Log.d("TAG", "发送接收完成消息  receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_ERROR) {
            unlockActionStatus();
            if (bvInfoListener != null) {
                printLog("回调初始化失败方法");
                bvInfoListener.initError();
            }
        } else if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();
            setCurrentAction(ACTION_IDLE);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGED) {
            if (bvChangeOfConsumerMoneyListener != null) {
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // During a refund the lock is left held when a bill is rejected.
            if (currentAction != ACTION_REFUND) {
                unlockActionStatus();
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((int) msg.obj);
            }
        } else if (msg.what == MSG_PLACEHOLDER) {

        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_IDLE_DELAYED) {
            goIntoIDLEMode();
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR_DEVICE) {
            unlockActionStatus();
            if (bvActionListener != null) {
                bvActionListener.refundError(0);
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
        } else if (msg.what == MSG_EXCEPTION_STATUS) {
            if (bvActionListener != null) {
                bvActionListener.exceptionStatusListener((int) msg.obj);
            }
        } else if (msg.what == MSG_TRANSFER_FINISH) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.transferFinish();
            }
        } else if (msg.what == MSG_TRANSFER_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.transferError((int) msg.obj);
            }
        } else if (msg.what == MSG_RECYCLING_CHANGED) {
            if (bvChangeOfRecyclingModuleListener != null) {
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
            }
        } else if (msg.what == MSG_STACK_REFRESH) {
            // Continues the refund plan after a dispense or transfer step has completed.
            executeNextRefundStep();
        }
        return true;
    }

    /**
     * 获取回收模块中数据数量
     *
     * @return 数量
     */
    public int getNumberOfReceivingModule() {
        return moneyManager.getNumberOfStack();
    }

    /**
     * 获取回收模块中数据金额
     *
     * @return 金额
     */
    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }

    /**
     * 获取回收模块最大容量
     *
     * @return 数量
     */
    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }

    public double getCurrentConsumerMoney() {
        return moneyManager.getCurrentConsumerMoney();
    }

    public double getAmountOfMoneyBox() {
        return moneyManager.getAmountOfMoneyBox();
    }

    /**
     * Delegates to the money manager; no device command is sent.
     */
    public boolean clearToCashBox() {
        return moneyManager.clearToCashBox();
    }


    //同步的处理：

    /**
     * 进行加锁
     */
    protected void lockActionStatus() {
        // lockStatus is volatile, so a call from another thread sees the latest value.
        printLog("加锁");
        lockStatus = true;
    }

    /**
     * 解锁事件
     */
    public void unlockActionStatus() {
        printLog("解锁");
        lockStatus = false;
    }

    /**
     * 判断是否能接受下一条命令
     *
     * @return 是否能接受下条命令
     */
    protected boolean isCanChangeAction() {
        return !lockStatus;
    }

    public void setBvActionListener(BVActionListener bvActionListener) {
        this.bvActionListener = bvActionListener;
    }

    public void setBvChangeOfConsumerMoneyListener(BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener) {
        this.bvChangeOfConsumerMoneyListener = bvChangeOfConsumerMoneyListener;
    }

    public void setBvChangeOfRecyclingModuleListener(BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener) {
        this.bvChangeOfRecyclingModuleListener = bvChangeOfRecyclingModuleListener;
    }

    public void setBvInfoListener(BVInfoListener bvInfoListener) {
        this.bvInfoListener = bvInfoListener;
    }

    @Override
    public void release() {
        // The base class is released first, then the money manager. The listeners are dropped so
        // that messages still queued find them null and skip their callbacks.
        super.release();
        if (moneyManager != null) {
            moneyManager.release();
        }
        if (bvActionListener != null) {
            bvActionListener = null;
        }
        if (bvInfoListener != null) {
            bvInfoListener = null;
        }

        if (bvChangeOfRecyclingModuleListener != null) {
            bvChangeOfRecyclingModuleListener = null;
        }

        if (bvChangeOfConsumerMoneyListener != null) {
            bvChangeOfConsumerMoneyListener = null;
        }

    }

    public boolean isLockActionStatus() {
        return lockStatus;
    }

    public String getCountryCodeLabel() {
        return billInfo.getCountryCode();
    }

    /**
     * 设置当前接收钞票类型
     */
    public void setReceiverMoneyType(byte high, byte low) {
        // Stored in the money manager and later sent through setBillTypeEnableParameter by the
        // receive, deposit, transfer and refund flows.
        moneyManager.setReceiverMoneyType(high, low);
    }

    /**
     * 是否仅仅保存第一次接收钞类型
     *
     * @param saveOnly 是否仅仅保存第一次接收钞类型
     * @return 是否设置成功
     */
    public boolean setSaveOnlyReceiverMoneyType(boolean saveOnly) {
        return moneyManager.setSaveOnlyReceiverMoneyType(saveOnly);
    }

    /**
     * 是否仅仅保存第一次接收钞类型
     *
     * @return 是否仅仅保存第一次接收钞类型
     */
    public boolean isSaveOnlyReceiverMoneyType() {
        return moneyManager.isSaveOnlyReceiverMoneyType();
    }

    /**
     * 设置是否开启自动转移到回收模块
     */
    public boolean setOpenEasyInto(boolean openEasyInto) {
        return moneyManager.setOpenEasyInto(openEasyInto);
    }

    /**
     * 是否开启自动转移到回收模块
     *
     * @return 是否开启自动转移到回收模块
     */
    public boolean isOpenEasyInto() {
        return moneyManager.isOpenEasyInto();
    }

    /**
     * 设置当前接收面额的类型
     *
     * @param currentReceiverMoneyType 当前接收面额的类型
     * @return 设置是否成功
     */
    public boolean setCurrentReceiverMoneyType(int currentReceiverMoneyType) {
        // Used as the recycling target code, 1 to 16, in receive and deposit mode and when the
        // escrow decision is made.
        return moneyManager.setCurrentReceiverMoneyType(currentReceiverMoneyType);
    }

    public String[] getBillTypeLabel() {
        return billInfo.getBillTypeLabel();
    }

    /**
     * Action outcomes, always called from handleMessage on the main looper.
     */
    public interface BVActionListener {
        void receiptFinish();

        void receiptFail(int errorCode);

        void refundFinish();

        /**
         * 退款异常
         *
         * @param errorCode 0 硬件退款异常 , 1 金额转移异常 , 5001 无退款步骤
         */
        void refundError(int errorCode);

        void transferFinish();

        void transferError(int errorCode);

        void exceptionStatusListener(int status);
    }

    /**
     * Told the current balance after each change queued through MSG_CONSUMER_MONEY_CHANGED.
     */
    public interface BVChangeOfConsumerMoneyListener {
        void changeMoneyOfConsumer(double consumerMoney);
    }

    /**
     * Given the local stack amount and count after each recycling change.
     */
    public interface BVChangeOfRecyclingModuleListener {
        /**
         * @param money  金额
         * @param number 总数
         */
        void dataChange(double money, int number);
    }

    /**
     * 初始化相关回调的方法
     */
    public interface BVInfoListener {
        /**
         * Connection-test and initialisation results, delivered from handleMessage.
         */
        void isCanCommunication(boolean isCan);

        void initFinish();

        void initError();
    }

}
