/*
 * Parses fresh-food direct-delivery replies, whose secondary command is 0x11, and lift XY storey
 * replies for set-all and query. Results go out as finish messages through mVendingMachine.
 * parseReceiverPacket first drops any reply whose sequence label has no stored sent packet. It
 * then echoes delivery replies back to the board and decodes the final report with the lift XY
 * code parser. Storey replies are unpacked into 3-byte heights. Timeouts report failure, and only
 * storey timeouts also finish the message here. getSeqLabel keys storey packets by the general
 * label and all others by the delivery label.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

/**
 ************************************************************
 * @desc	生鲜直投
 ************************************************************
 */
public class VendingMachineParseDeliverFreshEating extends BaseVendingMachineParse {

	public VendingMachineParseDeliverFreshEating(IVendingMachineParseListener listener) {
		super(listener);
	}

	@Override
	public boolean isCanParseCommand(int innerHead, int primaryCommand, byte[] packet) {
		if ((innerHead == VendingMachineKey.SEND_HEAD_SECOND && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) ||
				(innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) ||
				(innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && primaryCommand == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT)) {
			byte secondOrderCommand = VendingMachineUtils.getSecondOrderCommand(packet, getCoreDataStartPosition());
			// Only secondary command 0x11 is accepted for the delivery pairs; any other value
			// falls through to false.
			if (secondOrderCommand == 0x11) {	//过滤掉非生鲜直投指令
				return true;
			}
		} else if (isStoreyOperation(primaryCommand)) {  //货道
			return true;
		}
		return false;
	}

	/**
	 * True only for the set-all-storey-and-coordinate and query-all-storey primary commands.
	 */
	private boolean isStoreyOperation(int primaryCommand) {
		if (primaryCommand == VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD ||
				primaryCommand == VendingMachineKey.OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY) {
			return true;
		}
		return false;
	}

	@Override
	public void parseReceiverPacket(byte[] packet) {
		byte primaryCommand = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
		byte seq = VendingMachineUtils.getSeqOfGeneral(packet);	//流水号（通用）
		String uniqueSign = getSeqLabel(packet);	//唯一标识
		byte boardid = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());	//从板子地址

		// This check runs before every branch. A reply with no stored sent packet gets no echo, no
		// report and no finishMsg.
		if (mVendingMachine.getPacketBySeqLabel(uniqueSign) == null) {  //没有对应的已发送包时不执行该应答
			return;
		}

