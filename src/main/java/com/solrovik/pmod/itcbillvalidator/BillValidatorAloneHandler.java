/*
 * Drives a bill validator with a recycling module in stand-alone mode. Each public entry point
 * sets currentAction and sends a first command. decode then routes every device reply by that
 * action and by the command it answers, and sends the next command in a chain. Polling and the
 * transfer and dispense monitors repeat every 120 ms through main-looper handler messages while
 * their enable flags are set. Poll replies are parsed into bill events that update
 * BVMoneyManager's customer balance, local recycler stack and cash box, and results reach the
 * listeners only through handleMessage.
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
 * 单机模式下 处理逻辑
 */

public class BillValidatorAloneHandler extends BaseBillValidator implements Handler.Callback{
    /**
     * Limit on consecutive poll timeouts during init. A poll reply resets retryCount, so the 20th
     * timeout in a row (retryCount reaching 20) reports init failure, after at most 19 re-sent
     * polls.
     */
    private int maxRetryCount = 20; //初始化最大访问数

    /**
     * Values of currentAction. decode and receiverTimeout branch on them to decide how a reply or
     * a timeout is handled.
     */
    int ACTION_CONNECTION_TEST = 1000;

    int ACTION_IDLE = 1001; //空闲状态 没有任何动作

    int ACTION_INIT = 1002; //初始化纸币器状态
    int ACTION_RECYCLING_REFILL = 1003; //修复回收模块数据
    int ACTION_RECEIVE_MONEY = 1004; //接收现金

    int ACTION_REFUND = 1006; //需要退款

    int ACTION_TRANSFER_ALL = 1007; //将金额转入到钱箱
    int ACTION_RESERVED = 1008; //暂无功能
    int ACTION_DEPOSIT = 1009; //存款


    /**
     * Set while a bill or a refund is being settled and cleared when it settles or the device goes
     * idle. executeRefundMoney, executeTransferAllOfBills, openDepositMoney and
     * testConnectionOfMachine refuse to start while it is set. Volatile, so a read on another
     * thread sees the latest write.
     */
    protected volatile boolean lockStatus = false;     // 防重点击

    protected BVActionListener bvActionListener; //操作监听
    protected BVInfoListener bvInfoListener; //信息监听

    protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener; //回收器变化监听
    protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener; // 消费者变化监听

    /**
     * Handler on the main looper with this object as callback. Scheduled queries, delayed steps
     * and every listener callback run on the main thread through handleMessage.
     */
    protected Handler myHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Selects the reply handler in decode and the timeout branch in receiverTimeout. It is changed
     * only through setCurrentAction.
     */
    private int currentAction; //当前动作

    private BVMoneyManager moneyManager; //纸币处理信息管理者

    /**
     * Count of consecutive poll timeouts during init. It is compared with maxRetryCount and
     * cleared by a poll reply, by resetPolling and by initBillValidator.
     */
    private int retryCount; //重试次数

    private BVInfo billInfo; //纸币器信息
    /**
     * While one of these flags is set, each reply to the matching query schedules the same query
     * again after POLL_INTERVAL. Clearing the flag ends that loop at its next reply or handler
     * message.
     */
    private boolean pollEnabled;//轮询状态
    private boolean transferMonitorEnabled;
    private boolean dispenseMonitorEnabled;

    /**
     * Last rolling sequence byte seen in a poll, transfer-monitor or dispense-monitor reply. The
     * difference between it and the new byte gives the number of new entries in the reply, and a
     * new byte of 0 resets it.
     */
    private int lastPollCode;
    private int lastRefundCode;
    private int lastTransferCode;

    /**
     * When set, a bill that reaches position 1 during receiving is counted into the local recycler
     * stack instead of the cash box.
     */
    private boolean transferToRecycling; //是否转入回收单元

    /**
     * Bill taken off the local recycler stack when a poll reports a pop (position 3). It is held
     * until position 4 hands it to the customer or position 5 moves it to the cash box.
     */
    private BVRecyclingBillItem popupItem;// 弹出纸币

    /**
     * Queue of one-bill commands, dispense or transfer, for the running refund. runNextRefundStep
     * sends the head, and a poll event at position 4 or 5 removes it. The field is null until the
     * escrow-decision reply of a refund builds the queue.
     */
    private ArrayList<Byte> refundSteps; //执行退款的指令

    private boolean refundPending = false;
    /**
     * Asks for the head refund step to be sent again. It is consumed when a poll reports device
     * status 0 during a refund.
     */
    private boolean refundRetryNeeded; //退款需要再次执行标志
    private int defaultStepLimit = 5;
    /**
     * The first status 51 in a monitor reply only sets this flag and a retry. A second 51 while it
     * is set aborts the refund with error code 1. It is cleared at the start of each refund.
     */
    private boolean refundWarned; //退款执行中 遇到故障

    /**
     * Delay between a reply and the next query of the same kind, and between poll retries after a
     * timeout.
     */
    private static final int POLL_INTERVAL = 120; //轮询间隔（毫秒）

    /**
     * Message codes posted to myHandler and dispatched in handleMessage. The poll and monitor
     * query commands from BVKey are also used as message codes, to schedule the next query.
     */
    private static final int MSG_INIT_FINISH = 20001;
    private static final int MSG_INIT_ERROR = 20002;
    private static final int MSG_RESET_DONE = 20003;

    private static final int MSG_IGNORED = 30001;
    private static final int MSG_GO_IDLE = 30002;
    private static final int MSG_REFUND_ERROR_ZERO = 30003;
    private static final int MSG_COMMUNICATION_STATUS = 30004;
    private static final int MSG_EXCEPTION_STATUS = 30005;
    private static final int MSG_TRANSFER_FINISH = 30006;
    private static final int MSG_TRANSFER_ERROR = 30007;
    private static final int MSG_CONTINUE_STEPS = 30008;
    private static final int MSG_RECEIPT_FINISH = 2000;
    private static final int MSG_RECEIPT_FAIL = 2001;
    private static final int MSG_REFUND_ERROR = 2002;
    private static final int MSG_REFUND_FINISH = 2003;
    private static final int MSG_CONSUMER_MONEY_CHANGE = 2004;
    private static final int MSG_RECYCLING_CHANGE = 2005;

    //-----------------------------####常量提供的错误码###---------------------------------
    public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101;// 接收金额过大           （单机、联网模式）
    /**
     * Codes passed to BVActionListener.receiptFail through MSG_RECEIPT_FAIL. 101 means the bill
     * failed the amount check, 103 means a bill was inserted during a refund, and 104 means a
     * deposit was refused because the manager reports full.
     */
    public static final int RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102;//不能找零                        （单机、联网模式）
    public static final int RECEIPT_FAIL_CODE_NO_RECEIVER = 103;//未设置收款                        （单机、联网模式）
    public static final int RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104;//回收柜满               （单机、联网模式）

