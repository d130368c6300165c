/*
 * Drives a bill validator with a recycling module over a serial link. Each device reply triggers
 * the next command, so init, receiving, deposit, refund, bill transfer and stock repair all run as
 * request–reply chains. decode pairs every reply with the command that produced it and routes it
 * by currentAction to a per-mode handler. The poll, transfer-monitor and dispense-monitor loops
 * re-arm themselves through delayed messages on a main-looper Handler, and only while their flag
 * is set; the same Handler delivers every listener callback, so callbacks run on the main thread.
 * Bill values, customer balance, recycling stack and cash box live in the money manager, and
 * lockStatus guards the start of a new operation.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solrovik.pmod.DevicesConstant;
import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.CashDevicesManager;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.IRefunderDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.pmod.cash.RefundEvenListener;
import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as a generic device, a cash receiver and a refunder at once, and every interface method
 * maps onto the same action state and command chains.
 */
public class BR2300Devices extends BaseBillValidator implements Handler.Callback, IDevices, IReceiverDevice, IRefunderDevice {

    /**
     * Number of consecutive poll timeouts tolerated during init; the twentieth in a row posts
     * MSG_INIT_FAIL.
     */
    private int maxRetryCount = 20;
    /**
     * Values stored in currentAction; decode and receiverTimeout both pick their branch from it,
     * so replies are read according to the one mode held there.
     */
    int ACTION_CHECK_CONNECTION = 1000,
            ACTION_IDLE = 1001, ACTION_INIT = 1002, ACTION_FIX_AMOUNT = 1003, ACTION_RECEIVE = 1004,
            ACTION_REFUND = 1006, ACTION_TRANSFER = 1007, ACTION_DISPENSE = 1008, ACTION_DEPOSIT = 1009;

    //操作锁
    protected volatile boolean lockStatus = false;

    /**
     * Holds all money bookkeeping: customer balance, amount still to receive, the local stack of
     * recycled bills, the cash box and the accepted bill types.
     */
    private BVMoneyManager moneyManager;

    /**
     * Filled during init from device replies: identity strings, decimal places and the 16 bill
     * face values, where a 1-based event value n reads item n - 1.
     */
    private BVInfo billInfo;

    //当前执行的动作
    private int currentAction;

    //用于执行异步事件中产生的动作
    protected Handler myHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Creates fresh bookkeeping and an empty info holder and names the serial port after the
     * device; the port path and baud rate still have to come from setInitParse before initDevice
     * opens it.
     */
    public BR2300Devices(Context context) {
        super(context);
        this.moneyManager = new BVMoneyManager(context);
        this.billInfo = new BVInfo();
        setSerialPortAliasName(getDevicesName());
    }

    /**
     * Milliseconds between a status reply and the next status request in all three loops, and also
     * the gap before retrying after a timeout.
     */
    private static final int POLL_RETRY_DELAY = 200;
    private static final int MSG_INIT_FINISH = 20001;
    private static final int MSG_INIT_FAIL = 20002;
    private static final int MSG_REINIT = 20003;
    /**
     * These what codes share one Handler with the command codes used as re-poll message codes, so
     * handleMessage tells them apart only by value.
     */
    private static final int MSG_NONE = 30001, MSG_GO_IDLE = 30002, MSG_REFUND_FAIL_NOTICE = 30003, MSG_COMMUNICATION_STATE = 30004,
            MSG_EXCEPTION_STATUS = 30005, MSG_TRANSFER_FINISH = 30006, MSG_TRANSFER_ERROR = 30007, MSG_NEXT_REFUND_STEP = 30008,
            MSG_MONEY_RECEIVED = 30009, MSG_MONEY_RECEIVING = 30010, MSG_MONEY_REJECTED = 30011;
    /**
     * MSG_REFUND_ERROR, MSG_RECEIPT_FAIL and MSG_TRANSFER_ERROR carry an Integer in obj, which
     * handleMessage casts to int.
     */
    private static final int MSG_RECEIPT_FINISH = 2000, MSG_RECEIPT_FAIL = 2001, MSG_REFUND_ERROR = 2002, MSG_REFUND_FINISH = 2003, MSG_CONSUMER_CHANGED = 2004,
            MSG_RECYCLING_CHANGED = 2005;
    /**
     * 面额太高，不能添加到收钞
     */
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101, /**不能对找  */RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102,
            /**未设置收钞器 */
    RECEIPT_FAIL_CODE_NO_RECEIVER = 103, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104;

    /**
     * Counts poll timeouts during init; a poll reply in init and stopPoll both set it back to
     * zero.
     */
    private int retryCount;
    /**
     * While true, each poll reply or timeout schedules the next POLL_STATUS; clearing it ends the
     * loop, because queued messages re-check the flag before sending.
     */
    private boolean pollEnabled;
    /**
     * Same loop rule for the transfer monitor; cleared when a 0x22 transfer step is parsed or on
     * idle.
     */
    private boolean transferMonitorEnabled;
    /**
     * Same loop rule for the dispense monitor; cleared when a 0x22 dispense step is parsed or on
     * idle.
     */
    private boolean dispenseMonitorEnabled;

    /*记录的是上一级的码值*/
    private int lastReceiveCode, lastRefundCode, lastTransferCode;

    /**
     * 是否调整为回收金额
     */
    private boolean adjustToRecycling;
    /**
     * 需要转移或者退出的钞票
     */
    private BVRecyclingBillItem pendingBill;

    /**
     * 当调用正常退款的时候，需要执行退款等待步骤
     */
    private ArrayList<Byte> refundSteps;
    /**
     * 等待退款执行
     */
    private boolean refundPending = false, needRefundRetry;

    private int reservedState;

    /**
     * 默认步骤计数
     */
    private int defaultStepCount = 5;
    /**
     * 是否发生了卡币的警告
     */
    private boolean jamWarned;

    /**
     * Serial settings stored by setInitParse and read by initDevice when the port is opened.
     */
    protected String serialportPath;
    protected int baudrate;

    /**
     * 最近一次进入暂存区的纸币面额
     */
    private double lastBillAmount;