		if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) {  //出货命令回复
			mVendingMachine.changeDeliverPacketState(uniqueSign, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
			// The fresh-food reply layout has its own argument extractor. The last element is
			// passed separately to createPacket.
			byte[] replyArgs = VendingMachineUtils.getReplyArgsOfFreshEating(packet, getCoreDataStartPosition());  //应答行、列坐标值，和一阶指令
			byte[] subPacket = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_CONFIRM_DELIVERY,
					replyArgs[replyArgs.length - 1], replyArgs);
			mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(subPacket,
					getCoreDataStartPosition(), boardid)));
		} else if (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && primaryCommand == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT) {
			byte[] replyArgs = VendingMachineUtils.getReplyArgsOfFreshEating(packet, getCoreDataStartPosition());  //应答行、列坐标值，和一阶指令
			byte[] subPacket = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT,
					replyArgs[replyArgs.length - 1], replyArgs);
			mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(subPacket,
					getCoreDataStartPosition(), boardid)));

			String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);
			int[] commandValue = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
			int[] feeback = null;
			int[] coordinates = null;
			// Element 0 of the decoded feedback is the error code, and element 1 goes into args.
			feeback = VendingMachineDeliverCodeParseUtils.parseLiftXYDeliverCode(commandValue);
			// The stored packet is known to exist because of the check at the top. Its data
			// supplies the delivery coordinates.
			coordinates = VendingMachineUtils.getLeftXYDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(uniqueSign).data, getCoreDataStartPosition());

			int errorCode = feeback[0];	//失败结果
			byte aisleType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(packet, getCoreDataStartPosition());  //货道类型
			int[] args = {aisleType, feeback[1], coordinates[0], coordinates[1]};
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
					new Result(slaveAdress, errorCode, uniqueSign, args)));
			// The queue's last-send time is refreshed, then the pending message is finished.
			mVendingMachine.refreshQueueLastSendOverTime();
			mVendingMachine.finishMsg(uniqueSign);
		} else if (isStoreyOperation(primaryCommand)) {  //货道操作
			int resultType = VendingMachineKey.STATE_SUCCESS;
			byte operation;
			int[] commandValue = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());

			int[] feeback = null;
			// The set-all reply yields 34 values: three raw values, then 31 heights each built
			// from 3 values starting at offset 3 + 3i. For example, i = 30 reads 93..95, so
			// commandValue needs at least 96 entries.
			if (primaryCommand == VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD) {
				operation = VendingMachineUtils.parseStoreyAndCoordOperationTypeOfPacket(packet, getCoreDataStartPosition());  //操作类型
				feeback = new int[34];
				int index = 0;
				feeback[index++] = commandValue[0];
				feeback[index++] = commandValue[1];
				feeback[index++] = commandValue[2];
				for (int i = 0; i < 31; i++) {
					int offset = i * 3 + 3;
					feeback[index++] = VendingMachineUtils.byteToIntOfstoreyHeight(commandValue[offset],
							commandValue[offset + 1], commandValue[offset + 2]);  //合成层高坐标值
				}
			} else {
				// The query reply yields 30 heights from offsets 0..89, so 90 command values are
				// needed.
				operation = VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_QUERY;  //操作类型
				feeback = new int[30];
				int index = 0;
				for (int i = 0; i < 30; i++) {
					int offset = i * 3;
					feeback[index++] = VendingMachineUtils.byteToIntOfstoreyHeight(commandValue[offset],
							commandValue[offset + 1], commandValue[offset + 2]);  //合成层高坐标值
				}
			}
			String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(operation,
					new Result(slaveAdress, resultType, uniqueSign, feeback)));
			mVendingMachine.finishMsg(uniqueSign);
		}
	}

	/**
	 * Storey timeouts report failure with the raw command values of the timed-out packet, then
	 * finish it. Any other packet is treated as a delivery timeout: it reports failure with the
	 * stored packet's state and is not finished here.
	 */
	@Override
	public void parsePacketOfTimeout(byte[] packet) {
		byte primaryCommand = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());
		if (isStoreyOperation(primaryCommand)) {
			String uniqueSign = getSeqLabel(packet);	//唯一标识
			byte boardid = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());

			byte operation;
			if (primaryCommand == VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD) {
				operation = VendingMachineUtils.parseStoreyAndCoordOperationTypeOfPacket(packet, getCoreDataStartPosition());
			} else {
				operation = VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_QUERY;
			}
			int[] commandValue = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
			String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(operation,
					new Result(slaveAdress, VendingMachineKey.STATE_FAIL, uniqueSign, commandValue)));
			mVendingMachine.finishMsg(uniqueSign);
		} else {
			byte boardid = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());	//从板子地址
			String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);
			String uniqueSign = getSeqLabel(packet);	//唯一标识
			int[] coordinates = VendingMachineUtils.getLeftXYDeliverCoordinate(packet, getCoreDataStartPosition());	//获取出货坐标
			LCMotorPacket packetData = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(uniqueSign);
			byte aisleType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(packet, getCoreDataStartPosition());
			int[] args = {aisleType, packetData.state, coordinates[0], coordinates[1]};

			mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
					new Result(slaveAdress, VendingMachineKey.STATE_FAIL, uniqueSign, args)));
		}
	}

	/**
	 * Storey operations use the general label and everything else the delivery label, the reverse
	 * default of the department-store parser.
	 */
	@Override
	public String getSeqLabel(byte[] packet) {
		byte primaryCommand = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		if (isStoreyOperation(primaryCommand)) {
			return VendingMachineUtils.getSeqLabelOfGeneral(packet, getCoreDataStartPosition());
		}
		return VendingMachineUtils.getSeqLabelOfDeliver(packet, getCoreDataStartPosition());
	}

}
