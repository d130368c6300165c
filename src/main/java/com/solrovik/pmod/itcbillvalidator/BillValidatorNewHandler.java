/*
 * Drives a bill validator that has a recycling module, by sending commands and reacting to each
 * reply. Each public operation (init, receive money, refund, transfer all, deposit, connection
 * test) sets currentAction and sends a first command. decode then routes every reply by the
 * command that was sent and by currentAction, and each step sends the next command. Poll,
 * transfer-monitor and dispense-monitor loops keep going through delayed main-looper messages
 * while their enable flags are set. Results and money changes reach listeners through
 * handleMessage, and lockStatus stops a new action from starting while a bill or operation is
 * still in progress.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solrovik.currencymanager.listeners.MoneyListener;
import com.solrovik.pmod.itcbillvalidator.entity.BVInfo;
import com.solrovik.pmod.itcbillvalidator.entity.BVRecyclingBillItem;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements Handler.Callback so that myHandler delivers every timer message and every result
 * message to handleMessage on the main looper.
 */
public class BillValidatorNewHandler extends BaseBillValidator implements Handler.Callback {
	/**
	 * Every balance, recycling-stack, cash-box and bill-type query or update in this class goes
	 * through this manager.
	 */
	private BVMoneyManager bvMoneyManager;
	/**
	 * Filled during the init chain with the device strings, the decimal places and the 16 bill
	 * values. handleReceiptStatus reads it to turn a bill index 1..16 into an amount.
	 */
	private BVInfo billInfo; // 机器包信息

	public BillValidatorNewHandler(Context context, MoneyListener moneyListener) {
		super(context);
		bvMoneyManager  = new BVMoneyManager(context);
		billInfo = new BVInfo();
		// Supplies the customer's current balance and the price. This class only reads them; it
		// never sets them.
		this.moneyListener = moneyListener;
	}

	/**
	 * Delay in milliseconds before the next poll or monitor request. Each reply to one of these
	 * requests re-arms the next request after this delay.
	 */
	private static final int POLL_DELAY = 120;

