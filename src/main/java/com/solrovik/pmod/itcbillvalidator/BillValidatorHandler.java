/*
 * Drives a bill validator with a recycling module. Public calls set currentAction and send a
 * command. decode() then routes each response by currentAction and by the command of the packet it
 * answers, so each flow (init, receive, deposit, refund, transfer-all, repair) is a chain in which
 * one response sends the next command. Poll, transfer-monitor and dispense-monitor loops
 * re-request status every POLL_DELAY_MS while their flags are set, and the status handlers apply
 * to BVMoneyManager only the events that are new since the last processing code. Listener
 * callbacks run only from handleMessage on the main looper, and lockStatus keeps the guarded entry
 * points from starting while a flow runs.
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
 * 接收器控制处理器
 * <p>
 * 接收器轮询、退款、清空、转移、纸币盒数据读取
 */
public class BillValidatorHandler extends BaseBillValidator implements Handler.Callback {

    /**
     * Failure codes carried by MSG_RECEIPT_FAIL to BVActionListener.receiptFail: 101 when
     * BVPacketUtils.isCanReceiptMoney rejects the escrowed denomination, 102 when the surplus
     * could not be paid back as change, 103 when a bill arrives during a refund, and 104 when a
     * bill arrives in deposit mode while moneyManager.isFull() holds.
     */
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101;
    public static final int RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102;
    public static final int RECEIPT_FAIL_CODE_NO_RECEIVER = 103;
    public static final int RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104;

    /**
     * Holds the customer credit, the amount to collect, the local stack of bills in the recycling
     * module and the money-box total; the event handlers below update it, and the listeners read
     * from it.
     */
    private BVMoneyManager moneyManager;
    /**
     * Filled during init with the device info strings and the 16 denomination values; event
     * handlers look a bill up at index billSeatNumber - 1, so seats 1 to 16 map to slots 0 to 15.
     */
    private BVInfo billInfo;
    /**
     * Its what codes mix the MSG_ constants with the BVKey command codes used for delayed
     * re-requests, so a new MSG_ value has to differ from POLL_STATUS, TRANSFER_MONITOR_STATUS and
     * DISPENSE_MONITOR_STATUS.
     */
    protected Handler myHandler;
    private final static int MSG_INIT_FINISH = 20001;
    private final static int MSG_INIT_ERROR = 20002;
    /* 一些特殊的状态位 */
    private final static int MSG_IDLE_INIT_FINISH = 20003;
    private final static int MSG_GO_IDLE = 30002;
    private final static int MSG_REFUND_FAILED = 30003;
    private final static int MSG_COMMUNICATION_STATUS = 30004;
    private final static int MSG_EXCEPTION_STATUS = 30005;
    private final static int MSG_TRANSFER_FINISH = 30006;
    private final static int MSG_TRANSFER_ERROR = 30007;
    private final static int MSG_REFUND_STEP = 30008;

    private final static int MSG_RECEIPT_FINISH = 2000;
    private final static int MSG_RECEIPT_FAIL = 2001;
    private final static int MSG_REFUND_ERROR = 2002;
    private final static int MSG_REFUND_FINISH = 2003;
    private final static int MSG_CONSUMER_MONEY_CHANGED = 2004;
    private final static int MSG_RECYCLING_DATA_CHANGED = 2005;

    /**
     * Gap between a status response and the next request of the same kind, and between a timed-out
     * status request and its retry.
     */
    final private static int POLL_DELAY_MS = 120;
    /**
     * During init, the number of consecutive poll timeouts that ends with MSG_INIT_ERROR; with 20,
     * the twentieth timeout in a row reports the error.
     */
    private int pollRetryLimit = 20;
    /**
     * Gates the poll loop: responses and timeouts schedule the next POLL_STATUS only while it is
     * true, and handleMessage checks it again when the delayed message fires, so clearing it stops
     * the loop.
     */
    private boolean pollRunning;
    /**
     * Consecutive init poll timeouts; reset when a poll answer arrives during init, when polling
     * stops and when init starts.
     */
    private int pollFailCount;
    /**
     * Action codes held in currentAction; decode and receiverTimeout pick their handling by
     * comparing against these fields.
     */
    int actionTestConnection = 1000;
    int actionIdle = 1001;
    int actionInit = 1002;
    int actionRepairAmount = 1003;
    int actionReceiveMoney = 1004;
    int actionRefund = 1006;
    int actionTransferAll = 1007;
    int actionSpare = 1008;
    int actionDeposit = 1009;

    /**
     * Set only through setCurrentAction; its value at the moment a response arrives decides which
     * handler parses it, so changing it mid-flow reroutes the answers still pending.
     */
    private int currentAction;
    /**
     * Gate the transfer-monitor and dispense-monitor loops the same way pollRunning gates polling.
     */
    private boolean transferMonitorRunning;
    private boolean dispenseMonitorRunning;
    /**
     * Bill popped from the local stack on event 3, kept until event 4 (paid to the customer) or
     * event 5 (moved to the money box) settles it and sets it back to null.
     */
    private BVRecyclingBillItem poppedStackItem;
    /**
     * Last processing code seen for each status stream; the step and event handlers compare the
     * new code with these so they apply only entries not yet handled, and a code of 0 resets them.
     */
    private int lastBillEventCode;
    private int lastRefundStepCode;
    private int lastTransferStepCode;
    /**
     * Set when an escrowed bill is accepted after sendRecyclingBillType, and cleared at each new
     * escrow event; on event 1 during receiving it decides whether the stacked bill is counted
     * into the local stack or into the money box.
     */
    private boolean redirectToRecycling;
    /**
     * Plain flag read by isCanChangeAction; volatile, so a write on one thread is visible to
     * others. Checking it and setting it are separate steps, not one atomic operation.
     */
    protected volatile boolean lockStatus = false;
    /**
     * Pending refund commands, each a BVKey dispense or transfer code. The head is sent one bill
     * at a time and removed only when event 4 or 5 confirms that bill; null means the current
     * refund has not computed its steps yet.
     */
    private ArrayList<Byte> refundSteps;
    private boolean pendingRefundCheck = false;
    /**
     * When set, the next FF 00 poll event re-sends the head refund step. It is set by a NAK to a
     * dispense or transfer command, by status 51, by FF 02 during a refund, or by a bill inserted
     * while credit remains.
     */
    private boolean refundRetryNeeded;
    private int unusedValue;
    private int defaultStepLimit = 5;
    /**
     * Lets status 51 trigger one retry per refund; a second 51 reports MSG_REFUND_ERROR with code
     * 1. Reset when a refund starts.
     */
    private boolean refundNotified;
    protected BVInfoListener bvInfoListener;
    protected BVActionListener bvActionListener;
    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;
    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;

    /**
     * 构造
     *
     * @param context 上下文
     */
    public BillValidatorHandler(Context context) {
        super(context);
        // Bound to the main looper, so handleMessage, the delayed re-requests and all listener
        // callbacks run on the main thread.
        myHandler = new Handler(Looper.getMainLooper(), this);
        moneyManager = new BVMoneyManager(context);
        billInfo = new BVInfo();
    }