    /**
     * Interprets a reply against the command that was in flight. The command byte of
     * currentSendQueuePacket is what was sent, and that of pData is the kind of reply (ACK, NAK or
     * data). pData is cut to its payload first, so data[0] in every handler is the first payload
     * byte. The method ends by passing the sent command's decimal text to finishMsg.
     */
    @Override
    public void decode(byte[] pData) {
        byte[] data = BVPacketUtils.getPacketData(pData);

        // receiverTimeout clears the in-flight packet, so a reply arriving after its timeout ends
        // here instead of being matched to the wrong command.
        if (currentSendQueuePacket == null) {
            printLog("未找到发送原始发送数据");
            return;
        }

        byte sendCommand, returnCommand;
        sendCommand = BVPacketUtils.getCommand(currentSendQueuePacket.data);
        returnCommand = BVPacketUtils.getCommand(pData);

        // Checked before the mode switch because both receive and deposit send
        // SET_RECYCLING_BILL_TYPE first; its ACK always triggers a read-back of the recycling bill
        // type.
        if (sendCommand == BVKey.SET_RECYCLING_BILL_TYPE && returnCommand == BVKey.ACK_MESSAGE) {
            /*设置回收器接收类型成功  */
            printLog("设置回收器接收类型成功");
            getRecyclingBillType();
        }
        printLog("当前ACTION  : " + currentAction);
        /*初始化操作*/
        if (currentAction == ACTION_INIT) {
            handleInitResponse(data, sendCommand, returnCommand);
        }
        /*收钞操作*/
        else if (currentAction == ACTION_RECEIVE) {
            handleReceiveResponse(data, sendCommand, returnCommand);
        }
        /*退款操作*/
        else if (currentAction == ACTION_REFUND) {
            // In refund mode, the reply to the command 26 sent when the refund starts builds the
            // step plan from the current consumer balance. A 26 for a bill inserted later does not.
            if (sendCommand == BVKey.DECISION_OF_ESCROW_ACTION && refundSteps == null) {
                // ignoreLockExeRefundMoney nulls refundSteps just before it sends the
                // escrow-return command, and beginRefund fills the list, so the plan is built once
                // per refund.
                beginRefund(moneyManager.getCurrentConsumerMoney());
            } else {
                handleRefundResponse(data, sendCommand, returnCommand);
            }
        }
        /*纸币转移*/
        else if (currentAction == ACTION_TRANSFER) {
            handleTransferResponse(data, sendCommand, returnCommand);
        }
        /*测试连接*/
        else if (currentAction == ACTION_CHECK_CONNECTION) {//请求 0B 并正常回复了  判定为连接
            // Only the manufacturer-code reply marks the link as good; its timeout in
            // receiverTimeout reports the opposite.
            if (sendCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATE, true));
            }
        }
        /*放入钞票操作*/
        else if (currentAction == ACTION_DEPOSIT) {
            // Deposit setup chain: an escrow-parameter ACK enables bill types, an enable ACK reads
            // the enable parameters back, and that reply starts the poll loop. A NAK at either
            // step stops the chain, because only an ACK sends the next command.
            if (sendCommand == BVKey.SET_ESCROW_PARAMETER) {
                if (returnCommand == BVKey.ACK_MESSAGE) {
                    /*设置可接收类型成功  */
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                }
            } else if (sendCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
                if (returnCommand == BVKey.ACK_MESSAGE) {
                    getBillTypeEnableParameter();
                }
            } else if (sendCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                startPoll();
            } else if (sendCommand == BVKey.POLL_STATUS) {
                parseBillEvents(data);
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_RETRY_DELAY);
                }
            }
        }
        /*修复金额*/
        else if (currentAction == ACTION_FIX_AMOUNT) {
            // Repair mode is entered from the init comparison; only the transfer-monitor and poll
            // loops started there are handled, and other replies go straight to finishMsg.
            if (sendCommand == BVKey.TRANSFER_MONITOR_STATUS) {
                parseTransferStatus(data);
                if (transferMonitorEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_RETRY_DELAY);
                }
            } else if (sendCommand == BVKey.POLL_STATUS) {
                parseBillEvents(data);
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_RETRY_DELAY);
                }
            }
        }
        finishMsg(sendCommand + "");
    }

    /**
     * Transfer chain: count the recycled bills; if there are any, enable bill types and order them
     * all moved to the cash box; on ACK, run poll and transfer monitor until a 0x22 transfer step
     * posts MSG_TRANSFER_FINISH.
     */
    private void handleTransferResponse(byte[] data, byte sendCommand, byte returnCommand) {
        if (sendCommand == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {
            // data[0] is the recycled bill count; at zero there is nothing to move, so the
            // transfer completes without a move command.
            if (data[0] == 0) {
                /*已经没有可以转移的钞票*/
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }
        } else if (sendCommand == BVKey.TRANSFER_ALL_OF_BILLS) {
            if (returnCommand == BVKey.ACK_MESSAGE) {
                startPoll();
                startTransferMonitor();
            }
        } else if (sendCommand == BVKey.POLL_STATUS) {
            parseBillEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_RETRY_DELAY);
            }
        } else if (sendCommand == BVKey.TRANSFER_MONITOR_STATUS) {
            parseTransferStatus(data);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_RETRY_DELAY);
            }
        }
    }

    /**
     * Each refund step sends one dispense or one transfer command, and whatever the reply, the
     * loops start so the step's bill events and completion code are seen. On NAK the retry flag
     * makes the next 0xFF/0 poll event re-send the same step, because that step is still at the
     * head of refundSteps.
     */
    private void handleRefundResponse(byte[] data, byte sendCommand, byte returnCommand) {
        if (sendCommand == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
            startPoll();
            startTransferMonitor();
            startDispenseMonitor();
            if (returnCommand == BVKey.ACK_MESSAGE) {
                printLog("发送退款指令成功~");
            } else if (returnCommand == BVKey.NAK_MESSAGE) {
                printLog("发送退款指令失败~");
                needRefundRetry = true;
            }
        } else if (sendCommand == BVKey.DISPENSE_MONITOR_STATUS) {
            parseDispenseStatus(data);
            if (dispenseMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.DISPENSE_MONITOR_STATUS, POLL_RETRY_DELAY);
            }
        } else if (sendCommand == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) {
            startPoll();
            startTransferMonitor();
            /*1为成功  2为失败的码值处理*/
            if (returnCommand == BVKey.ACK_MESSAGE) {
                printLog("发送转移金额指令成功~");
            } else if (returnCommand == BVKey.NAK_MESSAGE) {
                printLog("发送转移金额指令失败~");
                needRefundRetry = true;
            }
        }
        /*更新通知收币情况*/
        else if (sendCommand == BVKey.POLL_STATUS) {
            parseBillEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_RETRY_DELAY);
            }
        } else if (sendCommand == BVKey.TRANSFER_MONITOR_STATUS) {
            parseTransferStatus(data);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_RETRY_DELAY);
            }
        }
    }

    /**
     * 主要处理需要输出纸币实体的操作  -- 退款 单张退款处理
     */
    private void parseDispenseStatus(byte[] data) {
        // Each dispense-monitor reply starts with a rolling step counter, followed by one state
        // byte per step; only steps newer than lastRefundCode are read. A zero counter resets the
        // baseline, and an unchanged counter means there is nothing new.
        int code = ByteUtils.byteToPositive(data[0]);
        if (code == 0) {
            lastRefundCode = 0;
            return;
        }/*新码值不等于0  并且 旧码值等于新码值   等待回复*/
        else if (code != 0 && lastRefundCode == code) {
            return;
        }
        int needParseCount;
        /*码值在255处回绕*/
        if (lastRefundCode >= 0xFA && code <= 0xA) {
            needParseCount = 0xFF - lastRefundCode + code;
        } else {
            needParseCount = code - lastRefundCode;
        }
        printLog("解析退款步骤，当前处理码：" + code + "  需要处理步骤 " + needParseCount);
        // The cap keeps the loop from reading past data[6].
        if (needParseCount > 6) {
            needParseCount = 6;
        }
        lastRefundCode = code;
        int begin = 0;
        byte state = -1;
        for (int i = 0; i < needParseCount; i++) {
            //步骤数据从第二个字节开始
            state = data[i + 1 + begin];

            if (state == 0 || state == 0x11) {

            }
            /*退款完成*/
            else if (state == 0X22) {
                // The dispense step is complete: the monitor stops, and 400 ms later
                // MSG_NEXT_REFUND_STEP sends the next step.
                stopDispenseMonitor();
                myHandler.sendEmptyMessageDelayed(MSG_NEXT_REFUND_STEP, 400);
            } else if (state == 0X33) {
                // The first jam only arms a retry, which the next 0xFF/0 poll event carries out. A
                // second jam in the same refund ends it with refund error code 1; jamWarned is
                // cleared only when a refund starts.
                if (!jamWarned) {
                    jamWarned = true;
                    needRefundRetry = true;
                } else {
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                }
            }
        }
    }

    /**
     * 主要处理转移和堆叠钞票的状态
     */
    private void parseTransferStatus(byte[] data) {
        // Same counter, wrap and cap logic as parseDispenseStatus, applied to transfer and
        // stacking steps in data[1] to data[6].
        int code = ByteUtils.byteToPositive(data[0]);
        if (code == 0) {
            lastTransferCode = 0;
            return;
        }/*新码值不等于0  并且 旧码值等于新码值   等待回复*/
        else if (code != 0 && lastTransferCode == code) {
            return;
        }
        int needParseCount;
        /*码值在255处回绕*/
        if (lastTransferCode >= 0xFA && code <= 0xA) {
            needParseCount = 0xFF - lastTransferCode + code;
        } else {
            needParseCount = code - lastTransferCode;
        }
        printLog("当前处理码：" + code + "  需要处理步骤 " + needParseCount);
        /*最多解析6个步骤*/
        if (needParseCount > 6) {
            needParseCount = 6;
        }
        lastTransferCode = code;
        int begin = 0;
        byte state = -1;
        for (int i = 0; i < needParseCount; i++) {
            //步骤数据从第二个字节开始
            state = data[i + 1 + begin];
            printLog("当前状态码：" + state);
            if (state == 0 || state == 0x11) {
                /*丢弃*/
            }
            /*金额转移完成*/
            else if (state == 0X22) {
                printLog("金额转移完成");
                stopTransferMonitor();
                // A completed transfer means different things by mode: a full transfer finishes
                // after 600 ms; repair clears the local stack and re-initialises after 800 ms; any
                // other mode, such as refund, moves to the next refund step after 600 ms.
                if (currentAction == ACTION_TRANSFER) {
                    if (moneyManager.hasNumberOfStack()) {
                        printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                    }
                    myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
                } else if (currentAction == ACTION_FIX_AMOUNT) {
                    printLog("金额修复完毕");
                    /*修复完成，清空本地转移数据 */
                    moneyManager.clearStack();
                    /*刷新金额数据*/
                    notifyRecyclingModuleChanged();
                    // MSG_REINIT idles, reports initFinish and runs init again, so the device
                    // count is compared once more against the now empty local stack.
                    myHandler.sendEmptyMessageDelayed(MSG_REINIT, 800);
                } else {
                    myHandler.sendEmptyMessageDelayed(MSG_NEXT_REFUND_STEP, 600);
                }
            } else if (state == 0X33) {
                // Jam handling applies only to refunds; in other modes a 0x33 step is ignored.
                if (currentAction == ACTION_REFUND) {
                    if (!jamWarned) {
                        jamWarned = true;
                        needRefundRetry = true;
                    } else {
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                    }
                }
            }
        }
    }

    /**
     * 主要处理 接收钞票 返还钞票的事件，在poll中相对应的状态
     *
     * @param data
     */
    private void parseBillEvents(byte[] data) {
        // A poll reply holds a rolling event counter and then two bytes per event, state then
        // value, so n new events fill data[1] to data[2n]; the cap of six limits this to data[12].
        // The wrap window here is narrower, with the new counter at most 5.
        int code = ByteUtils.byteToPositive(data[0]);
        if (code == 0) {
            lastReceiveCode = 0;
            return;
        }/*新码值不等于0  并且 旧码值等于新码值   等待回复*/
        else if (code != 0 && lastReceiveCode == code) {
            return;
        }
        int needParseCount;
        /*码值在255处回绕*/
        if (lastReceiveCode >= 0xFA && code <= 0x5) {
            needParseCount = 0xFF - lastReceiveCode + code;
        } else {
            needParseCount = code - lastReceiveCode;
        }

        if (needParseCount > 6) {
            needParseCount = 6;
        }
        printLog("当前处理码：" + code + "  需要处理步骤 " + needParseCount);
        lastReceiveCode = code;
        int begin = 0;
        byte state = -1, value = -1;
        int billType;
        double money;
        //每个事件占两个字节：状态和值
        for (int i = 1; i < needParseCount * 2 + 1; i += 2) {
            // Example: two new events give i = 1 and i = 3, reading the pairs (data[1], data[2])
            // and (data[3], data[4]).
            state = data[i + begin];
            value = data[i + 1 + begin];

            //0纸币进入暂存区事件
            if (state == 0X00 && value > 0 && value <= 16) {
                // Escrow event, with value as the 1-based bill type. The lock stops new operations
                // from starting while a bill waits; the arrival, error or receipt-fail handling
                // releases it.
                lockActionStatus();
                adjustToRecycling = false;
                double amountPerBill = billInfo.getBillTypeItem(value - 1);
                // A bill whose type the configured receiver types reject is returned at once and
                // reported as rejection type 1.
                if (!BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(), amountPerBill)) {
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_REJECTED, new BR2300RejectionMsg(1, amountPerBill)));
                    /*退款时不收钞*/
                } else if (currentAction == ACTION_REFUND) {
                    // During a refund every inserted bill goes back as rejection type 3. If
                    // balance remains, the retry flag lets the next 0xFF/0 event resume the
                    // current step.
                    printLog("当前为退款状态，不接收纸币");
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));
                    if (moneyManager.getCurrentConsumerMoney() > 0) {
                        needRefundRetry = true;
                    }
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_REJECTED, new BR2300RejectionMsg(3, amountPerBill)));
                } else if (currentAction == ACTION_DEPOSIT) {/*对放入钞票进行处理*/
                    // Deposit accepts only the bill type equal to the current receiver type (same
                    // 1-based numbering as value), and only while the recycling module has room.
                    if (moneyManager.isFull()) {
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                    } else if (value == moneyManager.getCurrentReceiverMoneyType()) {/*如果放入的钞票是收取面额，则接收*/
                        adjustToRecycling = false;
                        setDecisionOfEscrowAction(true);
                    } else {
                        setDecisionOfEscrowAction(false);
                    }
                } else {
                    // In receive and the remaining modes no decision is sent here; the bill waits
                    // in escrow until a caller answers with receiveMoney or rejectionMoney after
                    // the receivingMoney callback.
                    lastBillAmount = amountPerBill;
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_RECEIVING, amountPerBill));
                }
            }
            //1到达钱箱事件
            else if (state == 0X01 && value > 0 && value <= 16) {
                billType = value - 1;
                money = billInfo.getBillTypeItem(billType);
                // A bill reaching the cash box counts as received only in receive mode; with
                // adjustToRecycling set, it is booked to the recycling stack instead of the box.
                if (currentAction == ACTION_RECEIVE) {
                    if (adjustToRecycling) {
                        pressMoneyOfRecylingModule(value, money);
                    }
                    /*将面额增加到钱箱*/
                    else {
                        addToMoneyBox(money);
                    }
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_RECEIVED, money));
                    unlockActionStatus();
                }/*放入钞票模式*/
                else if (currentAction == ACTION_DEPOSIT) {
                    if (adjustToRecycling) {
                        pressMoneyOfRecylingModule(value, money);
                    }
                }
                /*退款模式时收到的信息*/
                else if (currentAction == ACTION_REFUND) {
                    // In refund mode a bill reaching the cash box starts the refund only when
                    // refundPending is set, and the plan is built from the current balance.
                    if (refundPending) {
                        refundPending = false;
                        beginRefund(moneyManager.getCurrentConsumerMoney());
                    }
                }
                printLog("将钱转入钱箱 ：" + money + "，是否调整为转入回收模块:" + adjustToRecycling + "    " +
                        "当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
            }
            //2到达回收模块事件
            else if (state == 0X02 && value > 0 && value <= 16) {
                billType = value - 1;
                money = billInfo.getBillTypeItem(billType);
                // A bill arriving in the recycling module is pushed onto the local stack with its
                // type and amount in receive and deposit; the unlock below runs in every mode.
                if (currentAction == ACTION_RECEIVE) {
                    pressMoneyOfRecylingModule(value, money);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_RECEIVED, money));
                }/*放入钞票模式*/
                else if (currentAction == ACTION_DEPOSIT) {
                    pressMoneyOfRecylingModule(value, money);
                }
                unlockActionStatus();
                printLog("将钱转入回收模块 ：" + money + "    当前客户金额" + moneyManager.getCurrentConsumerMoney() + "   当前回收模块数据：" + moneyManager.getReceivingModuleData());
            }
            /*纸币从回收模块取出*/
            else if (state == 0X03 && value == 0) {
                // A bill leaving the recycling module: the top of the local stack becomes
                // pendingBill until the device reports where it went (0x04 to the customer, 0x05
                // to the cash box), and the lock holds until then.
                pendingBill = moneyManager.popupMoney();
                notifyRecyclingModuleChanged();
                lockActionStatus();
            }/*返回金额给客户*/
            else if (state == 0X04 && value == 0) {
                if (pendingBill != null) {
                    // Handing pendingBill to the customer lowers the balance by its amount, for
                    // example 30 with a 10 bill gives 20. During a refund it also removes the
                    // finished head step, so the next MSG_NEXT_REFUND_STEP sends the step after
                    // it.
                    moneyManager.minusConsumerMoney(pendingBill.money);
                    printLog("将金额返回给客户  " + pendingBill.money);
                    if (currentAction == ACTION_REFUND) {
                        if (refundSteps != null && refundSteps.size() > 0) {
                            refundSteps.remove(0);
                        }
                    }
                    pendingBill = null;
                    notifyRecyclingModuleChanged();
                    notifyConsumerMoneyChanged();
                } else {
                    printLog("本地栈数据转移出错");
                }
                unlockActionStatus();
            }
            /*纸币自回收模块转移入钱箱事件*/
            else if (state == 0X05) {
                if (pendingBill != null) {
                    // Moving pendingBill into the cash box also completes a transfer-type refund
                    // step, so the head step is removed the same way.
                    addToMoneyBox(pendingBill.money);
                    printLog("从回收模块转入钱箱  " + pendingBill.money);
                    if (currentAction == ACTION_REFUND) {
                        if (refundSteps != null && refundSteps.size() > 0) {
                            refundSteps.remove(0);
                        }
                    }
                    pendingBill = null;
                } else {
                    printLog("出现异常，出栈对象为null");
                }
                unlockActionStatus();
            }
            /*通用错误事件  = 0XFF*/
            else if (state == -1) {
                // state is a signed byte, so the 0xFF general event compares as -1, and a value of
                // 0xFF likewise reads as -1.
                printLog("FF指令 " + value);
                if (value == 0) {
                    // Value 0 is where a pending refund retry resumes, re-sending the current head
                    // step after a NAK, a first jam or a bill rejected during the refund.
                    if (currentAction == ACTION_REFUND && needRefundRetry) {
                        printLog("需要再进行退款");
                        needRefundRetry = false;
                        executeNextRefundStep();
                    }
                } else if (value == 5) {
                    unlockActionStatus();
                } else if (value >= 0 && value <= 11) {
                    // Values 1 to 4 and 6 to 11 release the lock and go to
                    // exceptionStatusListener; value 2 during a refund also arms a retry.
                    if (value == 2) {/*如果动作是退款，并且有故障，需要重新执行动作*/
                        if (currentAction == ACTION_REFUND) {
                            needRefundRetry = true;
                        }
                    }
                    unlockActionStatus();
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, Integer.valueOf(value)));
                } else if (value == -1) {
                    if (currentAction == ACTION_TRANSFER) {
                    }
                }
            }
        }
    }

    /**
     * Decides the escrowed bill from the balances. Once the amount to receive is reached, every
     * bill is returned and the lock released. Otherwise a bill that would overshoot the target is
     * returned only if isBigBalanceOfCosume also agrees, and it is accepted in every other case.
     */
    private void decideEscrow(int bigCount, double miniAmount) {
        if (moneyManager.isReceiveMoneyComplete()) {
            printLog("接收金额已足够-->拒收金额。\n" + "当前需接收金额：" + moneyManager.getNeedReceiverMoney() + "，客户金额：" + moneyManager.getCurrentConsumerMoney() + "," +
                    "当前接收\u9515  " + miniAmount);
            setDecisionOfEscrowAction(false);
            unlockActionStatus();
        }/*尝试相加*/
        else {
            adjustToRecycling = false;
            // Face value of the current receiver type, truncated to int; the type is 1-based,
            // hence the - 1.
            int receiverMoneyType = (int) billInfo.getBillTypeItem(moneyManager.getCurrentReceiverMoneyType() - 1);
            printLog("当前回收箱面额为：" + receiverMoneyType);
            if (moneyManager.createAddTestConsumerMoney(miniAmount) > moneyManager.getNeedReceiverMoney() && moneyManager.isBigBalanceOfCosume(bigCount, (int) miniAmount, receiverMoneyType)) {
                setDecisionOfEscrowAction(false);
            } else {
                setDecisionOfEscrowAction(true);
            }
        }
    }

    /**
     * Raises the balance and reports the new value through MSG_CONSUMER_CHANGED on the main
     * thread.
     */
    public void addCurrentConsumerMoney(double consumerMoney) {
        moneyManager.addConsumerMoney(consumerMoney);
        notifyConsumerMoneyChanged();
    }

    private void notifyConsumerMoneyChanged() {
        myHandler.sendEmptyMessage(MSG_CONSUMER_CHANGED);
    }

    private void notifyRecyclingModuleChanged() {
        myHandler.sendEmptyMessage(MSG_RECYCLING_CHANGED);
    }

    /**
     * Each change to the recycling stack or cash box is followed by MSG_RECYCLING_CHANGED, which
     * reports the stack amount and count to the listener.
     */
    protected void pressMoneyOfRecylingModule(int mark, double amount) {
        moneyManager.pressMoney(mark, amount);
        notifyRecyclingModuleChanged();
    }

    private void addToMoneyBox(double amount) {
        printLog("将" + amount + "转入钱箱");
        moneyManager.addNumberToMoneyBox(amount);
        notifyRecyclingModuleChanged();
    }

    /**
     * Receive chain: an escrow-parameter ACK enables bill types; an enable ACK starts the poll
     * loop, while any other reply re-sends the enable command until it is acknowledged.
     */
    private void handleReceiveResponse(byte[] data, byte sendCommand, byte returnCommand) {
        if (sendCommand == BVKey.SET_ESCROW_PARAMETER) {
            if (returnCommand == BVKey.ACK_MESSAGE) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (sendCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
            if (returnCommand == BVKey.ACK_MESSAGE) {
                /*启动循环--监控模式*/
                startPoll();
            } else {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (sendCommand == BVKey.POLL_STATUS) {
            parseBillEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_RETRY_DELAY);
            }
        }
    }

    /**
     * Init chain after reset: a poll reply proves the device answers, then identity strings,
     * decimal places, the 16 bill values, enable parameters, capacity and the recycled-bill count
     * are fetched one reply at a time. Java guarantees ISO-8859-1, so the charset exception caught
     * below cannot occur; it is caught only because the String constructor declares it.
     */
    private void handleInitResponse(byte[] data, byte sendCommand, byte returnCommand) {
        try {
            if (sendCommand == BVKey.RESET) {
                if (returnCommand == BVKey.ACK_MESSAGE) {
                    startPoll();
                } else if (returnCommand == BVKey.NAK_MESSAGE) {
                    /*重置失败，再次重置 */
                    printLog("调用重置方法失败");
                    // On a NAK to reset, an escrow-accept command is sent first and then the reset
                    // again.
                    setDecisionOfEscrowAction(true);
                    sendResetPacket();
                }
            } else if (sendCommand == BVKey.POLL_STATUS) {
                // A poll reply ends the wait after reset: the poll loop stops and its timeout
                // count clears before the identity queries begin.
                retryCount = 0;
                stopPoll();
                getManufacturerCode();
            } else if (sendCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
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
                // Decimal places must be known before the bill values, since getBillValues scales
                // the raw credit bytes with them.
                billInfo.setBillDecimal(data[0]);
                getBillTypeCredit();
            } else if (sendCommand == BVKey.GET_BILL_TYPE_CREDIT) {
                // Each reply fills slot billTypeQueryCount with the label and its double value;
                // only the reply that brings the count to 16 moves the chain on.
                String label = BVPacketUtils.getBillValues(data, billInfo.getBillDecimal());
                billInfo.setBillTypeLabelItem(billTypeQueryCount, label);
                billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(label));
                billTypeQueryCount++;
                Log.d("money", "money " + Arrays.toString(data) + "    " + billTypeQueryCount);
                if (billTypeQueryCount >= 16) {/*16个面额查询完成  获取接收类型*/

                    getBillTypeEnableParameter();
                }
            } else if (sendCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                // The enable-parameter payload becomes the accepted bill types; the capacity is
                // then set to BVKey.MAX_RECYCLING_MODULE_CAPACITY and read back into the money
                // manager.
                moneyManager.setCanReceiptBillType(data);
                /*设置最大张数 30张  */
                setRecyclingModuleCapacity((byte) BVKey.MAX_RECYCLING_MODULE_CAPACITY);
            } else if (sendCommand == BVKey.SET_RECYCLING_MODULE_CAPACITY) {
                getRecyclingModuleCapacity();
            } else if (sendCommand == BVKey.GET_RECYCLING_MODULE_CAPACITY) {/*获取最大容量*/
                moneyManager.setMaxCapacity(data[0]);
                getTheNumberOfRecyclingBill();
            }
            /*对比回收模块的张数和币种*/
            else if (sendCommand == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {
                // The device's count in data[0] is compared with the local stack size and
                // currency. Any difference starts repair mode, which moves every recycled bill to
                // the cash box, clears the local stack and re-runs init.
                printLog("对比回收箱金额  " + data[0] + "    " + moneyManager.getNumberOfStack());
                /*rule 1) 张数不匹配 2)币种不对称*/
                if (data[0] != moneyManager.getNumberOfStack()||  !moneyManager.isSameRecyleMoney()) {
                    printLog("对比回收箱金额  " + (data[0] != moneyManager.getNumberOfStack())+ "  " + (!moneyManager.isSameRecyleMoney()));
                    //需要修复金额
                    setCurrentAction(ACTION_FIX_AMOUNT);
                    startTransferMonitor();
                    startPoll();
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                    sendTransferAllOfBills();
                } else {
                    //数据正确，开启初始化完成
                    myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the reset packet and leaves currentAction unchanged, so its reply is read by
     * whatever mode is current.
     */
    public void executeReset() {
        sendResetPacket();
    }

    /**
     * 发送事件超时
     */
    @Override
    public void receiverTimeout(BasePacket packet) {
        // The in-flight packet is cleared first so that a late reply is ignored, and then the
        // command that timed out decides the recovery.
        printLog("超时请求  " + packet + "   " + ByteUtils.byteArrayToHexStrLabel(packet.data)+"    currentAction " + currentAction);
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;
        byte sendCode = BVPacketUtils.getCommand(packet.data);

        //如果是初始化阶段
        if (currentAction == ACTION_INIT) {
            //如果是查询阶段的超时
            if (sendCode == BVKey.POLL_STATUS) {
                // Example: with maxRetryCount 20, poll timeouts 1 to 19 each retry after 200 ms,
                // and the 20th posts MSG_INIT_FAIL.
                if (pollEnabled) {
                    retryCount++;
                    if (maxRetryCount <= retryCount) {
                        myHandler.sendEmptyMessage(MSG_INIT_FAIL);
                        return;
                    }
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_RETRY_DELAY);
                } else {
                    // A poll timeout while the loop is off, such as the single probe after a reset
                    // timeout, fails init.
                    myHandler.sendEmptyMessage(MSG_INIT_FAIL);
                }
            } else if (sendCode == BVKey.RESET) {
                // A reset timeout falls back to a single poll, and that poll's reply continues
                // init as usual.
                getPollStatus();
            }
            /*失败*/
            else {
                // Any other timeout during init idles the device and fails init.
                goIntoIDLEMode();
                myHandler.sendEmptyMessage(MSG_INIT_FAIL);
            }
        } else if (currentAction == ACTION_CHECK_CONNECTION) {
            if (sendCode == BVKey.REQUEST_MANUFACTURER_CODE) {
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATE, false));
            }
        } else if (sendCode == BVKey.DISPENSE_MONITOR_STATUS) {
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (sendCode == BVKey.TRANSFER_MONITOR_STATUS) {
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_RETRY_DELAY);
            }
        } else {
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_RETRY_DELAY);
            }
        }
    }

    /**
     * Starts receive mode for a target amount. It configures escrow and the recycling bill type,
     * whose replies continue in handleReceiveResponse, then checks at once whether the balance
     * already covers the target.
     */
    public boolean setReceiverMoney(double needReceiverMoney) {
        setCurrentAction(ACTION_RECEIVE);
        moneyManager.setNeedReceiverMoney(needReceiverMoney);
        setEscrowParameter(true);
        //需要设置面额
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        updateReceiverMoney(needReceiverMoney);
        return true;
    }

    /**
     * A negative target becomes zero. Example: a target of 0 with a balance of 0 posts
     * MSG_RECEIPT_FINISH at once; a target of 20 with a balance of 15 posts nothing.
     */
    public boolean updateReceiverMoney(double needReceiverMoney) {
        if (needReceiverMoney <= 0) {
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(needReceiverMoney);
        }

        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) {
            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
        }
        return true;
    }

    /**
     * Lowers the balance without checking it; isCanConsume is the separate check.
     */
    public boolean consume(double consumerValue) {
        printLog("进行消费：" + consumerValue);
        moneyManager.minusConsumerMoney(consumerValue);
        notifyConsumerMoneyChanged();
        return true;
    }

    /**
     * Example: balance 10 and need 10 gives true; balance 0 and need 0 gives false, because the
     * balance must be positive.
     */
    public boolean isCanConsume(double needConsumerValue) {
        if (needConsumerValue <= moneyManager.getCurrentConsumerMoney() && moneyManager.getCurrentConsumerMoney() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refused while locked; otherwise the lock is taken and held through the refund until idle on
     * finish or error.
     */
    public boolean executeRefundMoney() {
        if (!isCanChangeAction()) {
            printLog("退款失败，状态锁定");
            return false;
        }
        /*已在退款中则直接返回*/
        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            return true;
        }
        lockActionStatus();
        printLog("执行退款");
        return ignoreLockExeRefundMoney();
    }

    //无视锁执行退款步骤
    public boolean ignoreLockExeRefundMoney() {
        // With a zero balance the refund finishes at once. Otherwise an escrow-return command is
        // sent, and decode builds the step plan from that command's reply.
        printLog("调用无视锁退款操作");
        /*已在退款中则直接返回*/
        if (currentAction == ACTION_REFUND) {
            printLog("正在执行退款");
            return true;
        }
        setCurrentAction(ACTION_REFUND);
        if (moneyManager.getCurrentConsumerMoney() == 0) {
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
        } else {
            jamWarned = false;
            refundSteps = null;
            setDecisionOfEscrowAction(false);
        }
        return true;
    }

    /**
     * @param consumerMoney 需要退款的金额
     */
    private void beginRefund(double consumerMoney) {
        // The plan is a list of command codes, each handled as one bill by executeNextRefundStep;
        // a null or empty plan ends the refund with REFUNT_STEP_IS_NULL.
        List<Byte> refundExecuteStepList = moneyManager.getRefundExecuteStepList(consumerMoney);
        printLog("进行退款，当前客户金额为："+moneyManager.getCurrentConsumerMoney()+"   执行的退款步骤为："+(refundExecuteStepList != null? refundExecuteStepList:"空步骤"));
        if (refundExecuteStepList == null || refundExecuteStepList.size() == 0) {
            //进入待命模式，并通知异常
            goIntoIDLEMode();
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, BVKey.REFUNT_STEP_IS_NULL));
        } else {
            printLog("执行退款~~~");
            refundSteps = new ArrayList<>(refundExecuteStepList);
            executeNextRefundStep();

        }
    }

    /*执行下一个退款步骤*/
    private void executeNextRefundStep() {
        // Sends the head step without removing it; the bill events 0x04 or 0x05 remove it once
        // done, so a retry re-sends the same step. An empty list means every step is done and the
        // refund finishes.
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
        } else if (refundSteps.size() == 0) {
            printLog("执行退款完成，无退款任务");
            resetClientData();
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
        } else {
            // Bill types are enabled again before every step.
            setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            byte type = refundSteps.get(0);
            if (type == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
                setDispenseTheNumberOfBills((byte) 1);
            } else if (type == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) {
                setTransferTheNumberOfBills((byte) 1);
            }
        }
    }

    /**
     * Clears only the target amount; the balance is left unchanged.
     */
    public void resetClientData() {
        printLog("清空用户数据");
        moneyManager.setNeedReceiverMoney(0);
    }

    protected boolean setCurrentAction(int action) {
        currentAction = action;
        return true;
    }

    /**
     * 初始化纸币识别器
     */
    public void initBillValidator() {
        // Init always restarts from reset with a fresh retry count; the lock is released by
        // MSG_INIT_FINISH or MSG_INIT_FAIL.
        if (setCurrentAction(ACTION_INIT)) {
            retryCount = 0;
            lockActionStatus();
            sendResetPacket();
        }
    }

    /**
     * 转移所有钞票，先查询回收模块的张数
     */
    public boolean executeTransferAllOfBills() {
        // Refused while locked; the count reply continues in handleTransferResponse.
        if (!isCanChangeAction()) {
            return false;
        }

        setCurrentAction(ACTION_TRANSFER);
        lockActionStatus();

        getTheNumberOfRecyclingBill();

        return true;
    }

    //放入钞票操作
    public boolean openDepositMoney() {
        // Refused while locked; the replies continue in the deposit branch of decode.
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
     * With the three flags cleared, any queued re-poll message does nothing; the two zero bytes
     * disable every bill type, and the lock is released.
     */
    public void goIntoIDLEMode() {
        printLog("停止收取纸币");
        stopPoll();
        stopDispenseMonitor();
        stopTransferMonitor();
        setBillTypeEnableParameter(new byte[]{0x0, 0x0});
        setCurrentAction(ACTION_IDLE);
        unlockActionStatus();
    }

    /**
     * Disables bill types without leaving the current mode or stopping any loop.
     */
    public void stopReceiveBill() {
        setBillTypeEnableParameter(new byte[]{0x0, 0x0});
    }


    /*开启查询循环*/
    private void startPoll() {
        // Sends the first poll at once; later polls come from the reply and timeout handlers.
        pollEnabled = true;
        getPollStatus();
    }

    private void startTransferMonitor() {
        transferMonitorEnabled = true;
        getTransferMonitorStatus();
    }

    /**
     * Also clears the retry count, so a later init starts counting timeouts from zero.
     */
    private void stopPoll() {
        retryCount = 0;
        pollEnabled = false;
    }

    private void startDispenseMonitor() {
        dispenseMonitorEnabled = true;
        getDispenseMonitorStatus();
    }

    private void stopDispenseMonitor() {
        dispenseMonitorEnabled = false;
    }

    private void enableTransferMonitor() {
        transferMonitorEnabled = true;
    }

    private void stopTransferMonitor() {
        transferMonitorEnabled = false;
    }

    @Override
    public String getPollStatus() {
        // Removing queued POLL_STATUS messages before sending keeps a direct call and a pending
        // delayed retry from putting two polls in flight; the two monitor overrides below do the
        // same for their codes.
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
     * Runs a full init as the connection test, so the outcome arrives through the init finish and
     * fail messages.
     */
    public boolean testConnectionOfMachine() {
        //如果处于锁定状态，则不执行
        if (!isCanChangeAction()) {
            return false;
        }
        initBillValidator();
        return true;
    }

    /**
     * Runs on the main thread for every message posted here and turns internal outcomes into
     * listener calls. Refund and transfer outcomes call goIntoIDLEMode first, so the loops stop
     * and the lock clears before listeners run. It returns true for every message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();
            setCurrentAction(ACTION_IDLE);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication(true);
            }
            if (devicesInitListener != null) {
                devicesInitListener.initSuccess(this);
                devicesInitListener.initFinish(this);
            }
        }
        else if (msg.what == MSG_COMMUNICATION_STATE) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((boolean) msg.obj);
            }

            if (devicesInitListener != null) {
                if ((boolean) msg.obj) {
                    devicesInitListener.initSuccess(this);
                    devicesInitListener.initFinish(this);
                } else {
                    devicesInitListener.initFail(this);
                }
            }
        } else if (msg.what == BVKey.POLL_STATUS) {
            //开启循环查询
            if (pollEnabled) {
                getPollStatus();
            }
        } else if (msg.what == BVKey.DISPENSE_MONITOR_STATUS) {
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == BVKey.TRANSFER_MONITOR_STATUS) {
            //开启循环查询
            if (transferMonitorEnabled) {
                getTransferMonitorStatus();
            }
        } else if (msg.what == MSG_REFUND_FINISH) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundFinish();
            }

            /*回调退款成功*/
            if (refundListener != null) {
                // Refunded amount is target minus what remains. Example: refundMoney(50) with
                // balance 0 at finish reports 50; with 10 left it reports 40.
                refundListener.refundSuccess(this, (int) (refundTotalAmount - moneyManager.getCurrentConsumerMoney()));
            }

        } else if (msg.what == MSG_REFUND_ERROR) {
            goIntoIDLEMode();
            if (bvActionListener != null) {
                bvActionListener.refundError((int) msg.obj);
            }

            /*回调退款失败  返回应有退款，实际退款金额*/
            if (refundListener != null) {
                // Passes the error code, the target and the amount actually paid out.
                refundListener.refundError(this, (int) msg.obj, refundTotalAmount, refundTotalAmount - moneyManager.getCurrentConsumerMoney());
            }

        } else if (msg.what == MSG_RECEIPT_FINISH) {/*用户金额到达所需接收的金额*/
            if (bvActionListener != null) {
                Log.d("TAG", "发送接收完成消息  receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_FAIL) {
            unlockActionStatus();
            printLog("回调初始化失败方法");
            if (bvInfoListener != null) {
                bvInfoListener.initError();
            }
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication(false);
            }

            if (devicesInitListener != null) {
                devicesInitListener.initFail(this);
            }
        } else if (msg.what == MSG_CONSUMER_CHANGED) {
            if (bvChangeOfConsumerMoneyListener != null) {
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // During a refund the lock stays held, since the refund is still running.
            if (currentAction != ACTION_REFUND) {
                unlockActionStatus();
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((int) msg.obj);
            }
        } else if (msg.what == MSG_NONE) {
            //暂没事件进行操作
        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_REINIT) {
            // Repair ends here: idle, report initFinish, then re-run init through the connection
            // test.
            goIntoIDLEMode();
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
            /*查询确认是否可用*/
            testConnectionOfMachine();
        } else if (msg.what == MSG_REFUND_FAIL_NOTICE) {
            unlockActionStatus();
            if (bvActionListener != null) {
                bvActionListener.refundError(0);
            }
        } else if (msg.what == MSG_COMMUNICATION_STATE) {
            if (bvInfoListener != null) {
                bvInfoListener.isCanCommunication((boolean) msg.obj);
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
        }
        /*回收模块数据变化*/
        else if (msg.what == MSG_RECYCLING_CHANGED) {
            if (bvChangeOfRecyclingModuleListener != null) {
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
            }
        }
        /*执行下一个退款步骤*/
        else if (msg.what == MSG_NEXT_REFUND_STEP) {
            executeNextRefundStep();
        }else if (msg.what == MSG_MONEY_RECEIVED) {
            if (receiveListener != null) {
                receiveListener.receivedMoneySuccess(this, CashDevicesManager.CURRENCY_TYPE_BILL, Double.valueOf(msg.obj + ""));
            }
        }
        else if (msg.what == MSG_MONEY_RECEIVING) {
            if (receiveListener != null) {
                receiveListener.receivingMoney(this, Double.valueOf(msg.obj + ""));
            }
        }
        else if (msg.what == MSG_MONEY_REJECTED) {
            if (receiveListener != null) {
                BR2300RejectionMsg rejectMsg = (BR2300RejectionMsg) msg.obj;
                receiveListener.rejectionMoney(this, rejectMsg.type, rejectMsg.money);
            }
        }
        return true;
    }

    //获取当前回收模块的纸币张数
    public int getNumberOfReceivingModule() {
        return moneyManager.getNumberOfStack();
    }

    //获取当前回收模块的纸币金额数
    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }

    /**
     * @return 回收模块的最大容量
     */
    public int getMaxCapacityOfReceivingModule() {
        return moneyManager.getMaxCapacity();
    }


    public double getCurrentConsumerMoney() {
        return moneyManager.getCurrentConsumerMoney();
    }

    /**
     * 获取当前钱箱金额
     *
     * @return
     */
    public double getAmountOfMoneyBox() {
        return moneyManager.getAmountOfMoneyBox();
    }

    /**
     * 清空流通余额，钞票到钱箱，并清空退款资金
     *
     * @return
     */
    public boolean clearToCashBox() {
        return moneyManager.clearToCashBox();
    }

    /**
     * The lock is one volatile flag, so a change on one thread is seen by the next check on
     * another; checking and setting remain separate steps.
     */
    protected void lockActionStatus() {
        printLog("加锁");
        lockStatus = true;
    }

    public void unlockActionStatus() {
        printLog("解锁");
        lockStatus = false;
    }

    //是否可以改变操作
    protected boolean isCanChangeAction() {
        return !lockStatus;
    }

    /**
     * Opens the serial port with the settings from setInitParse, then starts init.
     */
    @Override
    public void initDevice() {
        init(serialportPath, baudrate);
        initBillValidator();
    }

    @Override
    public boolean isInitDevices() {
        return isInitFinish();
    }

    @Override
    public void checkConnected() {
        testConnectionOfMachine();
    }

    @Override
    public void setInitParse(String serialportPath, int baudrate) {
        this.serialportPath = serialportPath;
        this.baudrate = baudrate;
    }

    @Override
    public void releaseDevice() {
        release();
    }

    @Override
    public String getDevicesName() {
        return DevicesConstant.DEVICES_NAME_BR2300;
    }

    protected DevicesInitListener devicesInitListener;

    @Override
    public void setDevicesInitListener(DevicesInitListener devicesInitListener) {
        this.devicesInitListener = devicesInitListener;
    }

    private ReceiveEvenListener receiveListener;

    /**
     * Same setup as setReceiverMoney but without a target amount; the lock is not checked.
     */
    @Override
    public void startReceive() {
        setCurrentAction(ACTION_RECEIVE);
        setEscrowParameter(true);
        //需要设置面额
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
    }

    @Override
    public void stopReceive() {
        goIntoIDLEMode();
    }

    /**
     * 拒绝接收当前纸币
     */
    @Override
    public void rejectionMoney(int type, double amount) {
        // Returns the escrowed bill and reports it to the receive listener with the caller's type
        // and amount.
        setDecisionOfEscrowAction(false);
        myHandler.sendMessage(myHandler.obtainMessage(MSG_MONEY_REJECTED, new BR2300RejectionMsg(type, amount)));
    }

    /**
     * Accepts the escrowed bill; its arrival event then books it.
     */
    @Override
    public void receiveMoney() {
        setDecisionOfEscrowAction(true);
    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener receiveEvenListener) {
        this.receiveListener = receiveEvenListener;
    }

    @Override
    public double getCashTheAmount() {
        return moneyManager.getAmountOfMoneyBox();
    }

    //当前退款目标总金额
    private double refundTotalAmount = 0;
    private RefundEvenListener refundListener;

    @Override
    public void refundMoney(double refoundMoney) {
        // The target is truncated to a whole number while the balance gets the exact amount.
        // Example: refundMoney(12.5) keeps 12 as the target and 12.5 as the balance, so a full
        // refund reports 12 - 0 = 12.
        refundTotalAmount = (int) refoundMoney;
        moneyManager.clearConsumerMoney();
        moneyManager.addConsumerMoney(refoundMoney);
        executeRefundMoney();
    }

    @Override
    public double getBalance() {
        return getAmountOfReceivingModule();
    }

    @Override
    public double calcRefundAmount(double money) {
        return moneyManager.calcBalanceOfRefund(money);
    }

    @Override
    public void setRefundEvenListener(RefundEvenListener refundEvenListener) {
        refundListener = refundEvenListener;
    }

    @Override
    public double getChangeTheAmount() {/* 获取流通金额*/
        return moneyManager.getAmountOfStack();
    }

    /**
     * Carries the rejection type and amount through Message.obj to the MSG_MONEY_REJECTED handler.
     */
    public class BR2300RejectionMsg {
        public int type;
        public double money;

        public BR2300RejectionMsg(int type, double money) {
            this.type = type;
            this.money = money;
        }
    }

    protected BVActionListener bvActionListener;
    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;
    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;
    protected BVInfoListener bvInfoListener;

    /**
     * Outcome callbacks, always called from handleMessage on the main thread.
     */
    public interface BVActionListener {

        //用户需收取金额已达到
        void receiptFinish();

        /**
         * 收取纸币出现异常
         *
         * @param code 错误码
         */
        void receiptFail(int code);

        //退款完成
        void refundFinish();

        /**
         * 退款操作出现异常或者错误
         *
         * @param code 错误码
         */
        void refundError(int code);

        void transferFinish();

        void transferError(int code);

        //其他异常情况
        void exceptionStatusListener(int code);
    }

    public interface BVChangeOfConsumerMoneyListener {
        //客户金额发生变化
        void changeMoneyOfConsumer(double consumerValue);
    }

    public interface BVChangeOfRecyclingModuleListener {
        //回收模块数据发生变化
        void dataChange(double inTotal, int inCount);
    }

    public interface BVInfoListener {
        //是否可以进行通信
        public void isCanCommunication(boolean isCan);

        //初始化完成
        public void initFinish();

        public void initError();
    }

    //-------------------设置监听器---start-----------------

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
    //-------------------设置监听器---end-----------------

    @Override
    public void release() {
        // Releases the base class and the money manager, then drops the four BV listeners; the
        // receive, refund and init listeners stay set.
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
     * 设置可收钞面额类型
     *
     * @param high
     * @param low
     */
    public void setReceiverMoneyType(byte high, byte low) {
        // Passes the two type bytes unchanged to the money manager.
        moneyManager.setReceiverMoneyType(high, low);
    }

    public boolean setSaveOnlyReceiverMoneyType(boolean isSaveProfit) {
        return moneyManager.setSaveOnlyReceiverMoneyType(isSaveProfit);
    }

    public boolean isSaveOnlyReceiverMoneyType() {
        return moneyManager.isSaveOnlyReceiverMoneyType();
    }

    public boolean setOpenEasyInto(boolean openEasyInto) {
        return moneyManager.setOpenEasyInto(openEasyInto);
    }

    public boolean isOpenEasyInto() {
        return moneyManager.isOpenEasyInto();
    }

    public boolean setCurrentReceiverMoneyType(int currentReceiverMoneyType) {
        return moneyManager.setCurrentReceiverMoneyType(currentReceiverMoneyType);
    }

    public String[] getBillTypeLabel() {
        return billInfo.getBillTypeLabel();
    }
}