	/**
	 * The reply is matched to the request still held in currentSendQueuePacket, and routing uses
	 * the command that was sent, because a reply is often only an ACK, a NAK or bare data. The
	 * current action then chooses which handler interprets the data.
	 */
	@Override
	public void decode(byte[] packet) {
		byte[] mdata = BVPacketUtils.getPacketData(packet);
		// When a timeout has already cleared the pending request, the reply has nothing to pair
		// with. It is dropped, and finishMsg is not reached.
		if(currentSendQueuePacket == null) {
			printLog("\u672a\u627e\u5230\u53d1\u9001\u539f\u59cb\u53d1\u9001\u6570\u636e");
			return;
		}
		byte sendCmd = BVPacketUtils.getCommand(currentSendQueuePacket.data);
		byte receiveCmd = BVPacketUtils.getCommand(packet);
		// This runs whatever the current action is. An ACK to setting the recycling bill type is
		// always followed by a read-back of that type.
		if (sendCmd == BVKey.SET_RECYCLING_BILL_TYPE && receiveCmd == BVKey.ACK_MESSAGE){
			printLog("\u8bbe\u7f6e\u56de\u6536\u5668\u63a5\u6536\u7c7b\u578b\u6210\u529f");
			getRecyclingBillType();
		}
		printLog("\u5f53\u524dACTION  : " +currentAction);
		if (currentAction == actionInit) {
			handleInitResponse(mdata, sendCmd, receiveCmd);
		} else if (currentAction == actionReceiveMoney) {
			handleEnableResponse(mdata, sendCmd, receiveCmd);
		} else if (currentAction == actionRefund) { // 退款
			// The reply to the 0x1A sent when a refund starts begins a refund for the customer's
			// whole current balance. A 0x1A for a bill inserted later does not begin it again.
			if (sendCmd == BVKey.DECISION_OF_ESCROW_ACTION && refundSteps == null) {
				startRefund(moneyListener.getReceiverMoney());
			}else{
				handleRefundResponse(mdata, sendCmd, receiveCmd);
			}
		} else if (currentAction == actionTransferAll) {// 转移
			handleTransferResponse(mdata, sendCmd, receiveCmd);
		} else if (currentAction == actionTestConnection) {
			// Any reply to the manufacturer-code request counts as proof of communication. The
			// false result comes from receiverTimeout instead.
			if (sendCmd == BVKey.REQUEST_MANUFACTURER_CODE) {
				myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, true));
			}
		} else if (currentAction == actionDeposit) {
			// Deposit chain: an ACK to the escrow parameter leads to enabling bill types, an ACK
			// to that leads to reading them back, and that reply starts the poll loop.
			if (sendCmd == BVKey.SET_ESCROW_PARAMETER) { // setEscrowParameter 的应答
				if (receiveCmd == BVKey.ACK_MESSAGE) {
					setBillTypeEnableParameter(bvMoneyManager.getReceiverMoneyType());
				}
			} else if (sendCmd == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) { // setBillTypeEnableParameter 的应答
				if (receiveCmd == BVKey.ACK_MESSAGE) {
					getBillTypeEnableParameter();
				}
			}else if (sendCmd == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER){
				startPolling();
			}else if (sendCmd == BVKey.POLL_STATUS) { // Poll
				handleReceiptStatus(mdata);
				// The message code is the sent command byte read as unsigned. handleMessage
				// matches it against the poll command and sends the next poll, but only while
				// pollEnabled is still set at that time.
				if (pollEnabled)
					myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
			}
		} else if (currentAction == actionRepairAmount) {
			// A repair run watches both loops. The transfer monitor reports when the move to the
			// cash box is complete, and the poll reports errors.
			if (sendCmd == BVKey.TRANSFER_MONITOR_STATUS) { // Transfer Monitor
				handleTransferStatus(mdata);
				if (transferMonitorEnabled)
					myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
			} else if (sendCmd == BVKey.POLL_STATUS) { // Poll
				handleReceiptStatus(mdata);
				if (pollEnabled)
					myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
			}
		}
		finishMsg(sendCmd + "");
	}

	/**
	 * 处理转账消息
	 * @param mdata
	 * @param sendCmd
	 * @param receiveCmd
	 */
	private void handleTransferResponse(byte[] mdata, byte sendCmd, byte receiveCmd) {
		if (sendCmd == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL){
			// The first data byte is the number of bills in the recycling module. Zero means there
			// is nothing to move, so the run finishes at once without sending a transfer.
			if (mdata[0] == (byte) 0x00) { // 回收模块没钱
				myHandler.sendEmptyMessage(MSG_TRANSFER_FINISH);
			} else {
				setBillTypeEnableParameter(bvMoneyManager.getReceiverMoneyType());
				sendTransferAllOfBills();
			}
		}else if (sendCmd == BVKey.TRANSFER_ALL_OF_BILLS){
			// Both loops start only after an ACK. A NAK leaves the run with no further command
			// from this method.
			if (receiveCmd == BVKey.ACK_MESSAGE) {
				startPolling();
				startTransferMonitor();
			}
		}else if (sendCmd == BVKey.POLL_STATUS) { // 轮询
			handleReceiptStatus(mdata);
			if (pollEnabled)
				myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
		}else if (sendCmd == BVKey.TRANSFER_MONITOR_STATUS) { // Transfer Monitor 转账状态
			handleTransferStatus(mdata);
			if (transferMonitorEnabled)
				myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
		}
	}
	/**
	 * 退款处理响应
	 * @param mdata
	 * @param sendCmd
	 * @param receiveCmd
	 */
	private void handleRefundResponse(byte[] mdata, byte sendCmd, byte receiveCmd) {
		if (sendCmd == BVKey.DISPENSE_THE_NUMBER_OF_BILLS){
			startPolling();
			startTransferMonitor();
			startDispenseMonitor();
			if (receiveCmd == BVKey.ACK_MESSAGE) {
				printLog("\u53d1\u9001\u9000\u6b3e\u6307\u4ee4\u6210\u529f~");
			}else if (receiveCmd == BVKey.NAK_MESSAGE) {
				printLog("\u53d1\u9001\u9000\u6b3e\u6307\u4ee4\u5931\u8d25~");
				// On a NAK the step stays at the head of refundSteps. The next empty poll event
				// (0xFF with index 0) sees refundRequired and resends that same step through
				// refundNextStep.
				refundRequired = true;
			}
		}else if (sendCmd == BVKey.DISPENSE_MONITOR_STATUS) { // Dispense Monitor 退款
			handleRefundStatus(mdata);
			if (dispenseMonitorEnabled)
				myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
		}else if (sendCmd == BVKey.TRANSFER_THE_NUMBER_OF_BILLS){
			startPolling();
			startTransferMonitor();
			if (receiveCmd == BVKey.ACK_MESSAGE) {
				printLog("\u53d1\u9001\u8f6c\u79fb\u91d1\u989d\u6307\u4ee4\u6210\u529f~");
			}else if (receiveCmd == BVKey.NAK_MESSAGE) {
				printLog("\u53d1\u9001\u8f6c\u79fb\u91d1\u989d\u6307\u4ee4\u5931\u8d25~");
				refundRequired = true;
			}
		}else if (sendCmd == BVKey.POLL_STATUS) { // 轮询
			handleReceiptStatus(mdata);
			if (pollEnabled)
				myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
		}else if (sendCmd == BVKey.TRANSFER_MONITOR_STATUS) { // Transfer Monitor 转账状态
			handleTransferStatus(mdata);
			if (transferMonitorEnabled)
				myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
		}
	}

	/**
	 * Event counter from the last dispense-monitor reply. Zero means no counter has been seen yet,
	 * so the next non-zero counter is read as that many new events.
	 */
	private int lastRefundCode;
	// 退款状态记录
	private void handleRefundStatus(byte[] data) {
		int code = ByteUtils.byteToPositive(data[0]);
		if (code == 0){
			lastRefundCode = 0;
			return;
		}
		// The same counter again means that no new events arrived since the previous reply, so the
		// reply is ignored.
		if(code != 0 && lastRefundCode == code){
			// 重复收到相同的状态码 并且非空指令
			return;
		}
		int statusCount = 0 ;
		// This covers the counter going past 255. Example: last 253 and code 2 give 255-253+2 = 4
		// events.
		if(lastRefundCode >= 250 && code <= 10){
			// 状态码存在255 时，需要对比的异常
			statusCount = 255 - lastRefundCode + code;
		}else {
			statusCount = (code - lastRefundCode);
		}

		printLog("\u89e3\u6790\u9000\u6b3e\u6b65\u9aa4\uff0c\u5f53\u524d\u5904\u7406\u7801\uff1a" + code + "  \u9700\u8981\u5904\u7406\u6b65\u9aa4 " + statusCount);
		// At most 6 event bytes are read per reply, whatever the gap in the counter.
		if (statusCount > 6) {
			// 可能存在丢包现象 需要丢包管理
			statusCount = 6;
		}
		lastRefundCode = code;
		for (int i = 0; i < statusCount; i++) {
			int status = data[i + 1];
			if (status == (byte) 0x00 || status == (byte) 0x11 ) {
				// 无状态
			}else if (status == (byte) 0x22 ) {// Dispensed - 出完钞票
				// One bill has been dispensed. The dispense loop stops, and 400 ms later
				// MSG_TRANSFER_RETRY runs refundNextStep. The step itself leaves refundSteps only
				// through the 0x04 poll event.
				stopDispenseMonitor();
				myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_RETRY, 400);
			} else if (status == (byte) 0x33 ) { // 钞票滞留操作
				// The first jam only marks the refund for a retry. A second jam before
				// rejectSeenFlag is reset reports refund error code 1, and that sends the
				// validator to idle.
				if (!rejectSeenFlag) { // 首次遇到
						rejectSeenFlag = true;
						refundRequired = true;
					}else {
					myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1)); // 连续两次 报硬件异常
				}
			}
		}
	}


	/**
	 * Counter from the last transfer-monitor reply. It follows the same counting rules as
	 * lastRefundCode.
	 */
	private int lastTransferCode;
	/**
	 * Uses the same counter and event scheme as handleRefundStatus. A completed transfer is
	 * handled according to the action that caused it.
	 */
	private void handleTransferStatus(byte[] data) {
		int code = ByteUtils.byteToPositive(data[0]);
		if(code == 0){
			lastTransferCode = 0;
			return;
		}
		if(code != 0 && lastTransferCode == code){
			// 重复收到相同的状态码 并且非空指令
			return;
		}
		int statusCount = 0 ;
		if(lastTransferCode >= 250 && code <= 10){
			// 状态码存在255 时，需要对比的异常
			statusCount = 255 - lastTransferCode + code;
		}else {
			statusCount = (code - lastTransferCode);
		}

		printLog("\u5f53\u524d\u5904\u7406\u7801\uff1a" + code + "  \u9700\u8981\u5904\u7406\u6b65\u9aa4 " + statusCount);
		if (statusCount > 6) {
			// 可能存在丢包现象 需要丢包管理
			statusCount = 6;
		}
		lastTransferCode = code;
		for (int i = 0; i < statusCount; i++) {
			int status = data[i + 1];
			printLog("\u5f53\u524d\u72b6\u6001\u7801\uff1a" + status);
			if (status == (byte) 0x00 || status == (byte) 0x11 ) {
				// 无状态
			} else if (status == (byte) 0x22) { // Dispense Transfer Complete
				printLog("\u91d1\u989d\u8f6c\u79fb\u5b8c\u6210");
				// The monitor stops before the action checks, so none of the three outcomes below
				// leaves the transfer loop running.
				disableTransferMonitor();//无论如何 都要关闭转账状态监控
				if (currentAction == actionTransferAll) {
					if (bvMoneyManager.hasNumberOfStack()){
						printLog("\u6267\u884c\u5168\u90e8\u5b8c\u6210\uff0c\u4f46\u662f\u672c\u5730\u56de\u6536\u7ad9\u6709\u6570\u636e\uff0c\u91d1\u989d\u4e3a\uff1a" + bvMoneyManager.getAmountOfStack());
					}
					// Transfer-all ends 600 ms later through MSG_TRANSFER_FINISH, which goes to
					// idle. A local stack that is still non-zero is only logged here.
					myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_FINISH, 600);
				} else if (currentAction == actionRepairAmount) {
					printLog("\u91d1\u989d\u4fee\u590d\u5b8c\u6bd5");
					// A repair run moves every bill out of the module, so the local stack is
					// cleared to match. The run then ends as an init finish 800 ms later.
					bvMoneyManager.clearStack();
					notifyRecyclingDataChanged();
					myHandler.sendEmptyMessageDelayed(MSG_IDLE_INIT_FINISH, 800);
				}else{
					// In any other action, such as refund, a completed transfer moves on to the
					// next refund step 600 ms later.
					myHandler.sendEmptyMessageDelayed(MSG_TRANSFER_RETRY, 600);
				}
			} else if (status == (byte) 0x33) { // Bill Jam - 钞票滞留操作
				// Jams during a transfer are counted only in a refund, using the same first-retry
				// and second-error rule as the dispense monitor.
				if (currentAction == actionRefund) {
					if (!rejectSeenFlag) { // 首次遇到
						rejectSeenFlag = true;
						refundRequired = true;
					} else { // 连续两次 报硬件异常
						myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, 1));
					}
				}
			}
		}
	}

	/**
	 * Counter from the last poll reply. Zero resets it, and the next non-zero counter counts all
	 * of its events as new.
	 */
	private int lastPollCode =0;
	/**
	 * poll 状态记录
	 * @param data
	 */
	private void handleReceiptStatus(byte[] data) {
		/*
		 * Bill Events
		 * 每个事件占两个字节：类型 + 纸币序号
		 */
		int code = ByteUtils.byteToPositive(data[0]);
		// Events are two bytes each, type then bill index, starting at data[1]. Example: last 254
		// and code 3 give 4 events, read from data[1..8]. The wrap check here allows code up to 5,
		// unlike the limit of 10 in the monitors.
		if(code == 0){
			lastPollCode = 0;
			return;
		}
		if(code != 0 && lastPollCode == code){
			// 重复收到相同的状态码 并且非空指令
			return;
		}
		int statusCount = 0 ;
		if(lastPollCode >= 250 && code <= 5){
			// 状态码存在255 时，需要对比的异常
			statusCount = 255 - lastPollCode + code;
		}else {
			statusCount = (code - lastPollCode);
		}
		if(statusCount > 6){
			statusCount = 6;
		}
		printLog("\u5f53\u524d\u5904\u7406\u7801\uff1a" + code + "  \u9700\u8981\u5904\u7406\u6b65\u9aa4 " + statusCount);
		lastPollCode = code;
		for (int i = 1; i <= statusCount ; i++) {
			// The bytes are signed when widened to int, so a type byte of 0xFF arrives as -1.
			int type = data[i * 2-1];
			int index = data[i * 2];
			// A bill is sitting in escrow. Indexes 1..16 pick billInfo slots 0..15, and the lock
			// holds until a stacked, recycled or initializing event unlocks it.
			if (type == 0x00 && index > 0x00 && index <= 16) {//收到纸币
				lockActionStatus();
				routeToRecycling = false; // 重置
				double money = billInfo.getBillTypeItem(index - 1);
				// A bill of a type the current settings do not accept is returned, and receiptFail
				// is raised with code 101.
				if(!BVPacketUtils.isCanReceiptMoney(billInfo.getBillType(), bvMoneyManager.getReceiverMoneyType(), money)){
					setDecisionOfEscrowAction(false);
					myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE));
				}else {
					// 需要执行相应的步骤
					if(currentAction == actionRefund){ // 退款如果遇到钞票，则需要拒绝接收
						printLog("\u5f53\u524d\u4e3a\u9000\u6b3e\u72b6\u6001\uff0c\u4e0d\u63a5\u6536\u7eb8\u5e01");
						setDecisionOfEscrowAction(false);
						myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECEIVER));
						// A bill inserted during a refund is returned. If the customer still has a
						// balance, the refund command is resent on the next empty poll event.
						if (moneyListener.getReceiverMoney() > 0 ) {
							refundRequired = true; // 需要重新执行退款指令
						}
					}else if (currentAction == actionDeposit){ // 存款
						if(bvMoneyManager.isFull()){
							// 无法接收 退还用户
							setDecisionOfEscrowAction(false);
							myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL));
						}else {
							// 回收模块钱币未满  需要判断是回收 还是钱箱 ，回收模块和钱箱是都能装入
							//1、告诉设备把钱停在保存区域
							//2、在保存区域的钞票 根据回收模块类型 判断是回收 还是钱箱
							sendRecyclingBillType((byte) index);
							//设置外部变量routeToRecycling = true
							routeToRecycling = true;
							//将纸币状态改为hold 监听0x02状态
							setDecisionOfEscrowAction(true);
						}
					}else { // 正常接受纸币
						onBillAccepted(index, money);
					}
				}
			} else if (type == 0x01 && index > 0x00 && index <= 16){ // 纸币送达
				// The bill has been stacked. In receive mode the balance goes up, and the bill is
				// booked to the recycling module or the cash box according to routeToRecycling,
				// which onBillAccepted sets to false.
				double money = billInfo.getBillTypeItem(index - 1);
				if(currentAction == actionReceiveMoney){
					addCurrentConsumerMoney(money);
					if(routeToRecycling){
						//送入回收模块
						pressMoneyOfRecylingModule(index, money);
					}else {
						// 送入钱箱
						moveToMoneyBox(money);
					}
					unlockActionStatus();
					//允许发送下一个指令
				}else if(currentAction == actionDeposit){
					if(routeToRecycling){
						//送入回收模块
						pressMoneyOfRecylingModule(index, money);
					}
				}else if(currentAction == actionRefund){
					// 退款时 接收完成纸币的话 ，退此笔金额
					if(refundAfterReceive){
						refundAfterReceive = false;
						startRefund(moneyListener.getReceiverMoney());
					}
				}
				printLog("\u5c06\u94b1\u8f6c\u5165\u94b1\u7bb1 \uff1a" + money + "\uff0c\u662f\u5426\u8c03\u6574\u4e3a\u8f6c\u5165\u56de\u6536\u6a21\u5757:" + routeToRecycling + "    \u5f53\u524d\u5ba2\u6237\u91d1\u989d" + moneyListener.getReceiverMoney() + "   \u5f53\u524d\u56de\u6536\u6a21\u5757\u6570\u636e\uff1a"+bvMoneyManager.getReceivingModuleData());
			} else if (type == 0x02 && index > 0x00 && index <= 16) {//进入回收模块，接收完成
				// The bill went into the recycling module. In receive mode the bill is recorded
				// before the balance goes up. The lock is cleared in every action, deposit
				// included.
				double money = billInfo.getBillTypeItem(index - 1);
				/*
				 * 放入回收模块
				 */
				if(currentAction == actionReceiveMoney){
					// 送入回收模块
					pressMoneyOfRecylingModule(index, money);
					addCurrentConsumerMoney(money);
				}else if(currentAction == actionDeposit){
					//送入回收模块
					pressMoneyOfRecylingModule(index, money);
				}
				unlockActionStatus();

				printLog("\u5c06\u94b1\u8f6c\u5165\u56de\u6536\u6a21\u5757 \uff1a" + money + "    \u5f53\u524d\u5ba2\u6237\u91d1\u989d" + moneyListener.getReceiverMoney() + "   \u5f53\u524d\u56de\u6536\u6a21\u5757\u6570\u636e\uff1a"+bvMoneyManager.getReceivingModuleData());
			} else if (type == 0x03 && index == 0x00) { // 将钞票放入temp
				// A bill is leaving the recycling module. The top of the local stack becomes
				// pendingBill until event 0x04 or 0x05 says where it went.
				pendingBill = bvMoneyManager.popupMoney();
				//释放一次数据
				notifyRecyclingDataChanged();
				// 单纯加锁即可
				// 锁定 等待后续操作解锁
				lockActionStatus();
			} else if (type == 0x04 && index == 0x00) { // 回到客户
				// 回收模块无
				// 需要将temp 的钱币转换为客户的余额
				if (pendingBill != null) {
					// 将金额转入消费者账户
					bvMoneyManager.minusConsumerMoney(pendingBill.money);
					printLog("\u5c06\u91d1\u989d\u8fd4\u56de\u7ed9\u5ba2\u6237  " + pendingBill.money);
					if (currentAction == actionRefund) { //退款 手动消费
						sendConsumerChange(2, pendingBill.money);
						if(refundSteps != null && refundSteps.size() > 0)
							refundSteps.remove(0);
					}
					pendingBill = null;
					notifyRecyclingDataChanged();
				} else {
					printLog("\u672c\u5730\u6808\u6570\u636e\u8f6c\u79fb\u51fa\u9519");
				}
				// 解锁
				unlockActionStatus();
			} else if (type == 0x05) {// 出回收模块钞票完毕
				if (pendingBill != null) {
					// The bill went from the recycling module into the cash box. In a refund this
					// also finishes the head step.
					moveToMoneyBox(pendingBill.money);
					printLog("\u4ece\u56de\u6536\u6a21\u5757\u8f6c\u5165\u94b1\u7bb1  " + pendingBill.money);
					if (currentAction == actionRefund && refundSteps != null && refundSteps.size() > 0){
						refundSteps.remove(0);
					}
					pendingBill = null;
				} else {
					printLog("\u51fa\u73b0\u5f02\u5e38\uff0c\u51fa\u6808\u5bf9\u8c61\u4e3anull");
				}
				unlockActionStatus();
			} else if (type == (byte) 0xFF) {//状态码
				printLog("FF\u6307\u4ee4 "+ index);
				if (index == 0x00) { // null
					// An empty status is the point where a refund step that was marked for retry
					// gets resent.
					if (currentAction == actionRefund && refundRequired) {
						printLog("\u9700\u8981\u518d\u8fdb\u884c\u9000\u6b3e");
						refundRequired = false;
						refundNextStep();
					}
				} else if (index == 0x05) {//Initializing
					unlockActionStatus();
				} else if (index >= 0x00 && index <= 11) { //Failure Codes
					if (index == 0x02 && currentAction == actionRefund) {
						refundRequired = true;
					}
					unlockActionStatus();
					myHandler.sendMessage(myHandler.obtainMessage(MSG_EXCEPTION_STATUS, index));//异常
				} else if (index == (byte) 0xFF && currentAction == actionTransferAll) {
				}
			}
		}
	}
	/**
	 * 钞票接收处理
	 * @param position
	 * @param money
	 */
	private void onBillAccepted(int position, double money){
		if(bvMoneyManager.isFull()){
			setDecisionOfEscrowAction(true);
			routeToRecycling = false;
		}else {
			//1、告诉设备把钱停在保存区域
			//2、在保存区域的钞票 根据回收模块类型 判断是回收 还是钱箱
			//3、设置外部变量routeToRecycling = false
			routeToRecycling = false;
			//将纸币状态改为hold 监听0x02状态
			setDecisionOfEscrowAction(true);
		}
	}

	/**
	 * 添加当前消费者金额
	 * @param money
     */
	public void addCurrentConsumerMoney(double money){
		bvMoneyManager.addConsumerMoney(money);
		sendConsumerChange(1, money);
	}

	/**
	 * 消费者金额上升 标识 ： 1
	 * 退还       标识 ： 2
	 * 消费       标识 ： 3
	 * @param money
	 */
	private void sendConsumerChange(int type, double money){
		// The amount goes in obj, not the int arg2, so 12.5 is reported as 12.5.
		myHandler.sendMessage(myHandler.obtainMessage(MSG_CONSUMER_MONEY_CHANGE, type, 0, money));
	}

	/**
	 * The listener reads the amount and count when the message is handled, not when this call is
	 * made, so several quick changes can all report the same final figures.
	 */
	private void notifyRecyclingDataChanged(){
		myHandler.sendEmptyMessage(MSG_RECYCLING_DATA_CHANGE);
	}

	/**
	 * Records a bill at this index and amount into the local recycling stack, then notifies
	 * listeners.
	 */
	protected void pressMoneyOfRecylingModule(int position, double money){
		bvMoneyManager.pressMoney(position, money);
		notifyRecyclingDataChanged();
	}

	/**
	 * 将纸币转入钱箱
	 * @param money
	 */
	private void moveToMoneyBox(double money){
		printLog("\u5c06"+money+"\u8f6c\u5165\u94b1\u7bb1");
		bvMoneyManager.addNumberToMoneyBox(money);
		notifyRecyclingDataChanged();
	}

	/**
	 * Receive-money chain: an ACK to the escrow parameter leads to enabling bill types, and an ACK
	 * to that starts polling. Any other reply to the enable command sends it again, and this
	 * method sets no limit on those resends.
	 */
	private void handleEnableResponse(byte[] mdata, byte sendCmd, byte receiveCmd) {
		if (sendCmd == BVKey.SET_ESCROW_PARAMETER) { // setEscrowParameter 的应答
			if (receiveCmd == BVKey.ACK_MESSAGE) {
				setBillTypeEnableParameter(bvMoneyManager.getReceiverMoneyType()); // 设置要接收的类型
			}
		} else if (sendCmd == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) { // setBillTypeEnableParameter 的应答
			if (receiveCmd == BVKey.ACK_MESSAGE) {
				startPolling();
			} else {
				setBillTypeEnableParameter(bvMoneyManager.getReceiverMoneyType()); // 设置要接收的类型
			}
		}else if (sendCmd == BVKey.POLL_STATUS){ // Poll
			// 解析数据
			handleReceiptStatus(mdata);
			if (pollEnabled)
				myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
		}
	}

	/**
	 * 硬件初始化处理
	 * @param mdata
	 * @param sendCmd
	 * @param receiveCmd
	 */
	private void handleInitResponse(byte[] mdata, byte sendCmd, byte receiveCmd) {
		// ISO-8859-1 maps each byte to one character and is a charset every Java runtime must
		// support, so the catch below is not expected to run.
		try {
			/*
			 * 1、Reset
			 * 2、Poll
			 * 3、获取设备信息
			 * 4、查看回收模块情况
			 */
			if (sendCmd == BVKey.RESET) { // Reset
				if (receiveCmd == BVKey.ACK_MESSAGE) {
					// 执行到这里 证明硬件连接正常
					startPolling();
				} else if (receiveCmd == BVKey.NAK_MESSAGE) {
					printLog("\u8c03\u7528\u91cd\u7f6e\u65b9\u6cd5\u5931\u8d25");
					// After a NAK to reset, the escrow decision is sent with true, and then reset
					// is tried again.
					setDecisionOfEscrowAction(true);
					sendResetPacket();
				}
			} else if (sendCmd == BVKey.POLL_STATUS) { // Poll
				// The first poll reply proves the link works. Polling is then switched off so that
				// only the identification requests continue.
				pollErrorCount = 0 ; // 当收到响应包 丢包计数应该归零
				resetPollState(); // 需要重置轮询状态
				getManufacturerCode();

			} else if (sendCmd == BVKey.REQUEST_MANUFACTURER_CODE) { // 获取包的制造厂商
				billInfo.setManufacturerCode(new String(mdata, "ISO-8859-1"));
				getSerialNumber();

			} else if (sendCmd == BVKey.REQUEST_SERIAL_NUMBER) { // 获取包的序列号
				billInfo.setSerialNumber(new String(mdata, "ISO-8859-1"));
				getProductCode();

			} else if (sendCmd == BVKey.REQUEST_PRODUCT_CODE) { // 获取产品码
				billInfo.setProductCode(new String(mdata, "ISO-8859-1"));
				getCountryCode();

			} else if (sendCmd == BVKey.REQUEST_COUNTRY_CODE) { // 获取国家码
				billInfo.setCountryCode(new String(mdata, "ISO-8859-1"));
				getFirmwareInformation();

			} else if (sendCmd == BVKey.REQUEST_FIRMWARE_INFORMATION) { // 获取版本信息
				billInfo.setFirmwareInformation(new String(mdata, "ISO-8859-1"));
				getModificationDate();

			} else if (sendCmd == BVKey.REQUEST_MODIFICATION_DATE) { // 获取修改时间
				billInfo.setModificationDate(new String(mdata, "ISO-8859-1"));
				getDecimalPlaces();

			} else if (sendCmd == BVKey.GET_DECIMAL_PLACES) {  // 获取小数点位数
				// The decimal-place count comes from the first data byte and is used below to turn
				// each credit reply into a value.
				billInfo.setBillDecimal(mdata[0]);
				getBillTypeCredit();

			} else if (sendCmd == BVKey.GET_BILL_TYPE_CREDIT) { //获取纸币具体金额
				Log.d("money","money "+ Arrays.toString(mdata));
				// 首先切出Label 然后判断是否有小数点 然后获取实际上的值
				String label = BVPacketUtils.getBillValues(mdata, billInfo.getBillDecimal());
				// billTypeQueryCount picks the slot 0..15 for this reply. The chain moves on only
				// after the 16th value has been stored, and this method sends no further credit
				// requests itself.
				billInfo.setBillTypeLabelItem(billTypeQueryCount, label);
				billInfo.setBillTypeItem(billTypeQueryCount, Double.valueOf(label));
				billTypeQueryCount++;
				if (billTypeQueryCount >= 16) {
					// 当前循环标记等于纸币最大种类数时，停止当前操作，去设置允许接收的纸币
					getBillTypeEnableParameter();
				}
			} else if (sendCmd == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {// Get Bill Types Enabled
				//判断所有包含的类型都可以接收
				bvMoneyManager.setCanReceiptBillType(mdata);
				// 设置回收器接收纸币的最大数量
				setRecyclingModuleCapacity((byte) BVKey.MAX_RECYCLING_MODULE_CAPACITY);

			} else if (sendCmd == BVKey.SET_RECYCLING_MODULE_CAPACITY) {
				//设置完成， 获取回收器设备接收纸币的最大数量
				getRecyclingModuleCapacity();
			} else if (sendCmd == BVKey.GET_RECYCLING_MODULE_CAPACITY) { // Get Recycling Module Capacity

				// The module capacity comes from the first data byte of the reply.
				bvMoneyManager.setMaxCapacity(mdata[0]);

				// 获取回收器中纸币数量
				getTheNumberOfRecyclingBill();
			} else if (sendCmd == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) { // 获取回收器中纸币数量
				// 数量相等
				if (mdata[0] == bvMoneyManager.getNumberOfStack() && bvMoneyManager.isSameRecyleMoney()) {
					myHandler.sendEmptyMessage(MSG_INIT_FINISH); // 此时 提交初始化完成
				} else {
					/*
					 * 需要进行本地数据转移
					 * 1、设置纸币接收种类
					 * 2、全部转移
					 */
					setCurrentAction(actionRepairAmount);

					//开启转移状态监控
					startTransferMonitor();
					//开启轮询 接收异常错误消息
					startPolling();
					//设置纸币种类
					setBillTypeEnableParameter(bvMoneyManager.getReceiverMoneyType());
					//发送转移指令
					sendTransferAllOfBills();

				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void executeReset(){
		sendResetPacket();
	}
	/**
	 * Counts poll timeouts during init. A poll reply or resetPollState sets it back to zero.
	 */
	private int pollErrorCount;
	/**
	 * Init fails on the 20th poll timeout with no poll reply in between.
	 */
	private int pollRetryLimit = 10 * 2;
	@Override
	public void receiverTimeout(BasePacket packet) {
		printLog("\u8d85\u65f6\u8bf7\u6c42  " + packet);
		currentSendQueuePacketSeq = null;
		currentSendQueuePacket = null;
		byte sendCmd = BVPacketUtils.getCommand(packet.data);
		if(currentAction == actionInit){
			if(sendCmd == BVKey.POLL_STATUS){ //Poll
				if(pollEnabled) {
					// 此时延时发送poll 指令怕忙
					pollErrorCount ++ ;
					if(pollRetryLimit <= pollErrorCount){
						// 显示错误
						myHandler.sendEmptyMessage(MSG_INIT_ERROR);
						return;
					}
					myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
				}else {
					myHandler.sendEmptyMessage(MSG_INIT_ERROR);
				}
			}else if(sendCmd == BVKey.RESET ) { // Reset
				// A reset with no answer is not yet a failure, because init moves straight on to
				// polling, whose timeouts are counted.
				getPollStatus();
			}else {
				// A timeout on any identification or setup request in init ends init: the
				// validator goes idle and init error is reported.
				goIntoIDLEMode();
				myHandler.sendEmptyMessage(MSG_INIT_ERROR);
			}
		}else if(currentAction == actionTestConnection){
			if(sendCmd == BVKey.REQUEST_MANUFACTURER_CODE){ // Get Manufacturer ID
				myHandler.sendMessage(myHandler.obtainMessage(MSG_COMMUNICATION_STATUS, false));
			}
		}else {
			if(sendCmd == BVKey.DISPENSE_MONITOR_STATUS){
				if(dispenseMonitorEnabled) {
					// The dispense monitor is resent at once, without the delay the other loops
					// use.
					getDispenseMonitorStatus();
				}
			}else if(sendCmd == BVKey.TRANSFER_MONITOR_STATUS){
				if(transferMonitorEnabled) {
					myHandler.sendEmptyMessageDelayed((sendCmd & 0xFF), POLL_DELAY);
				}
			}else {
				if (pollEnabled) {
					// Any other command that times out re-arms the delayed message 0x19 while
					// pollEnabled is set.
					myHandler.sendEmptyMessageDelayed((0x19 & 0xFF), POLL_DELAY);
				}
			}
		}
	}

	/**
	 * 批量接收金额
	 * @param moneyAmount
	 * @return
	 */
	public boolean setReceiverMoney(double moneyAmount) {
		setCurrentAction(actionReceiveMoney);
		bvMoneyManager.setNeedReceiverMoney(moneyAmount);
		setEscrowParameter(true);
		//发送 接收模块回收纸币的种类
		sendRecyclingBillType((byte) bvMoneyManager.getCurrentReceiverMoneyType());

		//设置纸币接收类型 Bill Types Enabled
		setBillTypeEnableParameter(bvMoneyManager.getReceiverMoneyType());

		updateReceiverMoney(moneyAmount);
		return true;
	}

	/**
	 * 开启供钞()
	 */
	public void startReceiverMoney(){
		// The amount to receive is the listener's current price.
		setReceiverMoney(moneyListener.getPrice());
	}

	/**
	 * 退款
	 */
	public void startRefundMoney(int refundAmount){
		setCurrentAction(actionRefund);
		rejectSeenFlag = false;
		startRefund(refundAmount);
	}


	/**
	 * 更新需要接收的金额，客户金额足够时通知接收完成或无法找零
	 * @param moneyAmount
	 */
	public boolean updateReceiverMoney(double moneyAmount){
		if(moneyAmount <= 0){
			bvMoneyManager.setNeedReceiverMoney(0); /// 停止接收
		}else {
			bvMoneyManager.setNeedReceiverMoney(moneyAmount);
		}
		// 判断当前 还需要支持多少
		if(moneyListener.getReceiverMoney() >= moneyListener.getPrice()){
			// 结束接收
			if(bvMoneyManager.isCanRefuntMoney(bvMoneyManager.createMinusTestConsumerMoney(moneyListener.getPrice()))){
				myHandler.sendEmptyMessage(MSG_RECEIPT_FINISH);
			}else{
				myHandler.sendMessage(myHandler.obtainMessage(MSG_RECEIPT_FAIL, RECEIPT_FAIL_CODE_UNABLE_CHANGE)); // 机器不存在对应零钱，不易退零钱
			}

		}
		return true;
	}



	/**
	 * Lowers the consumer balance and reports type 3. It does not call isCanConsume first and
	 * always returns true.
	 */
	public boolean consume(double money){
		printLog("\u8fdb\u884c\u6d88\u8d39\uff1a"+money);
		bvMoneyManager.minusConsumerMoney(money);
		sendConsumerChange(3, money);
		return true;
	}

	/**
	 * Example: a balance of 0 refuses even a charge of 0, and a balance of 10 allows any charge
	 * from 0 up to 10.
	 */
	public boolean isCanConsume(double money){
		if(money <= moneyListener.getReceiverMoney() && moneyListener.getReceiverMoney() > 0){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * 退款
	 */
	public boolean executeRefundMoney() {

		if(!isCanChangeAction()){
			printLog("\u9000\u6b3e\u5931\u8d25\uff0c\u72b6\u6001\u9501\u5b9a");
			return false;
		}
		if(currentAction == actionRefund){
			printLog("\u6b63\u5728\u6267\u884c\u9000\u6b3e");
			return true;
		}
		// 先锁定当前状态
		lockActionStatus();
		printLog("\u6267\u884c\u9000\u6b3e");
		return ignoreLockExeRefundMoney();
	}

	/**
	 * Starts a refund even while the lock is held. It sends the escrow decision with false and
	 * clears refundSteps. The reply to that decision, in decode, then plans a refund for the whole
	 * balance.
	 */
	public boolean ignoreLockExeRefundMoney(){
		printLog("\u8c03\u7528\u65e0\u89c6\u9501\u9000\u6b3e\u64cd\u4f5c");

		if(currentAction == actionRefund){
			printLog("\u6b63\u5728\u6267\u884c\u9000\u6b3e");
			return true;
		}
		setCurrentAction(actionRefund);
		if (moneyListener.getReceiverMoney() == 0) {
			// A zero balance finishes the refund at once, which also sends the validator to idle
			// and unlocks.
			myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
		} else {
			rejectSeenFlag = false;
			refundSteps = null;
			setDecisionOfEscrowAction(false);
		}
		return true;
	}

	// 退款步骤
	private ArrayList<Byte> refundSteps;
	private boolean refundAfterReceive = false;
	/**
	 * Set by a NAK, a jam, failure code 2, or a bill inserted during a refund. The next empty poll
	 * event clears it and resends the head step.
	 */
	private boolean refundRequired;
	private int retryCount;
	private int retryLimit = 5;
	/**
	 * 按退款金额生成退款步骤并开始执行
	 *
	 * @param refundAmount
	 */
	private void startRefund(double refundAmount) {
		List<Byte> steps = bvMoneyManager.getRefundExecuteStepList(refundAmount);

		printLog("\u8fdb\u884c\u9000\u6b3e\uff0c\u5f53\u524d\u5ba2\u6237\u91d1\u989d\u4e3a\uff1a" + moneyListener.getReceiverMoney() +"   \u6267\u884c\u7684\u9000\u6b3e\u6b65\u9aa4\u4e3a\uff1a"+ (steps!= null ? steps : "\u7a7a\u6b65\u9aa4"));
		if (steps == null || steps.size() == 0) {
			// 退款步骤为空
			myHandler.sendMessage(myHandler.obtainMessage(MSG_REFUND_ERROR, BVKey.REFUNT_STEP_IS_NULL));
		} else {
			printLog("\u6267\u884c\u9000\u6b3e~~~");
			refundSteps = new ArrayList<>(steps);
			refundNextStep();
		}
	}

	/**
	 * Each call sends one bill's worth of the head step. Example: steps [dispense, transfer] send
	 * a dispense of one bill, and once it completes and the 0x04 event drops it, the retry message
	 * sends the transfer.
	 */
	private void refundNextStep() {
		if(refundSteps == null ){
			printLog("\u6267\u884c\u9000\u6b3e\u6b65\u9aa4\u4e3a\u7a7a");
			return;
		}
		if (refundSteps.size() == 0) {
			// 全部执行完毕 即是退款步骤完成
			printLog("\u6267\u884c\u9000\u6b3e\u5b8c\u6210\uff0c\u65e0\u9000\u6b3e\u4efb\u52a1");
			// An empty list means every planned bill has left, so the target and the consumer
			// balance are cleared before finish is reported.
			resetClientData();
			myHandler.sendEmptyMessage(MSG_REFUND_FINISH);
			return;
		}
		// The bill types are re-enabled before each step command is sent.
		setBillTypeEnableParameter(bvMoneyManager.getReceiverMoneyType());
		byte step = refundSteps.get(0);
		if (step == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
			setDispenseTheNumberOfBills((byte) 1);
		} else if (step == BVKey.TRANSFER_THE_NUMBER_OF_BILLS) {
			setTransferTheNumberOfBills((byte) 1);
		}
	}

	/**
	 * 客户数据恢复
	 * 1 需要接收的金额归零
	 * 2 清空客户金额
	 */
	public void resetClientData(){
		printLog("\u6e05\u7a7a\u7528\u6237\u6570\u636e");
		bvMoneyManager.setNeedReceiverMoney(0);
		bvMoneyManager.clearConsumerMoney();
	}

	/**
	 * 设置选择状态
	 * @param action
     * @return
     */
	protected boolean setCurrentAction(int action) {
		currentAction = action;
		return true;
	}

	/**
	 * 初始化流程 ：
	 * Reset -> Poll -> getManufacturerCode -> getSerialNumber -> getProductCode
	 * -> getCountryCode -> getFirmwareInformation -> getModificationDate
	 * -> getDecimalPlaces -> getBillTypeCredit -> getBillTypeEnableParameter
	 * -> setRecyclingModuleCapacity -> getRecyclingModuleCapacity
	 * -> getTheNumberOfRecyclingBill
	 */
	public void initBillValidator() {
		if(setCurrentAction(actionInit)) {
			pollErrorCount = 0;
			lockActionStatus();
			sendResetPacket();
		}
	}

	/**
	 * 转移所有纸币
	 */
	public boolean executeTransferAllOfBills() {
		if(!isCanChangeAction()){ //不可执行
			return false;
		}
		setCurrentAction(actionTransferAll);
		lockActionStatus();
		getTheNumberOfRecyclingBill();
		return true;
	}

	/**
	 * 打开存款功能
	 */
	public boolean openDepositMoney() {
		if(!isCanChangeAction()){ //不可执行
			return false;
		}
		setCurrentAction(actionDeposit);
		lockActionStatus();
		setEscrowParameter(true);
		return true;
	}


	// 进入IDLE 状态
	public void goIntoIDLEMode(){
		printLog("\u505c\u6b62\u6536\u53d6\u7eb8\u5e01");
		resetPollState();
		stopDispenseMonitor();
		disableTransferMonitor();
		setBillTypeEnableParameter(new byte[]{(byte)0x00, (byte)0x00});
		setCurrentAction(actionIdle);
		unlockActionStatus(); // 必须加到只有最后，会存在前面的未处理完
	}
	// 退出接收纸币状态
	public void stopReceiveBill(){
		setBillTypeEnableParameter(new byte[]{(byte)0x00, (byte)0x00});
	}


	/**
	 * Checked before every poll re-arm in decode, receiverTimeout and handleMessage. Clearing it
	 * ends the poll loop after at most one more request.
	 */
	private boolean pollEnabled;
	private void startPolling(){
		pollEnabled = true;
		getPollStatus();
	}
	private boolean transferMonitorEnabled;

	private void startTransferMonitor() {
		transferMonitorEnabled = true;
		getTransferMonitorStatus();
	}

	private void resetPollState() {
		pollErrorCount = 0;
		pollEnabled = false;
	}
	private boolean dispenseMonitorEnabled;

	private void startDispenseMonitor() {
		dispenseMonitorEnabled = true;
		getDispenseMonitorStatus();
	}
	private void stopDispenseMonitor(){
		dispenseMonitorEnabled = false;
	}

	/**
	 * Separates the first jam in a refund, which leads to a retry, from a second jam, which is
	 * reported as an error. It is cleared when a refund is started.
	 */
	private boolean rejectSeenFlag; //正在执行撤回操作
	/**
	 * Set by poll event 0x03 and cleared by 0x04 or 0x05. While set, it holds the bill in transit
	 * out of the recycling module.
	 */
	private BVRecyclingBillItem pendingBill;//当前准备进入钱库的钱
	/**
	 * Set only when a deposit bill is escrowed. In receive and deposit mode a 0x01 event uses it
	 * to choose between the recycling module and the cash box.
	 */
	private boolean routeToRecycling;//是否调整为转入回收模块
	private void enableTransferMonitor() {
		transferMonitorEnabled = true;
	}
	private void disableTransferMonitor(){
		transferMonitorEnabled = false;
	}
	/**
	 * Any delayed poll message is removed before the poll is sent directly, so sending one by hand
	 * does not start a second poll loop.
	 */
	@Override
	public String getPollStatus(){
		myHandler.removeMessages(BVKey.POLL_STATUS); // Poll
		return super.getPollStatus();
	}

	@Override
	public String getTransferMonitorStatus() {
		// Removes any delayed transfer-monitor message first for the same reason, so only one loop
		// runs.
		myHandler.removeMessages(BVKey.TRANSFER_MONITOR_STATUS);
		return super.getTransferMonitorStatus();
	}

	@Override
	public String getDispenseMonitorStatus(){
		myHandler.removeMessages(BVKey.DISPENSE_MONITOR_STATUS); // Dispense Monitor
		return super.getDispenseMonitorStatus();
	}


	/**
	 * 测试与硬件的连接
	 */
	public boolean testConnectionOfMachine() {
		if(!isCanChangeAction()){ //不可执行
			return false;
		}
		setCurrentAction(actionTestConnection);
		getManufacturerCode();
		return true;
	}


	/**
	 * These values match the type codes that sendConsumerChange passes as arg1.
	 */
	public static final int MONEY_CHANGE_TYPE_RECEIVER = 0x01; // 消费者接收金额
	public static final int MONEY_CHANGE_TYPE_REFUND = 0x02; // 消费者退还金额
	public static final int MONEY_CHANGE_TYPE_CONSUME = 0x03; // 消费者消费金额

	/**
	 * Bound to the main looper, so handleMessage and every listener callback run on the main
	 * thread. Delayed messages on it act as the poll timers.
	 */
	protected Handler myHandler = new Handler(Looper.getMainLooper(), this);
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == MSG_INIT_FINISH){
			unlockActionStatus();
			setCurrentAction(actionIdle);
			if(bvInfoListener != null) {
				bvInfoListener.initFinish();
			}
		}else if(msg.what == MSG_COMMUNICATION_STATUS){
			if(bvInfoListener != null) {
				bvInfoListener.isCanCommunication((Boolean) msg.obj);
			}
		}else if(msg.what == BVKey.POLL_STATUS) { // Poll
			// The loop flag is checked again here, because a delayed message can arrive after the
			// loop has been stopped.
			if(pollEnabled)
				getPollStatus();
		}else if(msg.what == BVKey.DISPENSE_MONITOR_STATUS){ // Dispense Monitor
			if(dispenseMonitorEnabled) {
				getDispenseMonitorStatus();
			}
		}else if(msg.what == BVKey.TRANSFER_MONITOR_STATUS){ // Transfer Monitor
			if(transferMonitorEnabled) {
				getTransferMonitorStatus();
			}
		}else if(msg.what == MSG_REFUND_FINISH) { // 退款流程 --- 完成
			// Going idle before the callback means the listener already sees the validator
			// unlocked.
			goIntoIDLEMode();
			if(bvActionListener != null){
				bvActionListener.refundFinish();
			}
		}else if(msg.what == MSG_REFUND_ERROR) { // 退款流程 --- 失败
			goIntoIDLEMode();
			if(bvActionListener !=  null){
				bvActionListener.refundError((Integer) msg.obj);
			}
		}else if(msg.what == MSG_RECEIPT_FINISH){ // 收钱
			if(bvActionListener != null){
				Log.d("TAG", "\u53d1\u9001\u63a5\u6536\u5b8c\u6210\u6d88\u606f  receiptFinish");
				bvActionListener.receiptFinish();
			}
		}else if(msg.what == MSG_INIT_ERROR){ // 初始化失败
			unlockActionStatus();
			if(bvInfoListener != null){
				printLog("\u56de\u8c03\u521d\u59cb\u5316\u5931\u8d25\u65b9\u6cd5");
				bvInfoListener.initError();
			}
		}else if(msg.what == MSG_INIT_FINISH){ // 初始化完成
			unlockActionStatus();
			setCurrentAction(actionIdle);
			if(bvInfoListener != null){
				bvInfoListener.initFinish();
			}
		}else if(msg.what == MSG_CONSUMER_MONEY_CHANGE){ // 消费者金额变化
			if(bvChangeOfConsumerMoneyListener != null){
				// arg1 carries the type 1, 2 or 3, and obj carries the boxed amount.
				bvChangeOfConsumerMoneyListener.changeMoneyOfConsumer(msg.arg1, (Double) msg.obj);
			}
		}else if(msg.what == MSG_RECEIPT_FAIL){ // 收钱失败
			// A receipt failure during a refund leaves the lock held, so the refund keeps control
			// until it finishes or fails.
			if(currentAction != actionRefund) {
				unlockActionStatus();
			}
			if(bvActionListener != null){
				bvActionListener.receiptFail((Integer) msg.obj);
			}
		}else if (msg.what == MSG_RESERVED_30001) {
		}else if (msg.what == MSG_GO_IDLE) { //进入IDLE 状态
			// 关闭各种功能
			goIntoIDLEMode();
		}else if(msg.what == MSG_IDLE_INIT_FINISH){
			goIntoIDLEMode();
			if(bvInfoListener != null){
				bvInfoListener.initFinish();
			}
		}else if (msg.what == MSG_REFUND_ERROR_STEP) {
			unlockActionStatus();
			if(bvActionListener !=  null){
				bvActionListener.refundError(0);
			}
		}else if(msg.what == MSG_COMMUNICATION_STATUS){
			if(bvInfoListener != null) {
				bvInfoListener.isCanCommunication((Boolean)msg.obj);
			}
		}else if(msg.what == MSG_EXCEPTION_STATUS) { //通知异常
			if (bvActionListener != null) {
				bvActionListener.exceptionStatusListener((Integer) msg.obj);
			}
		}else if(msg.what == MSG_TRANSFER_FINISH){ // 转移完成
			goIntoIDLEMode();
			if(bvActionListener != null){
				bvActionListener.transferFinish();
			}
		}else if(msg.what == MSG_TRANSFER_ERROR){ // 转移失败
			goIntoIDLEMode();
			if(bvActionListener != null){
				bvActionListener.transferError((Integer) msg.obj);
			}
		}else if(msg.what == MSG_RECYCLING_DATA_CHANGE){ // 通知有数据变化
			if(bvChangeOfRecyclingModuleListener != null){
				// The figures are read from the manager when this message is handled.
				bvChangeOfRecyclingModuleListener.dataChange(bvMoneyManager.getAmountOfStack(), bvMoneyManager.getNumberOfStack());
			}
		}else if(msg.what == MSG_TRANSFER_RETRY){
			// Moves the refund on to its next step or, once the list is empty, finishes it.
			refundNextStep();
		}
		return true;
	}

	public int getNumberOfReceivingModule() {
		return bvMoneyManager.getNumberOfStack();
	}

	public double getAmountOfReceivingModule() {
		return bvMoneyManager.getAmountOfStack();
	}

	public int getMaxCapacityOfReceivingModule() {
		return bvMoneyManager.getMaxCapacity();
	}

	/**
	 * Reads the balance from moneyListener, not from the manager.
	 */
	public double getCurrentConsumerMoney(){
		return moneyListener.getReceiverMoney();
	}

	public double getAmountOfMoneyBox(){
		return bvMoneyManager.getAmountOfMoneyBox();
	}

	/**
	 * 金额转移清空
	 * @return
	 */
	public boolean clearToCashBox(){
		return bvMoneyManager.clearToCashBox();
	}




	/**
	 * 当前退钱/收钱/remove Action导致的阻塞
	 */
	protected volatile boolean lockStatus = false;

	/**
	 * Taken by init, transfer-all, deposit, refund and escrow or transit bill events.
	 * isCanChangeAction refuses new actions while it is set.
	 */
	protected void lockActionStatus(){
		printLog("\u52a0\u9501");
		lockStatus = true;
	}

	public void unlockActionStatus(){
		printLog("\u89e3\u9501");
		lockStatus = false;
	}

	protected boolean isCanChangeAction(){
		return !lockStatus;
	}

	/**
	 * Called only from handleMessage on the main thread. receiptFail gets the codes 101–104, and
	 * exceptionStatusListener gets the poll failure index.
	 */
	public interface BVActionListener {
		// 收钱完成
		void receiptFinish();
		// 收钱失败
		void receiptFail(int errorCode);
		// 退款完成 -- 无错误
		void refundFinish();
		// 退款失败 -- 存在错误
		void refundError(int errorCode);
		//转移完成 -- 无错误
		void transferFinish();
		//转移失败 -- 存在错误
		void transferError(int errorCode);
		//设备异常状态
		void exceptionStatusListener(int errorCode);
	}
	protected BVActionListener bvActionListener;
	/**
	 * Every callback is null-checked where it is used, so leaving a listener unset is allowed.
	 */
	public void setBvActionListener(BVActionListener l){
		bvActionListener = l;
	}

	public interface BVChangeOfConsumerMoneyListener {
		void changeMoneyOfConsumer(int type,double amount);
	}
	protected BVChangeOfConsumerMoneyListener bvChangeOfConsumerMoneyListener;
	public void setBvChangeOfConsumerMoneyListener(BVChangeOfConsumerMoneyListener l){
		bvChangeOfConsumerMoneyListener = l;
	}

	public interface BVChangeOfRecyclingModuleListener{
		void dataChange(double amount,int number);
	}

	protected BVChangeOfRecyclingModuleListener bvChangeOfRecyclingModuleListener;
	public void setBvChangeOfRecyclingModuleListener(BVChangeOfRecyclingModuleListener l){
		this.bvChangeOfRecyclingModuleListener = l;
	}

	public interface BVInfoListener {
		void isCanCommunication(boolean can);
		void initFinish();
		void initError();
	}
	protected BVInfoListener bvInfoListener;
	public void setBvInfoListener(BVInfoListener bvInfoListener) {
		this.bvInfoListener = bvInfoListener;
	}

	@Override
	public void release() {
		super.release();
		if (bvMoneyManager != null) {
			bvMoneyManager.release();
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

	//异常状态码
	public static final int RECEIPT_FAIL_CODE_NUMBER_AMOUNT_IS_LARGE = 101; //纸币数额过大
	/**
	 * These codes travel as the obj of MSG_RECEIPT_FAIL and are passed on to receiptFail.
	 */
	public static final int RECEIPT_FAIL_CODE_UNABLE_CHANGE = 102; //不易退零钱
	public static final int RECEIPT_FAIL_CODE_NO_RECEIVER = 103; // 当前无需接收纸币
	public static final int RECEIPT_FAIL_CODE_NO_RECYCLING_BILL_FULL = 104; // 回收模块已满




	public boolean isLockActionStatus(){
		return lockStatus;
	}

	public String getCountryCodeLabel(){
		return billInfo.getCountryCode();
	}

	public void setReceiverMoneyType(byte high ,byte low){
		bvMoneyManager.setReceiverMoneyType( high , low);
	}

	public boolean setCurrentReceiverMoneyType(int index){
		return bvMoneyManager.setCurrentReceiverMoneyType(index);
	}

	public double calcBalanceOfRefund(double moneyOfProduce){
		return bvMoneyManager.calcBalanceOfRefund(moneyOfProduce);
	}

	public String[] getBillTypeLabel(){
		return billInfo.getBillTypeLabel();
	}

	public int getCurrentReceiverMoneyType() {
		return bvMoneyManager.getCurrentReceiverMoneyType();
	}

	public byte[] getReceiverMoneyType() {
		return bvMoneyManager.getReceiverMoneyType();
	}

	/**
	 * Decides how decode, receiverTimeout and the poll events read each reply. It is compared by
	 * == with the action codes below.
	 */
	private int currentAction;
	int actionTestConnection = 1000;
	int actionIdle = 1001;
	int actionInit = 1002;
	int actionRepairAmount = 1003; // 修复金额
	int actionReceiveMoney = 1004 ; // 批量接收钱
	int actionRefund = 1006; //退款 --- 退款后进入idle 模式
	int actionTransferAll = 1007; //转移所有纸币
	int actionPending = 1008; // 暂停状态
	int actionDeposit = 1009; // 存款模式
	private MoneyListener moneyListener;

	/**
	 * These message codes start at 2000, so they cannot collide with the unsigned command bytes
	 * 0–255 that the loops use as message codes.
	 */
	private static final int MSG_INIT_FINISH = 20001; // 初始化完成
	private static final int MSG_INIT_ERROR = 20002; // 初始化异常
	private static final int MSG_IDLE_INIT_FINISH = 20003; // 转移流程完成 进入待机模式
	private static final int MSG_RESERVED_30001 = 30001; // 不做处理
	private static final int MSG_GO_IDLE = 30002; // 进入空闲模式状态
	private static final int MSG_REFUND_ERROR_STEP = 30003; // 退款失败 - 这个是流程中 失败
	private static final int MSG_COMMUNICATION_STATUS = 30004; // 是否连接状态
	private static final int MSG_EXCEPTION_STATUS = 30005; // 异常状态 具体错误码为poll 返回码 例如 01
	private static final int MSG_TRANSFER_FINISH = 30006; // 全部转移完成
	private static final int MSG_TRANSFER_ERROR = 30007; // 转移错误
	private static final int MSG_TRANSFER_RETRY = 30008; // 执行下一退款步骤


	private static final int MSG_RECEIPT_FINISH = 2000; // 批量收钱完成
	private static final int MSG_RECEIPT_FAIL = 2001; // 批量收钱失败
	private static final int MSG_REFUND_ERROR = 2002; // 退钱错误
	private static final int MSG_REFUND_FINISH = 2003; // 退钱完毕
	private static final int MSG_CONSUMER_MONEY_CHANGE = 2004; // 通知消费者金额改变
	private static final int MSG_RECYCLING_DATA_CHANGE = 2005; // 通知回收器数据改变
}