    /**
     * 解码
     *
     * @param data 数据响应内容
     */
    @Override
    public void decode(byte[] data) {
        // bytes is the payload and feeds the handlers, while the command bytes come from the full
        // packets. A response means something only against the request it answers, so with no
        // request on record it is dropped, and finishMsg is not called.
        byte[] bytes = BVPacketUtils.getPacketData(data);
        if (currentSendQueuePacket == null) {
            printLog("未找到发送原始发送数据");
            return;
        }
        byte sendCommand = BVPacketUtils.getCommand(currentSendQueuePacket.data);
        byte receiveCommand = BVPacketUtils.getCommand(data);

        // Runs before the action dispatch and in every action: an acknowledged recycling-type
        // setting is followed by a query of that type.
        if (sendCommand == BVKey.SET_RECYCLING_BILL_TYPE && receiveCommand == BVKey.ACK_MESSAGE) {
            printLog("设置回收器接收类型成功");
            /* 查询回收器接收类型 */
            getRecyclingBillType();
        }

        printLog("当前ACTION  : " + currentAction);
        // Each branch handles only the command codes of its own flow; a response to any other
        // command falls through to finishMsg untouched.
        if (currentAction == actionInit) {
            handleInit(bytes, sendCommand, receiveCommand);
        } else if (currentAction == actionReceiveMoney) {
            handleReceiveMoney(bytes, sendCommand, receiveCommand);
        } else if (currentAction == actionRefund) {
            // In a refund, the response to the command 26 sent at its start starts the refund from
            // the current credit. A 26 for a bill inserted later does not start it again.
            if (sendCommand == BVKey.DECISION_OF_ESCROW_ACTION && refundSteps == null) {
                startRefund(moneyManager.getCurrentConsumerMoney());
            } else {
                handleRefund(bytes, sendCommand, receiveCommand);
            }
        } else if (currentAction == actionTransferAll) {
            handleTransferAll(bytes, sendCommand, receiveCommand);
        } else if (currentAction == actionTestConnection) {
            /* 测试设备连接 */
            if (sendCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                // Any answer to the manufacturer-code request reports communication as working;
                // receiverTimeout reports false for the same request.
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, true));
            }
        } else if (currentAction == actionDeposit) {
            // Deposit chain: escrow ack, then enable bill types, then read them back, then poll;
            // its events are routed in handleBillEvents by actionDeposit.
            if (sendCommand == BVKey.SET_ESCROW_PARAMETER) {
                if (receiveCommand == BVKey.ACK_MESSAGE) {
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                }
            } else if (sendCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
                if (receiveCommand == BVKey.ACK_MESSAGE) {
                    getBillTypeEnableParameter();
                }
            } else if (sendCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                startPolling();
            } else if (sendCommand == BVKey.POLL_STATUS) {
                handleBillEvents(bytes);
                if (pollRunning) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
                }
            }
        } else if (currentAction == actionRepairAmount) {
            // Repair is entered from handleInit when the device and local bill counts differ; it
            // runs the transfer monitor and polling together until status 34 ends it.
            if (sendCommand == BVKey.TRANSFER_MONITOR_STATUS) {
                handleTransferSteps(bytes);
                if (transferMonitorRunning) {
                    myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
                }
            } else if (sendCommand == BVKey.POLL_STATUS) {
                handleBillEvents(bytes);
                if (pollRunning) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
                }
            }
        }

        // Called with the sent command code for each response that passed the earlier check,
        // whether or not a branch above used it.
        finishMsg(sendCommand + "");
    }

    /**
     * Transfer-all chain: first the count of bills in the recycling module, then the transfer
     * command, then polling plus the transfer monitor until status 34 sends MSG_TRANSFER_FINISH.
     */
    private void handleTransferAll(byte[] bytes, byte sendCommand, byte receiveCommand) {
        if (sendCommand == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {
            // A first payload byte of 0 means there is nothing to move, so the flow finishes at
            // once without sending the transfer command.
            if (bytes[0] == 0) {
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }
        } else if (sendCommand == BVKey.TRANSFER_ALL_OF_BILLS) {
            // After a NAK no polling or monitor starts, so nothing further is sent for this flow
            // and the lock taken in executeTransferAllOfBills stays set.
            if (receiveCommand == BVKey.ACK_MESSAGE) {
                startPolling();
                startTransferMonitor();
            }
        } else if (sendCommand == BVKey.POLL_STATUS) {
            handleBillEvents(bytes);
            if (pollRunning) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
            }
        } else if (sendCommand == BVKey.TRANSFER_MONITOR_STATUS) {
            handleTransferSteps(bytes);
            if (transferMonitorRunning) {
                myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
            }
        }
    }

    private void handleRefund(byte[] bytes, byte sendCommand, byte receiveCommand) {
        // The loops start before the ACK/NAK check, so even after a NAK the monitors run and the
        // FF 00 poll event can pick up refundRetryNeeded and re-send the same step.
        if (sendCommand == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
            startPolling();
            startTransferMonitor();
            startDispenseMonitor();
            if (receiveCommand == BVKey.ACK_MESSAGE) {
                printLog("发送退款指令成功~");
            } else if (receiveCommand == BVKey.NAK_MESSAGE) {
                printLog("发送退款指令失败~");
                refundRetryNeeded = true;
            }
        } else if (sendCommand == BVKey.DISPENSE_MONITOR_STATUS) {
            handleRefundSteps(bytes);
            if (dispenseMonitorRunning) {
                myHandler.sendEmptyMessageDelayed(BVKey.DISPENSE_MONITOR_STATUS, POLL_DELAY_MS);
            }
        } else if (sendCommand == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) {
            // A transfer step moves one bill to the money box instead of paying it out, so only
            // the transfer monitor is started to catch status 34.
            startPolling();
            startTransferMonitor();
            if (receiveCommand == BVKey.ACK_MESSAGE) {
                printLog("发送转移金额指令成功~");
            } else if (receiveCommand == BVKey.NAK_MESSAGE) {
                printLog("发送转移金额指令失败~");
                refundRetryNeeded = true;
            }
        } else if (sendCommand == BVKey.POLL_STATUS) {
            handleBillEvents(bytes);
            if (pollRunning) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
            }
        } else if (sendCommand == BVKey.TRANSFER_MONITOR_STATUS) {
            handleTransferSteps(bytes);
            if (transferMonitorRunning) {
                myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 处理退款步骤
     *
     * @param bytes 状态数据
     */
    private void handleRefundSteps(byte[] bytes) {
        // Status layout: bytes[0] is a rolling processing code, and bytes[1] onward hold one
        // status per step. The number of new steps is the code difference; when the old code is
        // 250 or more and the new one 10 or less the counter has wrapped, so last 253 and new 2
        // give 255 - 253 + 2 = 4.
        int processingCode = ByteUtils.byteToPositive(bytes[0]);
        // Code 0 means no steps are pending; resetting the last code lets the next nonzero code
        // count from zero.
        if (processingCode == 0) {
            lastRefundStepCode = 0;
            return;
        }
        // The same code as last time means these steps were already handled on an earlier
        // response.
        if (processingCode != 0 && lastRefundStepCode == processingCode) {
            return;
        }
        int processingStepCount;
        // Outside the wrap window a smaller new code gives a negative count, so the loop applies
        // nothing, while the new code is still stored.
        if (lastRefundStepCode < 250 || processingCode > 10) {
            processingStepCount = processingCode - lastRefundStepCode;
        } else {
            processingStepCount = 255 - lastRefundStepCode + processingCode;
        }
        printLog("解析退款步骤，当前处理码：" + processingCode + "  需要处理步骤 " + processingStepCount);
        // At most six step bytes are read, bytes[1] to bytes[6], however many steps the code
        // difference claims.
        if (processingStepCount > 6) {
            processingStepCount = 6;
        }
        lastRefundStepCode = processingCode;
        for (int i = 0; i < processingStepCount; i++) {
            byte stepStatus = bytes[i + 1];
            // Status 0 and 17 carry nothing to act on.
            if (stepStatus == 0 || stepStatus == 17) {
                continue;
            }
            // 34 ends the step: the dispense monitor stops and the next refund step is sent after
            // 400 ms. executeNextRefundStep reads refundSteps.get(0) at that point, and only event
            // 4 or 5 in handleBillEvents removes the head.
            if (stepStatus == 34) {
                stopDispenseMonitor();
                // 执行下一步退款步骤
                myHandler.sendEmptyMessageDelayed(MSG_REFUND_STEP, 400);
                continue;
            }
            // On its first occurrence in this refund, 51 only marks a retry; a repeat reports
            // refund error 1.
            if (stepStatus == 51) {
                if (!refundNotified) {
                    refundNotified = true;
                    refundRetryNeeded = true;
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                }
            }
        }
    }

    /**
     * 处理发送退款或转移指令的响应状态
     *
     * @param bytes 状态数据
     */
    private void handleTransferSteps(byte[] bytes) {
        // Uses the same counting as handleRefundSteps: the wrap window is a last code of 250 or
        // more with a new code of 10 or less, and at most six status bytes are read.
        int processingCode = ByteUtils.byteToPositive(bytes[0]);
        if (processingCode == 0) {
            lastTransferStepCode = 0;
            return;
        }
        if (processingCode != 0 && lastTransferStepCode == processingCode) {
            return;
        }

        int processingStepCount;
        if (lastTransferStepCode < 250 || processingCode > 10) {
            processingStepCount = processingCode - lastTransferStepCode;
        } else {
            processingStepCount = 255 - lastTransferStepCode + processingCode;
        }
        printLog("当前处理码：" + processingCode + "  需要处理步骤 " + processingStepCount);
        if (processingStepCount > 6) {
            processingStepCount = 6;
        }
        lastTransferStepCode = processingCode;
        for (int i = 0; i < processingStepCount; i++) {
            byte stepStatus = bytes[i + 1];
            printLog("当前状态码：" + stepStatus);
            if (stepStatus == 0 || stepStatus == 17) {
                continue;
            }
            // 34 means the transfer finished; what follows depends on which flow started it.
            if (stepStatus == 34) {
                printLog("金额转移完成");
                stopTransferMonitor();
                if (currentAction == actionTransferAll) {
                    if (moneyManager.hasNumberOfStack()) {
                        printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                    }
                    myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
                } else if (currentAction == actionRepairAmount) {
                    printLog("金额修复完毕");
                    moneyManager.clearStack();
                    // 通知回收模块数据变化
                    notifyRecyclingDataChanged();
                    myHandler.sendEmptyMessageDelayed(MSG_IDLE_INIT_FINISH, 800);
                } else {
                    // 执行下一步退款步骤
                    myHandler.sendEmptyMessageDelayed(MSG_REFUND_STEP, 600);
                }
            } else if (stepStatus == 51) {
                // 51 counts only during a refund; in transfer-all and repair it is ignored.
                if (currentAction == actionRefund) {
                    /* 第一次标记需要重新退款，再次出现则通知退款错误 */
                    if (!refundNotified) {
                        refundNotified = true;
                        refundRetryNeeded = true;
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                    }
                }
            }
        }
    }

    /**
     * 处理货币事件
     *
     * @param bytes 货币字节数据
     */
    private void handleBillEvents(byte[] bytes) {
        // Poll layout: bytes[0] is the processing code, then one pair per event, with the
        // eventCode at an odd index and the bill seat right after it. The wrap window here is a
        // last code of 250 or more with a new code of 5 or less: last 254 and new 1 give 255 - 254
        // + 1 = 2 events, read from bytes[1] to bytes[4].
        int processingCode = ByteUtils.byteToPositive(bytes[0]);
        if (processingCode == 0) {
            lastBillEventCode = 0;
            return;
        }
        if (processingCode != 0 && lastBillEventCode == processingCode) {
            return;
        }
        int processingStepCount;
        if (lastBillEventCode < 250 || processingCode > 5) {
            processingStepCount = processingCode - lastBillEventCode;
        } else {
            processingStepCount = 255 - lastBillEventCode + processingCode;
        }
        // Capped at six pairs, so at most bytes[1] to bytes[12] are read.
        if (processingStepCount > 6) {
            processingStepCount = 6;
        }
        printLog("当前处理码：" + processingCode + "  需要处理步骤 " + processingStepCount);
        lastBillEventCode = processingCode;
        // i runs 1, 3, 5 and so on up to 2 * count - 1; with a count of 3 the pairs are
        // bytes[1,2], bytes[3,4] and bytes[5,6].
        for (int i = 1; i < (processingStepCount * 2 + 1); i += 2) {
            byte eventCode = bytes[i];
            byte billSeatNumber = bytes[i + 1];
            // Event 0: a bill with seat 1 to 16 waits in escrow. The lock is taken until the bill
            // is stacked or returned, and each branch below answers with exactly one escrow
            // decision, accept or reject.
            if (eventCode == 0 && (billSeatNumber > 0 && billSeatNumber <= 16)) {
                // 锁定状态
                lockActionStatus();
                redirectToRecycling = false;
                // A seat outside 1 to 16 skips this branch, so the index stays within 0 to 15.
                double tempValue = billInfo.getBillTypeItem(billSeatNumber - 1);
                // 验证面值是否可以接受
                if (!BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(), tempValue)) {
                    // This rejection does not unlock here; MSG_RECEIPT_FAIL unlocks in
                    // handleMessage unless a refund is running.
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                } else if (currentAction == actionRefund) {
                    // 当前执行退款，拒绝接受金额。
                    printLog("当前为退款状态，不接收纸币");
                    // During a refund the bill is refused; if credit is still owed, the next FF 00
                    // event re-sends the refund step.
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));
                    // 客户仍有金额，标记需要继续退款
                    if (moneyManager.getCurrentConsumerMoney() > 0) {
                        refundRetryNeeded = true;
                    }
                } else if (currentAction == actionDeposit) {
                    // Deposit routes each accepted bill into the recycling module and refuses
                    // bills once isFull() holds.
                    if (moneyManager.isFull()) {
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                    } else {
                        sendRecyclingBillType(billSeatNumber);
                        redirectToRecycling = true;
                        setDecisionOfEscrowAction(true);
                    }
                } else {
                    // Receiving, and any other action, decides by the amount still owed.
                    decideEscrow(billSeatNumber, tempValue);
                }
            } else if (eventCode == 1 && (billSeatNumber > 0 && billSeatNumber <= 16)) {// 进入钱箱
                // Event 1: the bill was stacked. During receiving its value is always added to the
                // credit, and redirectToRecycling decides which local total records it.
                double stackedBillValue = billInfo.getBillTypeItem(billSeatNumber - 1);
                if (currentAction == actionReceiveMoney) {
                    addCurrentConsumerMoney(stackedBillValue);
                    if (redirectToRecycling) {
                        pressMoneyOfRecylingModule(billSeatNumber, stackedBillValue);
                    } else {
                        transferToMoneyBox(stackedBillValue);
                    }
                    // If enough has been collected and the surplus can be paid back,
                    // MSG_RECEIPT_FINISH is sent and continue skips the unlock, so the lock stays
                    // set. Otherwise, including the unable-to-change case, the lock is released at
                    // once.
                    if (moneyManager.isReceiveMoneyComplete()) {
                        if (moneyManager.isCanRefuntMoney(moneyManager.createMinusTestConsumerMoney(moneyManager.getNeedReceiverMoney()))) {
                            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                            continue;
                        } else {
                            // 无法找零
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
                        }
                    }
                    // 立即解锁
                    unlockActionStatus();
                } else if (currentAction == actionDeposit) {
                    if (redirectToRecycling) {
                        pressMoneyOfRecylingModule(billSeatNumber, stackedBillValue);
                    }
                } else if (currentAction == actionRefund) {
                    if (pendingRefundCheck) {
                        pendingRefundCheck = false;
                        startRefund(moneyManager.getCurrentConsumerMoney());
                    }
                }
                printLog("将钱转入钱箱 ：" + stackedBillValue + "，是否调整为转入回收模块:" + redirectToRecycling + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
            } else if (eventCode == 2 && (billSeatNumber > 0 && billSeatNumber <= 16)) {// 进入回收模块
                double stackBillValue = billInfo.getBillTypeItem(billSeatNumber - 1);
                // Event 2: the bill went into the recycling module, so receiving and deposit push
                // it onto the local stack, with the same completion check as event 1. Every case
                // reaches the unlock below except the finished one.
                if (currentAction == actionReceiveMoney) {
                    pressMoneyOfRecylingModule(billSeatNumber, stackBillValue);
                    addCurrentConsumerMoney(stackBillValue);
                    if (moneyManager.isReceiveMoneyComplete()) {
                        if (moneyManager.isCanRefuntMoney(moneyManager.createMinusTestConsumerMoney(moneyManager.getNeedReceiverMoney()))) {
                            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                            continue;
                        } else {
                            // 无法找零
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
                        }
                    }
                } else if (currentAction == actionDeposit) {
                    pressMoneyOfRecylingModule(billSeatNumber, stackBillValue);
                }

                // 立即解锁
                unlockActionStatus();
                printLog("将钱转入回收模块 ：" + stackBillValue + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
            } else if (eventCode == 3 && billSeatNumber == 0) {
                // 针对回收模块的动作
                poppedStackItem = moneyManager.popupMoney();
                // Event 3 with seat 0 has just popped the top local stack item into
                // poppedStackItem; listeners hear of the smaller stack now, and the lock is held
                // until event 4 or 5 settles that bill.
                notifyRecyclingDataChanged();
                lockActionStatus();
            } else if (eventCode == 4 && billSeatNumber == 0) {
                // Event 4 with seat 0: the popped bill went to the customer, so its value comes
                // off the credit and, during a refund, the step it answered leaves the queue. With
                // no popped bill, only the unlock happens.
                if (poppedStackItem != null) {
                    moneyManager.minusConsumerMoney(poppedStackItem.money);
                    printLog("将金额返回给客户  " + poppedStackItem.money);
                    if (currentAction == actionRefund) {
                        if (refundSteps != null && refundSteps.size() > 0) {
                            refundSteps.remove(0);
                        }
                    }
                    poppedStackItem = null;
                    notifyRecyclingDataChanged();
                    // 通知金额变化
                    notifyConsumerMoneyChanged();
                } else {
                    printLog("本地栈数据转移出错");
                }
                unlockActionStatus();
            } else if (eventCode == 5) {
                // Event 5, with any seat: the popped bill went to the money box instead; the
                // refund step is consumed as with event 4, but the credit is left as it is.
                if (poppedStackItem != null) {
                    transferToMoneyBox(poppedStackItem.money);
                    printLog("从回收模块转入钱箱  " + poppedStackItem.money);
                    if (currentAction == actionRefund) {
                        if (refundSteps != null && refundSteps.size() > 0) {
                            refundSteps.remove(0);
                        }
                    }
                    poppedStackItem = null;
                } else {
                    printLog("出现异常，出栈对象为null");
                }
                unlockActionStatus();
            } else if (eventCode == -1) {
                // Event -1 is the byte 0xFF; here the second byte is a status code rather than a
                // seat.
                printLog("FF指令 " + billSeatNumber);
                // FF 00 is where a marked retry runs: the flag is cleared and the current head of
                // refundSteps is sent again, because it was never removed.
                if (billSeatNumber == 0) {
                    /* 是否需要再进行退款 */
                    boolean flag = currentAction == actionRefund && refundRetryNeeded;
                    if (flag) {
                        printLog("需要再进行退款");
                        refundRetryNeeded = false;
                        executeNextRefundStep();
                    }
                } else if (billSeatNumber == 0x05) {
                    // FF 05 only releases the lock. Codes 1 to 11 other than 5 also reach
                    // listeners through MSG_EXCEPTION_STATUS, and FF 02 during a refund marks a
                    // retry as well.
                    unlockActionStatus();
                } else if (billSeatNumber >= 0 && billSeatNumber <= 0x0B) {
                    if(billSeatNumber == 2 && currentAction == actionRefund){
                        refundRetryNeeded = true;
                    }
                    unlockActionStatus();
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, (int) billSeatNumber));
                } else if (billSeatNumber == -1 && currentAction == actionTransferAll) {
                }
            }
        }
    }

    /**
     * 根据规则方案对当前金额做出决定是否接受纸币
     *
     * @param billSeatNumber 纸币位置
     * @param billValue      货币面值
     */
    private void decideEscrow(int billSeatNumber, double billValue) {
        // Three cases: enough already collected, recycling stack full, or money still owed. Only
        // accepted bills keep the lock; each rejection unlocks, either directly or through
        // MSG_RECEIPT_FAIL.
        if (moneyManager.isReceiveMoneyComplete()) {
            printLog("接收金额已足够-->拒收金额。" + "\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收\u9515  " + billValue);
            setDecisionOfEscrowAction(false);
            unlockActionStatus();
        } else if (moneyManager.isFull()) {
            // 未到足够金额，判断是否能够退款
            // 当前金额加上该金额是否能够退款
            if (moneyManager.isCanRefuntMoney(moneyManager.createAddTestConsumerMoney(billValue))) {
                // With the stack full the bill is accepted without sendRecyclingBillType, so
                // redirectToRecycling stays false and event 1 books it into the money box.
                printLog("回收箱已满，能够退款-->接收金额");
                // 回收站已满
                setDecisionOfEscrowAction(true);
            } else {
                printLog("回收箱已满，不能够退款-->拒收金额");
                // 不能退款
                setDecisionOfEscrowAction(false);
                unlockActionStatus();
                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
            }
        } else {
            /* 未到足够的金额, 判断是需要归纳到回收站 */
            if (moneyManager.getNeedReceiverMoney() <= moneyManager.createAddTestConsumerMoney(billValue)) {
                // 判断是否能够退还，（当前金额加上该金钱，超过需要接收金额。能不能退钱，能不能拒收金额。）
                if (moneyManager.isCanRefuntMoney(moneyManager.createAddTestConsumerMoney(billValue) - moneyManager.getNeedReceiverMoney())) {
                    // The bill reaches or passes the amount owed, so it is taken only if the
                    // overshoot can be paid. Taking the test value as credit plus bill: owed 10,
                    // credit 5 and bill 20 give 25 and an overshoot of 15, and
                    // isCanRefuntMoney(15) decides.
                    printLog("已达到接收金额，能够退款-->接受金额，标识金额进入回收箱" + "\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收\u9515  " + billValue);
                    sendRecyclingBillType((byte) billSeatNumber);
                    redirectToRecycling = true;
                    setDecisionOfEscrowAction(true);
                } else {
                    printLog("已达到接收金额，不能够退款-->拒收金额。" + "\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收\u9515  " + billValue);
                    setDecisionOfEscrowAction(false);
                    unlockActionStatus();
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
                }
            } else {
                // Still short after this bill, so it is accepted and routed to the recycling
                // module.
                printLog("未到足够金额-->接收金额,标识金额进入回收箱" + "\n当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + ",当前接收\u9515  " + billValue);
                sendRecyclingBillType((byte) billSeatNumber);
                redirectToRecycling = true;
                setDecisionOfEscrowAction(true);
            }
        }
    }

    /**
     * 增加当前用户金额
     *
     * @param money 增加的金额
     */
    public void addCurrentConsumerMoney(double money) {
        // Public, so callers can add credit without a bill; listeners get the new total through
        // MSG_CONSUMER_MONEY_CHANGED.
        moneyManager.addConsumerMoney(money);
        // 通知金额变化
        notifyConsumerMoneyChanged();
    }

    private void notifyConsumerMoneyChanged() {
        // Posted instead of calling the listener directly, so the callback runs on the main looper
        // whatever thread changed the credit.
        myHandler.sendEmptyMessage(MSG_CONSUMER_MONEY_CHANGED);
    }

    private void notifyRecyclingDataChanged() {
        myHandler.sendEmptyMessage(MSG_RECYCLING_DATA_CHANGED);
    }

    /**
     * 通过回收模块， 暂存纸币。
     *
     * @param billSeatNumber 传入纸币位号
     * @param number         纸币面值
     */
    protected void pressMoneyOfRecylingModule(int billSeatNumber, double number) {
        // Records the seat and value on the local stack, which init later compares with the device
        // count and which event 3 pops from.
        moneyManager.pressMoney(billSeatNumber, number);
        // 通知回收站变动
        notifyRecyclingDataChanged();
    }

    /**
     * 转入钱箱
     *
     * @param number 纸币面值
     */
    private void transferToMoneyBox(double number) {
        // Counts the value into the money-box total only; the stack is untouched.
        printLog("将" + number + "转入钱箱");
        moneyManager.addNumberToMoneyBox(number);
        notifyRecyclingDataChanged();
    }

    /**
     * 处理接收金额
     *
     * @param data 数据内容
     */
    private void handleReceiveMoney(byte[] data, byte sendCommand, byte receiveCommand) {
        // Receive chain: escrow ack, then enable bill types, then poll; a non-ACK to the enable
        // command sends it again with no retry limit.
        if (sendCommand == BVKey.SET_ESCROW_PARAMETER) {
            if (receiveCommand == BVKey.ACK_MESSAGE) {
                // 设置接收的币种
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (sendCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
            if (receiveCommand == BVKey.ACK_MESSAGE) {
                // 开始轮询，接收金额
                startPolling();
            } else {
                // 重新设置使能
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (sendCommand == BVKey.POLL_STATUS) {
            handleBillEvents(data);
            if (pollRunning) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 处理初始化过程的响应
     *
     * @param data 数据内容
     */
    private void handleInit(byte[] data, byte sendCommand, byte receiveCommand) {
        // Init chain: reset, one poll, six info requests, decimal places, 16 denomination values,
        // enable parameters, setting and reading the recycling capacity, then the device bill
        // count. Each response sends the next request.
        try {
            if (sendCommand == BVKey.RESET) {
                if (receiveCommand == BVKey.ACK_MESSAGE) {
                    startPolling();
                } else if (receiveCommand == BVKey.NAK_MESSAGE) {
                    printLog("调用重置方法失败");
                    /* 重新发送重置指令 */
                    setDecisionOfEscrowAction(true);
                    // A NAK to reset sends an escrow accept and then the reset again, with no
                    // limit.
                    sendResetPacket();
                }
            } else if (sendCommand == BVKey.POLL_STATUS) {
                // Any poll answer shows the device is up after reset, so polling stops and the
                // info requests begin.
                pollFailCount = 0;
                // 停止轮询
                stopPolling();
                // 初始化，获取信息
                getManufacturerCode();
            } else if (sendCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                // ISO-8859-1 maps each byte to one char, so any payload decodes without loss.
                billInfo.setManufacturerCode(new String(data, "ISO-8859-1"));
                getSerialNumber();
            } else if (sendCommand == BVKey.REQUEST_SERIAL_NUMBER) {
                billInfo.setSerialNumber(new String(data, "ISO-8859-1"));
                getProductCode();
            } else if (sendCommand == BVKey.REQUEST_PRODUCT_CODE) {
                billInfo.setProductCode(new String(data, "ISO-8859-1"));
                getCountryCode();
            } else if (sendCommand == BVKey.REQUEST_COUNTRY_CODE) {
                billInfo.setCountryCode(new String(data, "ISO-8859-1"));
                getFirmwareInformation();
            } else if (sendCommand == BVKey.REQUEST_FIRMWARE_INFORMATION) {
                billInfo.setFirmwareInformation(new String(data, "ISO-8859-1"));
                getModificationDate();
            } else if (sendCommand == BVKey.REQUEST_MODIFICATION_DATE) {
                billInfo.setModificationDate(new String(data, "ISO-8859-1"));
                getDecimalPlaces();
            } else if (sendCommand == BVKey.GET_DECIMAL_PLACES) {
                // The decimal count has to be known before the 16 credit values, which
                // getBillValues formats using it.
                billInfo.setBillDecimal(data[0]);

                getBillTypeCredit();
            } else if (sendCommand == BVKey.GET_BILL_TYPE_CREDIT) {
                Log.d("money", "money " + Arrays.toString(data));
                String creditLabel = BVPacketUtils.getBillValues(data, billInfo.getBillDecimal());
                // billTypeQueryCount picks the slot and advances on each answer; after the
                // sixteenth answer the flow moves on to the enable parameters. Double.valueOf
                // throws NumberFormatException for a label that is not a number, and the catch
                // below does not handle that.
                billInfo.setBillTypeLabelItem(billTypeQueryCount, creditLabel);
                // 查询每张BILL值
                billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(creditLabel));
                billTypeQueryCount++;
                if (billTypeQueryCount >= 16) {
                    // 面值查询完成，获取接受币种
                    getBillTypeEnableParameter();
                }
            } else if (sendCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                // 保存可接受币种
                moneyManager.setCanReceiptBillType(data);
                // 初始化回收模块
                setRecyclingModuleCapacity((byte) BVKey.MAX_RECYCLING_MODULE_CAPACITY);
            } else if (sendCommand == BVKey.SET_RECYCLING_MODULE_CAPACITY) {
                // 查询回收模块容量
                getRecyclingModuleCapacity();
            } else if (sendCommand == BVKey.GET_RECYCLING_MODULE_CAPACITY) {
                // The capacity the device reports back, not the value that was set, is stored as
                // the local maximum.
                moneyManager.setMaxCapacity(data[0]);
                // 获取回收模块使用量
                getTheNumberOfRecyclingBill();
            } else if (sendCommand == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {
                // 比较设备与本地回收模块的纸币数量
                if (data[0] != moneyManager.getNumberOfStack()) {
                    // 设置为当前修复金额操作状态
                    setCurrentAction(actionRepairAmount);
                    // The counts do not match, so everything in the module is transferred out
                    // under actionRepairAmount; handleTransferSteps clears the local stack on
                    // status 34 before reporting init finished.
                    startTransferMonitor();
                    // 开始轮询
                    startPolling();
                    // 转移全部纸币
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    sendTransferAllOfBills();
                } else {
                    // 数量一致，初始化完成
                    myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this catch is not
            // reached in practice.
            e.printStackTrace();
        }
    }

    public void executeReset() {
        // Sends reset without changing currentAction, so its answer is handled by whichever flow
        // is current.
        sendResetPacket();
    }

    @Override
    public void receiverTimeout(BasePacket sendPacket) {
        printLog("超时请求  " + sendPacket);
        // The request is dropped from the send slot so the next packet can go; the branches below
        // resend or report instead.
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;
        byte sendCommand = BVPacketUtils.getCommand(sendPacket.data);

        // Init: a reset timeout still tries polling, a poll timeout counts toward pollRetryLimit,
        // and any other timed-out request ends init as failed after going idle.
        if (currentAction == actionInit) {
            // 初始化超时
            if (sendCommand == BVKey.RESET) {
                // 重置超时
                getPollStatus();
            } else if (sendCommand == BVKey.POLL_STATUS) {
                // 轮询超时
                if (pollRunning) {
                    pollFailCount++;
                    // With a limit of 20 and the count reset on success, the twentieth consecutive
                    // timeout reports MSG_INIT_ERROR and no further poll is scheduled.
                    if (pollRetryLimit <= pollFailCount) {
                        // 通知初始化失败
                        myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                    } else {
                        myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
                    }
                } else {
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            } else {
                goIntoIDLEMode();
                myHandler.sendEmptyMessage(MSG_INIT_ERROR);
            }
        } else if (currentAction == actionTestConnection) {
            if (sendCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, false));
            }
        } else {
            // Other actions: a dispense-monitor timeout re-requests at once, a transfer-monitor
            // timeout re-requests after POLL_DELAY_MS, and any other timed-out command only keeps
            // polling alive; that command itself is not resent.
            if (sendCommand == BVKey.DISPENSE_MONITOR_STATUS) {
                if (dispenseMonitorRunning) {
                    getDispenseMonitorStatus();
                }
            } else if (sendCommand == BVKey.TRANSFER_MONITOR_STATUS) {
                if (transferMonitorRunning) {
                    myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_DELAY_MS);
                }
            } else if (pollRunning) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_DELAY_MS);
            }
        }
    }

    /**
     * 设置接受金额
     *
     * @param money 接受金额设置
     * @return 始终为 true
     */
    public boolean setReceiverMoney(double money) {
        // Not guarded by the lock. It switches to receiving, enables escrow to start the receive
        // chain, then checks at once whether the existing credit already covers the amount.
        setCurrentAction(actionReceiveMoney);
        moneyManager.setNeedReceiverMoney(money);
        setEscrowParameter(true);
        return updateReceiverMoney(money);
    }

    /**
     * 更新需要接受金额
     *
     * @param money 更新的金额
     * @return 始终为 true
     */
    public boolean updateReceiverMoney(double money) {
        // Zero or negative amounts clear the requirement, so with credit 0 the check below passes
        // at once.
        if (money <= 0) {
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(money);
        }
        // 判断是否到达足够金额
        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) {
            // 判断是否能够退出足够的金额
            if (moneyManager.isCanRefuntMoney(moneyManager.createMinusTestConsumerMoney(moneyManager.getNeedReceiverMoney()))) {
                // Reported as soon as the credit reaches the amount and the surplus can be paid
                // back, even before any bill arrives in this flow.
                myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
            } else {
                // 无法找零
                myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE));
            }
        }
        return true;
    }

    /**
     * 进行消费, 但不进入退款状态
     *
     * @param money 消费金额
     */
    public boolean consume(double money) {
        // Subtracts without checking the credit or the lock; isCanConsume is the matching check.
        printLog("进行消费：" + money);
        moneyManager.minusConsumerMoney(money);
        notifyConsumerMoneyChanged();
        return true;
    }

    /**
     * 是否能够进行消费
     *
     * @param money 消费金额
     * @return true, 能够消费
     */
    public boolean isCanConsume(double money) {
        // Needs credit above zero even for a zero amount: with credit 0, isCanConsume(0) is false.
        return money <= moneyManager.getCurrentConsumerMoney() && moneyManager.getCurrentConsumerMoney() > 0;
    }

    /**
     * 执行退款事宜
     */
    public boolean executeRefundMoney() {
        // A refund already in progress counts as success; otherwise the lock is taken before the
        // refund starts, and a lock that is already set makes the call return false.
        if (isCanChangeAction()) {
            if (currentAction == actionRefund) {
                printLog("正在执行退款");
                return true;
            } else {
                // 先进行锁定状态
                lockActionStatus();
                printLog("执行退款");
                return ignoreLockExeRefundMoney();
            }
        } else {
            printLog("退款失败，状态锁定");
            return false;
        }
    }

    public boolean setCurrentReceiverMoneyType(int status) {
        return moneyManager.setCurrentReceiverMoneyType(status);
    }

    public boolean ignoreLockExeRefundMoney() {
        printLog("调用无视锁退款操作");
        // Entering refund mode sends no dispense command directly. It refuses escrow, and decode
        // starts the refund when the DECISION_OF_ESCROW_ACTION answer arrives while refundSteps is
        // null.
        if (currentAction != actionRefund) {
            // 设置为退款模式， 退款模式不进行任何判断， 使用于全部退款回收
            setCurrentAction(actionRefund);
            // A credit of exactly zero ends the refund at once through MSG_REFUND_FINISH, which
            // goes idle and unlocks.
            if (moneyManager.getCurrentConsumerMoney() == 0) {
                // 发送退款完毕
                myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            } else {
                refundNotified = false;
                // Clearing the queue marks this refund as not yet computed, which decode checks
                // before starting it.
                refundSteps = null;
                // 设置为拒绝就收金额
                setDecisionOfEscrowAction(false);
            }
            return true;
        } else {
            printLog("正在执行退款");
        }
        return true;
    }

    private void startRefund(double refundMoney) {
        // The manager turns the amount into a list of step codes; it is copied into a new
        // ArrayList because steps are removed as events 4 and 5 arrive.
        List<Byte> refundSteps = moneyManager.getRefundExecuteStepList(refundMoney);
        printLog("进行退款，当前客户金额为：" + moneyManager.getCurrentConsumerMoney() + "   执行的退款步骤为：" + (refundSteps != null ? refundSteps : "空步骤"));
        if (refundSteps != null && refundSteps.size() != 0) {
            printLog("执行退款~~~");
            this.refundSteps = new ArrayList<>(refundSteps);
            executeNextRefundStep();
        } else {
            // A null or empty plan is reported as a refund error carrying
            // BVKey.REFUNT_STEP_IS_NULL, and handling that error goes idle.
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, BVKey.REFUNT_STEP_IS_NULL));
        }
    }

    private void executeNextRefundStep() {
        // Null means no plan was made, so an FF 00 retry or MSG_REFUND_STEP does nothing until
        // startRefund runs.
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
            return;
        }
        // All steps are confirmed: the credit and the amount owed are cleared before
        // MSG_REFUND_FINISH goes idle.
        if (refundSteps.size() == 0) {
            printLog("执行退款完成，无退款任务");
            /* 重置客户数据 */
            resetClientData();
            // 发送退款完毕
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
        } else {
            // 设置接受币种
            setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            // Only the head is read, one bill per command. Event 4 or 5 removes it later, so a
            // retry before then re-sends the same step; a head that is neither code sends nothing
            // beyond the enable command.
            byte nextStep = refundSteps.get(0);
            if (nextStep == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
                // 发送退款信息，退款一张
                setDispenseTheNumberOfBills((byte) 1);
            } else if (nextStep == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) {
                // 发送转移一张纸币
                setTransferTheNumberOfBills((byte) 1);
            }
        }
    }

    public void resetClientData() {
        // Clears only the two amounts; the local stack and money-box totals are untouched.
        printLog("清空用户数据");
        moneyManager.setNeedReceiverMoney(0);
        moneyManager.clearConsumerMoney();
    }

    protected boolean setCurrentAction(int action) {
        // Returns true in every case, so checks of its result always pass.
        currentAction = action;
        return true;
    }

    public void initBillValidator() {
        if (setCurrentAction(actionInit)) {
            // Not guarded by the lock, so init can start over any flow. It holds the lock until
            // MSG_INIT_FINISH, MSG_INIT_ERROR or MSG_IDLE_INIT_FINISH releases it.
            pollFailCount = 0;
            // 锁定状态
            lockActionStatus();
            // 发送重置指令
            sendResetPacket();
        }
    }

    /**
     * 转移回收模块的全部纸币
     *
     * @return true, 开始执行
     * false, 状态锁定，不能执行
     */
    public boolean executeTransferAllOfBills() {
        // Guarded by the lock; handleTransferAll uses the answer to the count query to decide
        // whether any transfer is needed.
        if (isCanChangeAction()) {
            // 设置对应的状态
            setCurrentAction(actionTransferAll);
            // 锁定状态
            lockActionStatus();
            // 获取回收数据
            getTheNumberOfRecyclingBill();
            return true;
        }
        return false;
    }

    /**
     * 存钱
     */
    public boolean openDepositMoney() {
        // The escrow enable starts the deposit chain in decode; the lock is taken before the chain
        // starts.
        if (isCanChangeAction()) {
            setCurrentAction(actionDeposit);
            // 锁定状态
            lockActionStatus();
            // 启用暂存
            setEscrowParameter(true);
            return true;
        }
        return false;
    }

    /**
     * 进入空闲模式
     */
    public void goIntoIDLEMode() {
        // Stopping the loops only clears their flags; delayed messages already queued still fire,
        // find the flags false and send nothing.
        printLog("停止收取纸币");
        stopPolling();
        stopDispenseMonitor();
        stopTransferMonitor();
        // 禁止使用全部的使能（包括币种，速度等）
        setBillTypeEnableParameter(new byte[]{0x0, 0x0});
        // 释放状态
        setCurrentAction(actionIdle);
        // Unlocks after the action is set to idle. refundSteps and poppedStackItem are left as
        // they are.
        unlockActionStatus();
    }

    /**
     * 停止接收纸币
     */
    public void stopReceiveBill() {
        // 禁止使用全部的使能（包括币种，速度等）
        setBillTypeEnableParameter(new byte[]{0x0, 0x0});
    }

    /**
     * 开始轮询
     */
    private void startPolling() {
        // The flag is set before the first request, so the answer to that request schedules the
        // next one.
        pollRunning = true;
        getPollStatus();
    }

    private void startTransferMonitor() {
        transferMonitorRunning = true;
        getTransferMonitorStatus();
    }

    private void stopPolling() {
        // Stopping also resets the timeout count, so a later poll loop starts with the full retry
        // budget.
        pollFailCount = 0;
        pollRunning = false;
    }

    private void startDispenseMonitor() {
        dispenseMonitorRunning = true;
        getDispenseMonitorStatus();
    }

    private void stopDispenseMonitor() {
        dispenseMonitorRunning = false;
    }

    private void markTransferMonitorRunning() {
        transferMonitorRunning = true;
    }

    private void stopTransferMonitor() {
        transferMonitorRunning = false;
    }

    @Override
    public String getPollStatus() {
        // 防止堵塞
        myHandler.removeMessages(BVKey.POLL_STATUS);
        // Removes any queued delayed poll before sending, so a direct call and a pending message
        // do not both issue a request.
        return super.getPollStatus();
    }

    @Override
    public String getTransferMonitorStatus() {
        // 防止堵塞
        myHandler.removeMessages(BVKey.TRANSFER_MONITOR_STATUS);
        // Same de-duplication for the transfer monitor.
        return super.getTransferMonitorStatus();
    }

    @Override
    public String getDispenseMonitorStatus() {
        // 防止堵塞
        myHandler.removeMessages(BVKey.DISPENSE_MONITOR_STATUS);
        // Same de-duplication for the dispense monitor.
        return super.getDispenseMonitorStatus();
    }

    /**
     * 测试连接设备
     *
     * @return true可以改变状态
     */
    public boolean testConnectionOfMachine() {
        // Guarded by the lock but does not take it; the result arrives later through
        // isCanCommunication.
        if (isCanChangeAction()) {
            // 设置对应的状态
            setCurrentAction(actionTestConnection);
            getManufacturerCode();
            return true;
        }
        return false;
    }

    public boolean handleMessage(Message msg) {
        // Main-thread dispatcher for the MSG_ codes and the three delayed status re-requests; it
        // returns true for every message.
        if (msg.what == MSG_INIT_FINISH) {
            // 释放状态
            unlockActionStatus();
            // 初始化完成，处于空闲模式
            setCurrentAction(actionIdle);
            // 通知初始化完成
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((Boolean) msg.obj);
            }
        } else if (msg.what == BVKey.POLL_STATUS) {
            // The flag is read again here because a stop may have come after the message was
            // queued.
            if (pollRunning) {
                getPollStatus();
            }
        } else if (msg.what == BVKey.DISPENSE_MONITOR_STATUS) {
            if (dispenseMonitorRunning) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == BVKey.TRANSFER_MONITOR_STATUS) {
            if (transferMonitorRunning) {
                getTransferMonitorStatus();
            }
        } else if (msg.what == MSG_REFUND_FINISH) {
            // Refund end and refund error both go idle first, which unlocks, before the listener
            // is told.
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundError((Integer) msg.obj);
            }
        } else if (msg.what == MSG_RECEIPT_FINISH) {
            // Receipt finish leaves the lock set, so executeRefundMoney,
            // executeTransferAllOfBills, openDepositMoney and testConnectionOfMachine return false
            // until something unlocks, such as goIntoIDLEMode or the end of a refund started with
            // ignoreLockExeRefundMoney.
            if (bvActionListener != null) {
                Log.d("TAG", "发送接收完成消息  receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_ERROR) {
            // 通知释放锁定
            unlockActionStatus();
            if (bvInfoListener != null) {
                printLog("回调初始化失败方法");
                bvInfoListener.initError();
            }
        } else if (msg.what == MSG_INIT_FINISH) {
            // 释放状态
            unlockActionStatus();
            // 初始化完成，处于空闲模式
            setCurrentAction(actionIdle);
            // 通知初始化完成
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGED) {
            // 金额变化
            if (bvChangeOfConsumerMoneyListener != null) {
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // 退款过程中保持锁定，其他情况进行解锁
            if (currentAction != actionRefund) {
                // A bill refused during a refund does not release the lock the refund holds.
                unlockActionStatus();
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((Integer) msg.obj);
            }
        } else if (msg.what == MSG_EXCEPTION_STATUS) {
            if (bvActionListener != null) {
                bvActionListener.exceptionStatusListener((Integer) msg.obj);
            }
        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_IDLE_INIT_FINISH) {
            // End of the repair flow started by init: going idle unlocks, then the listener hears
            // init finished as on the normal path.
            goIntoIDLEMode();
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_TRANSFER_FINISH) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.transferFinish();
            }
        } else if (msg.what == MSG_TRANSFER_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.transferError((Integer) msg.obj);
            }
        } else if (msg.what == MSG_REFUND_FAILED) {
            // 退款失败
            unlockActionStatus();
            if (bvActionListener != null) {
                bvActionListener.refundError(0);
            }
        } else if (msg.what == MSG_RECYCLING_DATA_CHANGED) {
            // 通知变化
            if (bvChangeOfRecyclingModuleListener != null) {
                // Reads the totals when the message runs, not when it was posted, so several quick
                // changes can report the same final values.
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
            }
        } else if (msg.what == MSG_REFUND_STEP) {
            // 执行下一步退款步骤
            executeNextRefundStep();
        }

        return true;
    }

    /**
     * 获取回收模块当前数量
     *
     * @return 当前回收模块数量
     */
    public int getNumberOfReceivingModule() {
        // Local count kept by the manager; no device command is sent.
        return moneyManager.getNumberOfStack();
    }

    /**
     * 获取回收模块内的金额
     *
     * @return 回收模块金额
     */
    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }

    /**
     * 获取回收模块最大存储量
     *
     * @return 回收模块最大存储量
     */
    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }

    /**
     * 获取当前客户用户钱
     *
     * @return 客户用户金额
     */
    public double getCurrentConsumerMoney() {
        return moneyManager.getCurrentConsumerMoney();
    }

    /**
     * 获取钱箱内总计金额
     *
     * @return 钱箱内金额
     */
    public double getAmountOfMoneyBox() {
        return moneyManager.getAmountOfMoneyBox();
    }

    /**
     * 清空钱箱数据
     *
     * @return 处理结果
     */
    public boolean clearToCashBox() {
        // Delegates to the manager; no device command is sent here.
        return moneyManager.clearToCashBox();
    }

    /**
     * 进行锁定状态
     */
    protected void lockActionStatus() {
        printLog("加锁");
        lockStatus = true;
    }

    /**
     * 解锁状态
     */
    public void unlockActionStatus() {
        printLog("解锁");
        lockStatus = false;
    }

    /**
     * 判断是否可以被修改状态
     *
     * @return true 未锁定，可以修改状态
     */
    protected boolean isCanChangeAction() {
        // Within this class, checked by executeRefundMoney, executeTransferAllOfBills,
        // openDepositMoney and testConnectionOfMachine; setReceiverMoney, initBillValidator,
        // ignoreLockExeRefundMoney and goIntoIDLEMode ignore it.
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
        // Releases the inherited resources first, then the manager. Listeners are dropped, so
        // messages still queued on myHandler change state but reach no callback.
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
        return this.lockStatus;
    }

    public String getCountryCodeLabel() {
        return billInfo.getCountryCode();
    }

    public BVInfo getBvInfo() {
        // Returns the same BVInfo instance that init fills in, so values written during init show
        // through it.
        return billInfo;
    }

    /**
     * 设置接受币种
     *
     * @param type        接受币种
     * @param billValueNo 币种位
     */
    public void setReceiverMoneyType(byte type, byte billValueNo) {
        // Delegates to the manager; later flows send moneyManager.getReceiverMoneyType() in their
        // enable commands.
        moneyManager.setReceiverMoneyType(type, billValueNo);
    }

    /**
     * 设备信息监听
     */
    public interface BVInfoListener {
        /**
         * 是否可以被通讯
         *
         * @param isOK true 正常通讯，反之亦否
         */
        void isCanCommunication(boolean isOK);

        /**
         * 初始化完成
         */
        void initFinish();

        /**
         * 初始化设备报错
         */
        void initError();
    }

    /**
     * 主要锁定状态后进行的操作命令， 防止出现数据解析错误
     */
    public interface BVActionListener {
        /**
         * 接收金额已足够
         */
        void receiptFinish();

        /**
         * 接收失败
         *
         * @param errorCode 当前失败码
         */
        void receiptFail(int errorCode);

        /**
         * 完成退款
         */
        void refundFinish();

        /**
         * 退款过程中出现问题
         *
         * @param errorCode 0未知问题
         */
        void refundError(int errorCode);

        /**
         * 完成转移
         */
        void transferFinish();

        /**
         * 转移过程出现错误
         *
         * @param errorCode 0，未明确问题
         */
        void transferError(int errorCode);

        /**
         * 出现返回异常反应
         *
         * @param errorCode !=FF异常
         */
        void exceptionStatusListener(int errorCode);
    }

    /**
     * 当前回收模块数据监听
     */
    public interface BVChangeOfRecyclingModuleListener {
        /**
         * 回收模块变化
         *
         * @param amount   回收模块金额
         * @param numberOf 当前回收模块钞票张数
         */
        void dataChange(double amount, int numberOf);
    }

    /**
     * 当前客户用户金额监听接口
     */
    public interface BVChangeOfConsumerMoneyListener {
        /**
         * 客户使用金额发生变化
         *
         * @param amount 当前客户使用金额
         */
        void changeMoneyOfConsumer(double amount);
    }
}