    /**
     * Creates its own BVMoneyManager and an empty BVInfo. The bill values read from billInfo are
     * filled only by the init query chain, so they hold real values only after initBillValidator
     * has completed.
     */
    public BillValidatorAloneHandler(Context context) {
        super(context);
        moneyManager = new BVMoneyManager(context);
        billInfo = new BVInfo();
    }

    @Override
    public void decode(byte[] data) {
        // Payload of the reply, passed to the handlers below. The response command byte is read
        // from the raw frame.
        byte[] packetData = BVPacketUtils.getPacketData(data);
        // A reply with no queued request is dropped without calling finishMsg, because routing
        // needs the command that was sent.
        if (currentSendQueuePacket == null) {
            printLog("未找到发送原始发送数据");
            return;
        }
        byte queuePacketCommand = BVPacketUtils.getCommand(currentSendQueuePacket.data);
        byte responseCommand = BVPacketUtils.getCommand(data);
        // Checked before the action dispatch and for every action: once the recycler accepts its
        // bill type, the type is read back.
        if (queuePacketCommand == BVKey.SET_RECYCLING_BILL_TYPE && responseCommand == BVKey.ACK_MESSAGE) {
            printLog("设置回收器接收类型成功");
            // 获取回收器信息
            getRecyclingBillType();
        }
        printLog("当前ACTION  : " + currentAction);
        // Routing goes by current action and then by the command that was sent. ACK and NAK
        // replies are told apart only by responseCommand.
        if (currentAction == ACTION_INIT) {
            handleInfoResponse(packetData, queuePacketCommand, responseCommand);
        } else if (currentAction == ACTION_RECEIVE_MONEY) {
            handleSetupResponse(packetData, queuePacketCommand, responseCommand);
        } else if (currentAction == ACTION_REFUND) {
            // During a refund, the reply to the 26 sent at its start starts the dispense plan,
            // built from the customer money at that moment. A 26 for a bill inserted later does not.
            if (queuePacketCommand == BVKey.DECISION_OF_ESCROW_ACTION && refundSteps == null) {
                startRefund(moneyManager.getCurrentConsumerMoney());
            } else {
                handleRefundResponse(packetData, queuePacketCommand, responseCommand);
            }
        } else if (currentAction == ACTION_TRANSFER_ALL) {
            handleTransferResponse(packetData, queuePacketCommand, responseCommand);
        } else if (currentAction == ACTION_CONNECTION_TEST) {
            // 11：查询制造商代码
            if(queuePacketCommand == BVKey.REQUEST_MANUFACTURER_CODE){
                // Any reply to the manufacturer-code query counts as working communication. The
                // timeout path in receiverTimeout reports false.
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS,true));
            }
        }else if(currentAction == ACTION_DEPOSIT){
            // Deposit setup chain: the escrow ACK enables the bill types, that ACK reads them
            // back, and the read-back starts polling. A NAK at either step stops the chain here.
            if (queuePacketCommand == BVKey.SET_ESCROW_PARAMETER){
                if(responseCommand == BVKey.ACK_MESSAGE){
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                }
            } else if (queuePacketCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER){
                if (responseCommand == BVKey.ACK_MESSAGE){
                    getBillTypeEnableParameter();
                }
            }else if(queuePacketCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER){
                startPolling();
            }else if (queuePacketCommand == BVKey.POLL_STATUS){ //轮询状态
                parseBillEvents(packetData);
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_INTERVAL);
                }
            }
        }else if(currentAction == ACTION_RECYCLING_REFILL){
            // Recycler refill, entered from init when the local stack disagrees with the device.
            // The transfer monitor and polling run until the monitor reports status 34.
            if (queuePacketCommand == BVKey.TRANSFER_MONITOR_STATUS){ //金额转移监控
                parseTransferSteps(packetData);
                if (transferMonitorEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_INTERVAL);
                }
            }else if (queuePacketCommand == BVKey.POLL_STATUS) {
                parseBillEvents(packetData);
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_INTERVAL);
                }
            }
        }

        // Called after every routed response, with the sent command's numeric value as text.
        // Commands queued by the handlers above are issued before this call.
        finishMsg(queuePacketCommand + "");
    }

    /**
     * 处理将金额转入钱箱返回
     */
    private void handleTransferResponse(byte[] data, byte queuePacketCommand, byte responseCommand) {
        // Transfer-all chain started by executeTransferAllOfBills: count query, then enable bill
        // types and transfer all, then polling and the transfer monitor until status 34.
        if (queuePacketCommand == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) { //回收模块纸币数量
            // A recycler count of 0 finishes at once, with no transfer command sent.
            if (data[0] == 0) {
                myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
            } else {// 先使能接收纸币
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
                sendTransferAllOfBills();
            }
        } else if (queuePacketCommand == BVKey.TRANSFER_ALL_OF_BILLS) {
            // Only an ACK starts the loops. After a NAK the action stays at transfer-all with no
            // loop running.
            if (responseCommand == BVKey.ACK_MESSAGE) {
                // 开启接收轮询
                startPolling();
                //启动金额转移监控
                startTransferMonitor();
            }
        } else if (queuePacketCommand == BVKey.POLL_STATUS) {
            parseBillEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_INTERVAL);
            }
        } else if (queuePacketCommand == BVKey.TRANSFER_MONITOR_STATUS) {
            parseTransferSteps(data);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(queuePacketCommand, POLL_INTERVAL);
            }
        }
    }

    private void handleRefundResponse(byte[] data, byte queuePacketCommand, byte responseCommand) {
        // Polling and both monitors start on any reply, ACK or NAK. A NAK only marks the step for
        // re-sending, which happens when a poll later reports device status 0.
        if (queuePacketCommand == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) { //出钞
            startPolling();
            startTransferMonitor();
            startDispenseMonitor();
            if (responseCommand == BVKey.ACK_MESSAGE) {
                printLog("发送退款指令成功~");
            } else if (responseCommand == BVKey.NAK_MESSAGE) {
                printLog("发送退款指令失败~");
                refundRetryNeeded = true;
            }
        } else if (queuePacketCommand == BVKey.DISPENSE_MONITOR_STATUS) { //出钞监控
            parseRefundSteps(data);
            if (dispenseMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(queuePacketCommand, POLL_INTERVAL);
            }
        } else if (queuePacketCommand == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) { //转移纸币
            startPolling();
            startTransferMonitor();
            if (responseCommand == BVKey.ACK_MESSAGE) {
                printLog("发送转移金额指令成功~");
            } else if (responseCommand == BVKey.NAK_MESSAGE) {
                printLog("发送转移金额指令失败~");
                refundRetryNeeded = true;
            }
        } else if (queuePacketCommand == BVKey.POLL_STATUS) {
            parseBillEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(queuePacketCommand, POLL_INTERVAL);
            }
        } else if (queuePacketCommand == BVKey.TRANSFER_MONITOR_STATUS) {
            parseTransferSteps(data);
            if (transferMonitorEnabled) {
                myHandler.sendEmptyMessageDelayed(queuePacketCommand, POLL_INTERVAL);
            }
        }
    }

    private void parseRefundSteps(byte[] data) {
        int code = ByteUtils.byteToPositive(data[0]);
        // A code of 0 resets the counter, so the next nonzero code is counted from zero.
        if (code == 0) {
            lastRefundCode = 0;
            return;
        }
        // An unchanged code means no new steps since the last reply.
        if (code != 0&&lastRefundCode == code) {
            return;
        }
        // 需要处理的步骤数
        int seq;
        // Counter wrap: with last code 252 and new code 3, seq = 255 - 252 + 3 = 6. Otherwise last
        // 4 and code 7 give 3. A code lower than the last one outside this window gives a negative
        // count, so no entries are read, but the code is still stored.
        if (lastRefundCode >= 250&& code <= 10) {
            seq = 255 - lastRefundCode + code;
        } else {
            seq = code - lastRefundCode;
        }
        printLog("解析退款步骤，当前处理码：" + code + "  需要处理步骤 " + seq);
        // At most six entries are read per reply. For example, last 0 and code 20 give 20, which
        // is cut to 6.
        if (seq > 6) {
            seq = 6;
        }
        lastRefundCode = code;
        // Monitor entries are one status byte each, starting at data[1].
        for (int i = 0; i < seq; i++) {
            byte status = data[i + 1];
            if (status == 0 || status == 17) {
                continue;
            }
            // Status 34 ends the current step: the dispense monitor stops and the next step runs
            // 400 ms later through MSG_CONTINUE_STEPS.
            if (status == 34) {
                stopDispenseMonitor();
                myHandler.sendEmptyMessageDelayed(MSG_CONTINUE_STEPS, 400);
            } else {
                if (status == 51) {
                    // A second 51 in the same refund aborts it through MSG_REFUND_ERROR, which
                    // also returns to idle.
                    if (refundWarned) {
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                    } else {
                        refundWarned = true;
                        refundRetryNeeded = true;
                    }
                }
            }
        }
    }

    /**
     * 解析金额转入钱箱
     */
    private void parseTransferSteps(byte[] data) {
        int code = ByteUtils.byteToPositive(data[0]);
        // The transfer monitor uses the same sequence rules as the dispense monitor: wrap window
        // up to code 10 and at most six one-byte entries.
        if (code == 0) { //可能系统初始化  需要将状态码恢复初始值  以便转入的时候处理
            lastTransferCode = 0;
            return;
        }
        if (code != 0&&lastTransferCode == code) {
            return;
        }
        // 需要处理的步骤数
        int seq;
        if (lastTransferCode >= 250&& code <= 10) {
            seq = 255 - lastTransferCode + code;
        } else {
            seq = code - lastTransferCode;
        }

        printLog("当前处理码：" + code + "  需要处理步骤 " + seq);
        if (seq > 6) {
            seq = 6;
        }
        lastTransferCode = code;
        for (int i = 0; i < seq; i++) {
            byte status = data[i + 1];
            printLog("当前状态码：" + status);
            if (status == 0 || status == 17) {
                continue;
            }
            // What follows status 34 depends on the action. Transfer-all finishes after 600 ms.
            // Refill clears the local stack and ends init through MSG_RESET_DONE after 800 ms. A
            // refund continues with its next step after 600 ms.
            if (status == 34) { //金额转移完成
                printLog("金额转移完成");

                stopTransferMonitor(); //关闭金额转移监控
                if (currentAction == ACTION_TRANSFER_ALL) { //如果是全部转移到钱箱
                    if (moneyManager.hasNumberOfStack()) {
                        printLog("执行全部完成，但是本地回收站有数据，金额为：" + moneyManager.getAmountOfStack());
                    }
                    myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
                } else if (currentAction == ACTION_RECYCLING_REFILL) {//如果为金额修复
                    printLog("金额修复完毕");
                    moneyManager.clearStack();
                    notifyRecyclingChanged();
                    myHandler.sendEmptyMessageDelayed(MSG_RESET_DONE, 800);
                } else {
                    myHandler.sendEmptyMessageDelayed(MSG_CONTINUE_STEPS, 600);
                }
            } else {
                if (status == 51) {
                    // Status 51 counts toward a refund failure only during a refund; in other
                    // actions it is ignored.
                    if (currentAction == ACTION_REFUND) {
                        if (refundWarned) {
                            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
                        } else {
                            refundWarned = true;
                            refundRetryNeeded = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析纸币事件
     */
    private void parseBillEvents(byte[] data) {
        // Same sequence rules as the monitors, but each event is two bytes and the wrap window
        // only covers new codes up to 5.
        int code = ByteUtils.byteToPositive(data[0]); //获取处理码
        if (code == 0) {
            lastPollCode = 0;
            return;
        }
        if (code != 0&&lastPollCode == code) { //用来处理卡顿、 假死操作 数值没发生变化
            return;
        }
        int seq;
        if (lastPollCode >= 250 && code <= 5) {
            seq = 255 - lastPollCode + code;
        } else {
            seq = code - lastPollCode;
        }

        if (seq > 6) {
            seq = 6;
        }
        printLog("当前处理码：" + code + "  需要处理步骤 " + seq);
        lastPollCode = code;

        // Event pairs start at data[1]. With seq 3, pairs are read at indices 1-2, 3-4 and 5-6.
        for (int i = 1; i < seq * 2 + 1; i += 2) { //每个事件占两个字节：位置 + 事件
            byte position = data[i];
            byte event = data[i + 1];
            // Position 0 with event 1..16 is a bill held in escrow. The event is the 1-based bill
            // type, so event 3 reads billInfo slot 2. The lock taken here is released later by a
            // stack event, a refusal message or device status 5.
            if (position == 0 && event > 0 && event <= 16) { //纸币接收到
                lockActionStatus();
                // 尝试将接收到的金额转入钱箱，如果失败 转入回收单元 另行处理
                transferToRecycling = false;
                double money = billInfo.getBillTypeItem(event - 1);
                // The amount check runs first and applies in every action.
                if (!BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), moneyManager.getReceiverMoneyType(), money)) {
                    setDecisionOfEscrowAction(false);
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
                } else if (currentAction == ACTION_REFUND) {
                    printLog("当前为退款状态，不接收纸币");
                    setDecisionOfEscrowAction(false); //不接受接收
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));

                    if (moneyManager.getCurrentConsumerMoney() > 0) {  //如果客户金额大于0 先退款，然后重复接收
                        refundRetryNeeded = true;
                    }
                } else if (currentAction == ACTION_DEPOSIT) { //如果存款
                    // Deposit accepts only bills whose type equals the recycler's current
                    // denomination type, and refuses everything when the manager reports full.
                    if (moneyManager.isFull()) {
                        setDecisionOfEscrowAction(false);
                        myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
                    } else {
                        if (event == moneyManager.getCurrentReceiverMoneyType()) {
                            transferToRecycling = false;
                            // 同意接收
                            setDecisionOfEscrowAction(true);
                        } else {
                            //不允许接收
                            setDecisionOfEscrowAction(false);
                        }
                    }
                } else { //收款
                    decideAcceptBill(event, money);
                }
            } else if (position == 1 && event > 0 && event <= 16) {  //纸币进入钱箱
                double money = billInfo.getBillTypeItem(event - 1);
                // Position 1 is a bill stacked into the cash box. Only receiving adds it to the
                // customer balance, before the completion check, so a bill that covers the
                // remainder reports receipt finish at once.
                if (currentAction == ACTION_RECEIVE_MONEY) { //收款

                    addCurrentConsumerMoney(money); //增加消费者金额

                    if (transferToRecycling) { //转入回收器
                        pressMoneyOfRecylingModule(event,money);
                    } else {
                        moveToMoneyBox(money); //转入钱箱
                    }
                    //是否已经接收到足够的钱
                    if(moneyManager.isReceiveMoneyComplete()){
                        myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                    }

                    // Receiving releases the lock taken at escrow.
                    unlockActionStatus();
                } else if (currentAction == ACTION_DEPOSIT) { //存款
                    if (transferToRecycling) {//转入回收器
                        pressMoneyOfRecylingModule(event,money);
                    }
                } else if (currentAction == ACTION_REFUND && refundPending) {//在退款中，金额进入钱箱后才能进行第二次退款
                    refundPending = false;
                    startRefund(moneyManager.getCurrentConsumerMoney());
                }
                printLog("将钱转入钱箱 ："+money+"，是否调整为转入回收模块:"+transferToRecycling+"    当前客户金额"+moneyManager.getCurrentConsumerMoney()+"   当前回收模块数据："+moneyManager.getReceivingModuleData());
            } else if (position == 2 && event > 0 && event <= 16) { //纸币进入回收模块
                 double money = billInfo.getBillTypeItem(event-1);
                if (currentAction == ACTION_RECEIVE_MONEY) { // 收款

                    pressMoneyOfRecylingModule(event,money);

                    addCurrentConsumerMoney(money);

                    if(moneyManager.isReceiveMoneyComplete()){
                        myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
                    }
                } else if (currentAction == ACTION_DEPOSIT) { //存款
                    pressMoneyOfRecylingModule(event,money);
                }
                unlockActionStatus();
                printLog("将钱转入回收模块 ："+money+"    当前客户金额"+moneyManager.getCurrentConsumerMoney()+"   当前回收模块数据："+moneyManager.getReceivingModuleData());
            } else if (position == 3 && event == 0) {
                // 从回收模块出栈
                popupItem = moneyManager.popupMoney();
                notifyRecyclingChanged();
                lockActionStatus();
            } else if (position == 4 && event == 0) {
                // 出栈的纸币已返回给客户
                if(popupItem != null){
                    //当前金额减去钱
                    moneyManager.minusConsumerMoney(popupItem.money);
                    // Position 4 hands the popped bill to the customer: its value leaves the
                    // balance, and during a refund the head step counts as done.
                    printLog("将金额返回给客户  "+popupItem.money);
                    if(currentAction == ACTION_REFUND && refundSteps != null && refundSteps.size() >0){
                        refundSteps.remove(0);
                    }
                    popupItem = null;
                    notifyRecyclingChanged();
                    // Reports the new balance to the consumer-money listener.
                    parseBuffer();
                }else {
                    printLog("本地栈数据转移出错");
                }
                // Released even when no popped bill was recorded.
                unlockActionStatus();
            } else if (position == 5) { //从回收模块转入钱箱
                if(popupItem != null){
                    // Position 5 moves the popped bill to the cash box without touching the
                    // customer balance.
                    moveToMoneyBox(popupItem.money);
                    printLog("从回收模块转入钱箱  "+popupItem.money);
                    if(currentAction == ACTION_REFUND && refundSteps != null && refundSteps.size()>0){
                        refundSteps.remove(0);
                    }
                    popupItem = null;
                }else {
                    printLog("出现异常，出栈对象为null");
                }
                unlockActionStatus();
            } else if (position == -1) {  // 设备状态事件
                printLog("FF指令 "+event);
                if (event == 0) { //正常状态
                    //又重新退款需要
                    if(currentAction == ACTION_REFUND && refundRetryNeeded){
                        printLog("需要再进行退款");
                        refundRetryNeeded = false;
                        runNextRefundStep();
                    }
                } else if (event == 5) {
                    // Status 5 only releases the lock.
                    unlockActionStatus(); //重置锁定 防锁住操作
                }

                //错误信息提示
                else if (event >= 0 && event <= 11) { //设备错误码
                    // Reached only for 1..4 and 6..11, since 0 and 5 are taken above. Each is
                    // reported to exceptionStatusListener, and 2 during a refund also flags the
                    // current step for re-sending.
                    if(event == 2 && currentAction == ACTION_REFUND){
                        refundRetryNeeded = true;
                    }
                    unlockActionStatus();//重置锁定
                    myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, Integer.valueOf(event)));
                } else if (event == -1 && currentAction == ACTION_TRANSFER_ALL) {
                    // 暂不处理
                }
            }
        }
    }
    //软件层控制是否接收
    private void decideAcceptBill(int number,double realAmount) {
        //当前已经接收到的钱已经足够
        if (moneyManager.isReceiveMoneyComplete()) {
            // When the balance already covers the amount due, the bill is refused and the lock
            // released here, because no stack event will follow a refused bill.
            printLog("接收金额已足够-->"
                    + "拒收金额。\n"
                    + "当前需接收金额：" + moneyManager.getNeedReceiverMoney()
                    + "，客户金额：" + moneyManager.getCurrentConsumerMoney()
                    + ",当前接收\u9515  " + realAmount);
            setDecisionOfEscrowAction(false);

            unlockActionStatus();
        } else { //客户金额不能满足
            transferToRecycling = false;  //转入回收器标识

            // Denomination currently set for the recycler, looked up in the bill table by its
            // 1-based type.
            int currentBoxNumber = (int) billInfo.getBillTypeItem(moneyManager.getCurrentReceiverMoneyType() - 1);
            printLog("当前回收箱面额为："+currentBoxNumber);
            //检测金额大于需要接收金额，且找零余额不足
            if (moneyManager.createAddTestConsumerMoney(realAmount) > moneyManager.getNeedReceiverMoney()
                    && moneyManager.isBigBalanceOfCosume(number, (int) realAmount, currentBoxNumber)) {

                // Refused only when both conditions hold: the bill would overshoot the amount due,
                // and the manager's isBigBalanceOfCosume check on the bill type, its value and the
                // recycler denomination is true. A bill that stays within the amount due is always
                // accepted.
                setDecisionOfEscrowAction(false);//不接受该金额
            } else {
                setDecisionOfEscrowAction(true);
            }
        }
    }
     //添加客户金额
    public void addCurrentConsumerMoney(double number) {
        // Public, and not tied to device events: it adds to the balance and posts a consumer-money
        // change.
        moneyManager.addConsumerMoney(number);
        parseBuffer();
    }

    //通知客户金额变化
    private void parseBuffer() {
        // Only posts MSG_CONSUMER_MONEY_CHANGE. The listener reads the balance when the message is
        // handled, not when it is posted.
        myHandler.sendEmptyMessage(MSG_CONSUMER_MONEY_CHANGE);
    }

    //回收模块发生变化
    private void notifyRecyclingChanged() {
        // The listener receives the local stack amount and count as they are when the message is
        // handled.
        myHandler.sendEmptyMessage(MSG_RECYCLING_CHANGE);
    }

    protected void pressMoneyOfRecylingModule(int type ,double realAmount){
        // Records the bill on the local recycler stack and notifies the recycler listener.
        moneyManager.pressMoney(type,realAmount);
        notifyRecyclingChanged();

    }
    private void moveToMoneyBox(double realAmount) {
        // Counts the amount into the local cash box total and notifies the recycler listener.
        printLog("将"+realAmount+"转入钱箱");
        // 累加钱箱金额
        moneyManager.addNumberToMoneyBox(realAmount);
        notifyRecyclingChanged();
    }


    /**
     * Receive setup chain started by setReceiverMoney: the escrow ACK enables the bill types, and
     * once that command is ACKed, polling starts.
     */
    private void handleSetupResponse(byte[] data, byte queuePacketCommand, byte responseCommand) {
        if (queuePacketCommand == BVKey.SET_ESCROW_PARAMETER) {
            if (responseCommand == BVKey.ACK_MESSAGE) {
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (queuePacketCommand == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
            if (responseCommand == BVKey.ACK_MESSAGE) {
                startPolling();
            } else {
                // Any reply other than ACK re-sends the enable command, with no retry limit.
                setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());
            }
        } else if (queuePacketCommand == BVKey.POLL_STATUS) {
            parseBillEvents(data);
            if (pollEnabled) {
                myHandler.sendEmptyMessageDelayed(queuePacketCommand, POLL_INTERVAL);
            }
        }
    }
    //处理初始化时候返回的数据
    private void handleInfoResponse(byte[] data, byte queuePacketCommand, byte responseCommand) {
        try {
            // Init chain started by initBillValidator: reset, one poll, then the device info
            // queries one after another, then the recycler capacity and count checks.
            if (queuePacketCommand == BVKey.RESET) { //重置
                if (responseCommand == BVKey.ACK_MESSAGE) {
                    //设置查询函数有效
                    startPolling();
                } else if (responseCommand == BVKey.NAK_MESSAGE) {
                    printLog("调用重置方法失败");
                    // On NAK an accept decision is sent before the reset is re-sent.
                    setDecisionOfEscrowAction(true);
                    sendResetPacket();
                }

            } else if (queuePacketCommand == BVKey.POLL_STATUS) {
                // The first poll reply after reset ends polling and begins the info queries; each
                // reply below sends the next query.
                retryCount = 0;
                resetPolling();
                getManufacturerCode();
            } else if (queuePacketCommand == BVKey.REQUEST_MANUFACTURER_CODE) {
                //制造商代码
                billInfo.setManufacturerCode(new String(data, "ISO-8859-1"));
                getSerialNumber();
            } else if (queuePacketCommand == BVKey.REQUEST_SERIAL_NUMBER) {
                //机器序列号
                billInfo.setSerialNumber(new String(data, "ISO-8859-1"));
                getProductCode();
            } else if (queuePacketCommand == BVKey.REQUEST_PRODUCT_CODE) {
                // Text fields are decoded as ISO-8859-1, one character per byte.
                billInfo.setProductCode(new String(data, "ISO-8859-1"));
                getCountryCode();
            } else if (queuePacketCommand == BVKey.REQUEST_COUNTRY_CODE) {
                billInfo.setCountryCode(new String(data, "ISO-8859-1"));
                getFirmwareInformation();
            } else if (queuePacketCommand == BVKey.REQUEST_FIRMWARE_INFORMATION) {
                billInfo.setFirmwareInformation(new String(data, "ISO-8859-1"));
                getModificationDate();
            } else if (queuePacketCommand == BVKey.REQUEST_MODIFICATION_DATE) {
                billInfo.setModificationDate(new String(data, "ISO-8859-1"));
                getDecimalPlaces();
            } else if (queuePacketCommand == BVKey.GET_DECIMAL_PLACES) {
                // Decimal places must be stored before the bill values, which are scaled by them.
                billInfo.setBillDecimal(data[0]);
                getBillTypeCredit();
            } else if (queuePacketCommand == BVKey.GET_BILL_TYPE_CREDIT) {
                // The value label is built from the reply and the decimal places. The same text is
                // parsed to a double for arithmetic, so a label that is not a number throws here.
                String moneyLabel = BVPacketUtils.getBillValues(data, billInfo.getBillDecimal());
                billInfo.setBillTypeLabelItem(billTypeQueryCount, moneyLabel);
                billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(moneyLabel));

                // Each bill value reply fills the slot billTypeQueryCount and then advances it.
                // Once 16 slots are filled, the enabled bill types are requested.
                ++billTypeQueryCount;
                Log.d("money","money " + Arrays.toString(data) +"    " + billTypeQueryCount);
                if (billTypeQueryCount >= 16) {
                    //获取支持纸币类型
                    getBillTypeEnableParameter();

                }
            } else if (queuePacketCommand == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                //本机支持的纸币种类
                moneyManager.setCanReceiptBillType(data);

                //设置回收器的栈容量
                setRecyclingModuleCapacity((byte) BVKey.MAX_RECYCLING_MODULE_CAPACITY);

            }
            else if (queuePacketCommand == BVKey.SET_RECYCLING_MODULE_CAPACITY) { //设置回收器栈容量

                //查询栈容量
                getRecyclingModuleCapacity();
            }
            else if (queuePacketCommand == BVKey.GET_RECYCLING_MODULE_CAPACITY) {
                //回收器栈容量
                moneyManager.setMaxCapacity(data[0]);
                //获取栈现在的数值信息
                getTheNumberOfRecyclingBill();

            } else if (queuePacketCommand == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {

                // Init finishes directly only when the device's recycler count equals the local
                // stack count and isSameRecyleMoney holds. Otherwise the recycler is emptied into
                // the cash box, and init finishes through the refill path.
                if (data[0] == moneyManager.getNumberOfStack() && moneyManager.isSameRecyleMoney()) {
                    myHandler.sendEmptyMessage(MSG_INIT_FINISH);
                } else { //修复栈信息
                    //如果当前的信息不相同，将数据转入钱箱
                    setCurrentAction(ACTION_RECYCLING_REFILL);
                    // Polling and the transfer monitor are started before bill types are enabled
                    // and the transfer is sent. The refill completes when the monitor reports
                    // status 34.
                    startTransferMonitor();
                    //启动轮询
                    startPolling();
                    // 使能接收纸币
                    setBillTypeEnableParameter(moneyManager.getReceiverMoneyType());

                    sendTransferAllOfBills();
                }

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置纸币器
     */
    public void executeReset() {
        // Sends a reset without changing the action or the lock.
        sendResetPacket();
    }

    //请求超时
    @Override
    public void receiverTimeout(BasePacket lastSend) {
        // Called for a request that got no reply. The pending request is cleared before the
        // decisions below.
        printLog("超时请求  "+lastSend+"   "+ ByteUtils.byteArrayToHexStrLabel(lastSend.data));
        currentSendQueuePacketSeq = null;
        currentSendQueuePacket = null;
        byte command = BVPacketUtils.getCommand(lastSend.data);
        if (currentAction == ACTION_INIT) {
            if (command == BVKey.POLL_STATUS) {
                // During init, a lost poll is rescheduled while polling is on, until maxRetryCount
                // consecutive losses. With polling already off, the first lost poll fails init.
                if (pollEnabled) {
                    retryCount++;
                    // 最大继续发送次数
                    if (maxRetryCount <= retryCount) {
                        myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                        return;
                    }
                    // 继续发送轮询指令
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_INTERVAL);
                } else {
                    myHandler.sendEmptyMessage(MSG_INIT_ERROR);
                }
            } else if (command == BVKey.RESET) {
                // 请求查询轮询状态
                getPollStatus();
            } else {// 除了重置和轮询命令出错以外，其它操作为出错，将状态直接设置为空闲等待
                // Any other lost query during init aborts it at once and returns to idle.
                goIntoIDLEMode();
                myHandler.sendEmptyMessage(MSG_INIT_ERROR);
            }
        } else if (currentAction == ACTION_CONNECTION_TEST) {
            if(command == BVKey.REQUEST_MANUFACTURER_CODE){
                myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS,false));
            }
        } else {
            // Outside init and connection tests, a lost dispense-monitor query is re-sent at once
            // and a lost transfer-monitor query 120 ms later, each only while its flag is set.
            // Every other lost command, such as a dispense command, reschedules a poll if polling
            // is on.
            if (command == BVKey.DISPENSE_MONITOR_STATUS) {
                if (dispenseMonitorEnabled) {
                    getDispenseMonitorStatus();
                }
            } else if (command == BVKey.TRANSFER_MONITOR_STATUS) {
                if (transferMonitorEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.TRANSFER_MONITOR_STATUS, POLL_INTERVAL);
                }
            } else {
                if (pollEnabled) {
                    myHandler.sendEmptyMessageDelayed(BVKey.POLL_STATUS, POLL_INTERVAL);
                }
            }
        }
    }


    /**
     * Starts receiving without checking or taking the lock, and always returns true. The escrow
     * parameter and then the recycler bill type are queued, and their replies drive the rest in
     * decode.
     */
    public boolean setReceiverMoney(double money) { //开启收钱函数
        setCurrentAction(ACTION_RECEIVE_MONEY);    //设置当前活动

        moneyManager.setNeedReceiverMoney(money); //设置要接收的金额

        setEscrowParameter(true);//设置可托管

        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());

        updateReceiverMoney(money);//设置接收金额

        return true;
    }
    public boolean updateReceiverMoney(double money) {
        // Zero or less becomes 0, and a balance of 0 meets an amount due of 0, so receipt finish
        // is posted at once. Likewise, 10 due with 12 already held finishes immediately.
        if (money <= 0) {
            moneyManager.setNeedReceiverMoney(0);
        } else {
            moneyManager.setNeedReceiverMoney(money);
        }

        if (moneyManager.getCurrentConsumerMoney() >= moneyManager.getNeedReceiverMoney()) {//客户金额大于需要接收的金额
            myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
        }
        return true;
    }

    /**
     * 进行金额消费
     *
     * @param number ：消费的金额
     * @return ：是否消费成功
     */
    public boolean consume(double number) {
        printLog("进行消费："+number);
        // Subtracts without a balance check; isCanConsume is the check to call first.
        moneyManager.minusConsumerMoney(number);

        parseBuffer();

        return true;
    }

    /**
     * 当前用户金额是否能进行消费
     *
     * @param number ：消费的金额
     * @return ：能否消费
     */
    public boolean isCanConsume(double number) {
        // True only for a positive balance at least as large as the amount. A balance of 5 allows
        // 5; a balance of 0 refuses even 0.
        if (number <= moneyManager.getCurrentConsumerMoney() && moneyManager.getCurrentConsumerMoney() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean executeRefundMoney() {
        // Refuses while locked. An ongoing refund still counts as success, so callers can repeat
        // the request.
        if (!isCanChangeAction()) {
            printLog("退款失败，状态锁定");
            return false;
        }
        if(currentAction == ACTION_REFUND){
            printLog("正在执行退款");
            return true;
        }
        lockActionStatus();
        printLog("执行退款");
        return ignoreLockExeRefundMoney();
    }

    //无视锁定
    public boolean ignoreLockExeRefundMoney(){
        printLog("调用无视锁退款操作");
        // Skips the lock check but still returns early for a refund already running, so a refund
        // is never restarted midway.
        if(currentAction == ACTION_REFUND){//正在执行中  只需要等待结果
            printLog("正在执行退款");
            return true;
        }

        setCurrentAction(ACTION_REFUND);//开启退款

        // With nothing to return, the refund finishes through MSG_REFUND_FINISH, which also
        // returns to idle.
        if (moneyManager.getCurrentConsumerMoney() == 0) {//如果当前存款金额为0
            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);//发送通知
        } else {
            //设置退款提示
            refundWarned = false;
            // A null refundSteps makes decode build the plan from the reply to the escrow decision
            // sent next. Refusing the escrowed bill keeps it out of the balance being refunded.
            refundSteps = null;
            //防止钱被压到回收模块
            setDecisionOfEscrowAction(false);
        }
        return true;
    }

    //退款
    private void startRefund(double money) {

        //获取出钱的具体步骤
        List steps1 = moneyManager.getRefundExecuteStepList(money);
        // The plan is a list of command bytes from the manager, one per bill. It is copied into
        // refundSteps so that steps can be removed as bills leave.
        printLog("进行退款，当前客户金额为："
                +moneyManager.getCurrentConsumerMoney()
                +"   执行的退款步骤为："
                +((steps1!=null)?steps1:"空步骤"));
        // An empty or missing plan ends the refund at once with the REFUNT_STEP_IS_NULL error.
        if (steps1 == null || steps1.size() == 0) {
            goIntoIDLEMode();//进入空闲状态
            myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, BVKey.REFUNT_STEP_IS_NULL));
        } else {
            printLog("执行退款~~~");
            refundSteps = new ArrayList<>(steps1);

            runNextRefundStep();
        }
    }

    private void runNextRefundStep() {
        // Sends the head step of the refund queue. Each completed bill removes the head, and the
        // call after the last removal finishes the refund.
        if (refundSteps == null) {
            printLog("执行退款步骤为空");
            return;
        }
        if (refundSteps.size() == 0) {
            printLog("执行退款完成，无退款任务");
            // An empty queue means every step completed: the amount due is cleared and the refund
            // finishes.
            resetClientData();

            myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
            return;
        }
        // Bill types are re-enabled before each step, then one bill is dispensed or transferred. A
        // head byte that is neither command sends only the enable command.
        setBillTypeEnableParameter(moneyManager.getReceiverMoneyType()); //重新设置可接收的纸币类型
        byte command = refundSteps.get(0);
        if (command == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) { //出钞
            setDispenseTheNumberOfBills((byte) 1);
        } else if (command == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) { //转移纸币
            setTransferTheNumberOfBills((byte) 1);
        }
    }

    // 清空用户数据
    public void resetClientData() {
        printLog("清空用户数据");
        // Clears only the amount due. The customer balance is reduced separately, bill by bill, at
        // position 4.
        moneyManager.setNeedReceiverMoney(0);
    }

    /**
     * 设置当前操作
     */
    protected boolean setCurrentAction(int action) {

        // Stores the action without any check and always returns true.
        this.currentAction = action;
        return true;
    }

    /**
     * 收钱初始化
     */
    public void initBillValidator() {
        // Does not check the lock. It takes the lock and keeps it until MSG_INIT_FINISH,
        // MSG_INIT_ERROR, the idle switch after a failed init query, or the refill's
        // MSG_RESET_DONE.
        if (setCurrentAction(ACTION_INIT)) {
            retryCount = 0;
            lockActionStatus();
            sendResetPacket();
        }
    }

    public boolean executeTransferAllOfBills(){
        // Starts transfer-all with a recycler count query. The lock is released when the transfer
        // finishes or fails through the idle switch.
        if(!isCanChangeAction()){
            return false;
        }
        setCurrentAction(ACTION_TRANSFER_ALL);
        lockActionStatus();
        getTheNumberOfRecyclingBill();
        return true;
    }


    /**
     * Queues the recycler bill type and then the escrow parameter. The escrow ACK starts the
     * deposit chain in decode, and the lock is held until idle or a bill event unlocks it.
     */
    public boolean openDepositMoney() {
        if(!isCanChangeAction()){
            return false;
        }
        setCurrentAction(ACTION_DEPOSIT);
        lockActionStatus();
        //设置存款类型
        sendRecyclingBillType((byte) moneyManager.getCurrentReceiverMoneyType());
        //存款置允许托管
        setEscrowParameter(true);

        return true;
    }

    public void goIntoIDLEMode(){
        printLog("停止收取纸币");
        //停止所有轮询
        resetPolling();
        //停止退款和转移监控
        stopDispenseMonitor();
        stopTransferMonitor();
        setBillTypeEnableParameter(new byte[]{0,0});
        setCurrentAction(ACTION_IDLE);//全部停止
        unlockActionStatus();//解锁操作
    }


    public void stopReceiveBill(){
        // Only disables bill types. Polling, the action and the lock stay as they are.
        setBillTypeEnableParameter(new byte[]{0,0});
    }


    //开启轮询监听
    private void startPolling() {
        pollEnabled = true;
        // The flag is set before the first query, so the reply handler reschedules the loop.
        getPollStatus();
    }

    private void startTransferMonitor() {
        transferMonitorEnabled = true;
        getTransferMonitorStatus();
    }

    //重置轮询
    private void resetPolling() {
        // Also clears the init timeout count, so a later poll loop starts with a full retry
        // budget.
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

    //一旦发送相同的命令会取消原来命令 防止重复添加数据
    @Override
    public String getPollStatus() {
        // Removing pending poll messages before each send keeps at most one poll loop scheduled,
        // even when a reply has rescheduled a poll and another path calls startPolling.
        myHandler.removeMessages(BVKey.POLL_STATUS);
        return super.getPollStatus();
    }

    @Override
    public String getTransferMonitorStatus() {
        // Same single-loop rule for the transfer monitor.
        myHandler.removeMessages(BVKey.TRANSFER_MONITOR_STATUS);
        return super.getTransferMonitorStatus();
    }

    @Override
    public String getDispenseMonitorStatus() {
        // Same single-loop rule for the dispense monitor.
        myHandler.removeMessages(BVKey.DISPENSE_MONITOR_STATUS);
        return super.getDispenseMonitorStatus();
    }

    //------------------------------------------不是建议使用的功能------------------------
    //测试机器通信 不应该用该函数
    public boolean testConnectionOfMachine() {
        // Refuses while locked. It sets the connection-test action without taking the lock, and
        // the answer arrives through BVInfoListener.isCanCommunication.
        if(!isCanChangeAction()){
            return false;
        }
        setCurrentAction(ACTION_CONNECTION_TEST);
        getManufacturerCode();
        return true;
    }


    //-----------------------------处理消息----------------------------------------------
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main looper. Every listener callback in this class is made from here; with
        // no listener set, the event is dropped.
        if (msg.what == MSG_INIT_FINISH) {
            unlockActionStatus();//解锁状态机
            //init命令完成
            setCurrentAction(ACTION_IDLE);
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_COMMUNICATION_STATUS) { //设备连接状态
            if(bvInfoListener != null){
                bvInfoListener.isCanCommunication((boolean)msg.obj);
            }
        }

        /**                       -----------------Normal Handle------------------**/
        else if (msg.what == BVKey.POLL_STATUS) { //轮询
            // Scheduled queries check their flag again when the message is handled, so clearing
            // the flag is enough to stop a loop.
            if (pollEnabled) {
                getPollStatus();
            }
        } else if (msg.what == BVKey.DISPENSE_MONITOR_STATUS) { //出钞监控
            if (dispenseMonitorEnabled) {
                getDispenseMonitorStatus();
            }
        } else if (msg.what == BVKey.TRANSFER_MONITOR_STATUS) { //转移监控
            if (transferMonitorEnabled) {
                getTransferMonitorStatus();
            }
        } else if (msg.what == MSG_REFUND_FINISH) {
            // Finish and error both return to idle before the listener is told, so the listener
            // sees an unlocked, idle handler.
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
                Log.d("TAG","发送接收完成消息  receiptFinish");
                bvActionListener.receiptFinish();
            }
        } else if (msg.what == MSG_INIT_ERROR) { //初始化错误
            unlockActionStatus();//解锁控制状态  可以再次执行init 函数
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
        } else if (msg.what == MSG_CONSUMER_MONEY_CHANGE) {
            if (bvChangeOfConsumerMoneyListener != null) { //当客户获取金额发生变化
                bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(moneyManager.getCurrentConsumerMoney());
            }
        } else if (msg.what == MSG_RECEIPT_FAIL) {
            // A refused bill releases the lock taken at escrow, except during a refund, whose own
            // lock must stay.
            if(currentAction != ACTION_REFUND){ //退款时，不动锁
                unlockActionStatus();//因为未被接收 解锁
            }
            if (bvActionListener != null) {
                bvActionListener.receiptFail((int) msg.obj);
            }
        } else if (msg.what == MSG_GO_IDLE) {
            goIntoIDLEMode();
        } else if (msg.what == MSG_RESET_DONE) {
            // The refill after init ends here and reports initFinish, as a direct init does.
            goIntoIDLEMode();
            if (bvInfoListener != null) {
                bvInfoListener.initFinish();
            }
        } else if (msg.what == MSG_REFUND_ERROR_ZERO) {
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
                bvActionListener.exceptionStatusListener((Integer) msg.obj);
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
        } else if (msg.what == MSG_CONTINUE_STEPS) {
            // Delayed continuation after a monitor reports status 34, for the next refund step.
            runNextRefundStep();
        } else if (msg.what == MSG_IGNORED) {
            // 不处理
        } else if (msg.what == MSG_RECYCLING_CHANGE) {
            if (bvChangeOfRecyclingModuleListener != null) {
                // Reports the local stack amount and count from the manager.
                bvChangeOfRecyclingModuleListener.dataChange(moneyManager.getAmountOfStack(), moneyManager.getNumberOfStack());
            }
        }
        return true;
    }


    /**
     * 当前回收模块纸币张数
     */
    public int getNumberOfReceivingModule() {
        return moneyManager.getNumberOfStack();
    }

    /**
     * 当前回收模块纸币金额
     */
    public double getAmountOfReceivingModule() {
        return moneyManager.getAmountOfStack();
    }

    //最大回收模块容量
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
     * 将缓存值转入钱箱
     */
    public boolean clearToCashBox() {
        // Sends no device command itself; it delegates to the manager.
        return moneyManager.clearToCashBox();
    }

    /**
     * 状态锁定操作 防止出现多指令问题
     */
    protected void lockActionStatus() {
        printLog("加锁");
        // Plain flag write; callers check isCanChangeAction and lock in separate steps.
        lockStatus = true;
    }

    /**
     * 状态解锁 在执行完成之后调用该命令
     */
    public void unlockActionStatus() {
        printLog("解锁");
        lockStatus = false;
    }


    /**
     * True when no bill, refund or other locked action is in progress.
     */
    protected boolean isCanChangeAction() {
         return !lockStatus;
    }

    /**
     * 设置信息操作监听  主要用来接收和退款事件
     *
     * @param listener
     */
    public void setBvActionListener(BVActionListener listener) {
        this.bvActionListener = listener;
    }

    /**
     * 设置客户金额变化监听
     *
     * @param listener
     */
    public void setBvChangeOfConsumerMoneyListener(BVChangeOfConsumerMoneyListener listener) {
        this.bvChangeOfConsumerMoneyListener = listener;
    }
    public void setBvChangeOfRecyclingModuleListener(BVChangeOfRecyclingModuleListener listener) {
        this.bvChangeOfRecyclingModuleListener = listener;
    }

    public void setBvInfoListener(BVInfoListener bvInfoListener) {
        this.bvInfoListener = bvInfoListener;
    }

    /**
     * 系统资源清空
     */
    @Override
    public void release(){
        // Base and manager resources are released before the listeners are cleared.
        super.release();
        if(moneyManager!=null) moneyManager.release();
        if(bvActionListener != null) bvActionListener = null;
        if(bvInfoListener != null) bvInfoListener = null;
        if(bvChangeOfRecyclingModuleListener!=null) bvChangeOfRecyclingModuleListener = null;
        if(bvChangeOfConsumerMoneyListener!=null) bvChangeOfConsumerMoneyListener = null;
    }

    /**
     * 查看当前是否锁定
     * @return ：是否锁定
     */
    public boolean isLockActionStatus() {
        return lockStatus;
    }

    // 信息查询-----------------------------------------------------------------------------
    public String getCountryCodeLabel(){
        return billInfo.getCountryCode();
    }
    public void setReceiverMoneyType(byte high,byte low){
        moneyManager.setReceiverMoneyType(high,low);
    }

    public boolean setSaveOnlyReceiverMoneyType(boolean isSave){
        return moneyManager.setSaveOnlyReceiverMoneyType(isSave);
    }

    public boolean isSaveOnlyReceiverMoneyType(){
        return moneyManager.isSaveOnlyReceiverMoneyType();
    }

    public boolean setOpenEasyInto(boolean isOpen){
        return moneyManager.setOpenEasyInto(isOpen);
    }

    public boolean isOpenEasyInto(){
        return moneyManager.isOpenEasyInto();
    }

    public boolean setCurrentReceiverMoneyType(int money){
       return moneyManager.setCurrentReceiverMoneyType(money);
    }

    public String[] getBillTypeLabel(){
        return billInfo.getBillTypeLabel();
    }
    //----------------------------------------------------------------------------------------
    public interface BVInfoListener { //单机模式下init 的返回
        /**
         * Called with true when the manufacturer-code query is answered during a connection test,
         * and with false when it times out.
         */
        void isCanCommunication(boolean isCan); //返回硬件通信状态
        /**
         * Called after init completes, either directly or after the recycler refill.
         */
        void initFinish(); //设备准备完成
        /**
         * Called after init fails from poll timeouts or any other lost init query.
         */
        void initError(); //设备故障
    }

    /**
     * 金额变化
     */
    public interface BVChangeOfConsumerMoneyListener { //客户属性改变 （金额）
        void changeMoneyOfConsumer(double money); //客户金额变化
    }

    public interface BVChangeOfRecyclingModuleListener{ //当回收模块发生变化时
        /**
         * Receives the local recycler amount and bill count after each stack or cash box change.
         */
        void dataChange(double money,int number);
    }

    public interface BVActionListener { //接收和退款状态监听
        void receiptFinish(); //接收完成
        void receiptFail(int code); //接收失败  见 RECEIPT_FAIL_CODE_* 常量
        void refundFinish();
        /**
         * 退款失败
         * @param code 错误码
         */
        void refundError(int code);

        /**
         * Called once transfer-all ends, either with an empty recycler or after the monitor
         * reports status 34.
         */
        void transferFinish();
        void transferError(int code); //错误码

        /**
         * Receives device status codes 1..4 and 6..11 taken from poll replies.
         */
        void exceptionStatusListener(int code);
    }
}
