/*
 * Parses department-store delivery replies and lift storey-height replies, and turns them into
 * finish messages sent through mVendingMachine. isCanParseCommand picks packets by inner head and
 * primary command, and delivery packets must also carry one of three lift secondary commands. For
 * a delivery, the first reply is echoed back as a confirm packet. The later report is echoed too,
 * then decoded, matched by sequence label to the stored sent packet for its coordinates, reported
 * and finished. getSeqLabel gives the key shared by replies, timeouts and the stored packets.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMotorPacket;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.Arrays;

/**
 ************************************************************
 * @desc	百货货运
 ************************************************************
 */
public class VendingMachineParseDeliverDepartmentStore extends BaseVendingMachineParse {

	public VendingMachineParseDeliverDepartmentStore(IVendingMachineParseListener listener) {
		super(listener);
	}

	@Override
	public boolean isCanParseCommand(int innerHead, int primaryCommand, byte[] packet) {
		// These three head/command pairs are the same set isDeliverCommandPair tests. Here a
		// delivery packet must also carry a spring, track or no-pressure-track secondary command.
		// Storey set, reset and query are accepted only with reply head one.
		if ((innerHead == VendingMachineKey.SEND_HEAD_SECOND && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) ||
				(innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) ||
				(innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && primaryCommand == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT)) {
			byte secondaryCommand = VendingMachineUtils.getSecondOrderCommand(packet, getCoreDataStartPosition());
			if (secondaryCommand == VendingMachineKey.LIFT_REAL_TYPE_SPRING ||
					secondaryCommand == VendingMachineKey.LIFT_REAL_TYPE_TRACK ||
					secondaryCommand == VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK) {  //百货出货下落、升降，百货出货下落后轮框运
				return true;
			}
		}else if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE &&
				(primaryCommand == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY || primaryCommand == VendingMachineKey.OP_COMMAND_RESET_STOREY || primaryCommand == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY)) {
			return true;
		}
		return false;
	}

	/**
	 * Matches the three delivery head/command pairs without the secondary-command check. Timeout
	 * handling and getSeqLabel use it, so a packet and its replies resolve to the same label form.
	 */
	private boolean isDeliverCommandPair(int innerHead, int primaryCommand) {
		if ((innerHead == VendingMachineKey.SEND_HEAD_SECOND && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) ||
				(innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) ||
				(innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && primaryCommand == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT)) {
			return true;
		}
		return false;
	}

	@Override
	public void parseReceiverPacket(byte[] packet) {
		// Every field is read at a position relative to getCoreDataStartPosition, so all parsers
		// here depend on the same core offset.
		byte primaryCommand = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
		byte seq = VendingMachineUtils.getSeqOfGeneral(packet);	//流水号（通用）
		// This label is the key for changeDeliverPacketState, getPacketBySeqLabel and finishMsg,
		// tying this reply to the queued sent packet.
		String uniqueSign = getSeqLabel(packet);	//唯一标识
		byte boardid = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());	//从板子地址
		String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);

		// First-stage delivery reply: it marks the pending packet's state and sends back a
		// confirm. No result is reported yet; that waits for the report branch below.
		if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && primaryCommand == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) {  //出货命令回复
			mVendingMachine.changeDeliverPacketState(uniqueSign, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
			byte[] replyArgs = VendingMachineUtils.getReplyArgsOfLeftXY(packet, getCoreDataStartPosition());  //应答行、列坐标值，和一阶指令
			// The last element of replyArgs is passed separately from the whole array when the
			// confirm packet is built.
			byte[] subPacket = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_CONFIRM_DELIVERY,
					replyArgs[replyArgs.length - 1], replyArgs);
			// wrapPacket uses the replying board's id, so the confirm is sent to the board that
			// answered.
			mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(subPacket,
					getCoreDataStartPosition(), boardid)));
		} else if (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && primaryCommand == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT) {  //状态回复
			// The report is echoed back before the pending-packet check below. The board therefore
			// gets its acknowledgement even when no result is reported.
			byte[] replyArgs = VendingMachineUtils.getReplyArgsOfLeftXY(packet, getCoreDataStartPosition());  //应答行、列坐标值，和一阶指令
			byte[] subPacket = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT,
					replyArgs[replyArgs.length - 1], replyArgs);
			mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(subPacket,
					getCoreDataStartPosition(), boardid)));

			// The byte at core offset +12 chooses the decoding. With 0xFF, the lift-side code
			// parser is used and the aisle type comes from the byte at +4. With any other value,
			// the department-store parser and the new-protocol aisle field are used.
			int isDouble = ByteUtils.byteToPositive(packet[getCoreDataStartPosition() + 12]);
			int[] commandValue = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
			int[] feeback = null;
			// Default aisle type. If the byte at +4 matches none of the three cases, spring is
			// kept.
			byte aisleType = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING;
			if (isDouble == 0xFF) {  //直降设备出货成功
				feeback = VendingMachineDeliverCodeParseUtils.parseLiftSideDeliverCode(commandValue);
				byte deliverType = packet[getCoreDataStartPosition() + 4];
				switch (deliverType) {
				case VendingMachineKey.LIFT_REAL_TYPE_SPRING:
					aisleType = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING;
					break;
				case VendingMachineKey.LIFT_REAL_TYPE_TRACK:
					aisleType = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_TRACK;
					break;
				case VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK:
					aisleType = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK;
					break;
				}
			}else {
				feeback = VendingMachineDeliverCodeParseUtils.parseDepartmantStoreDeliverCode(commandValue);
				aisleType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(packet, getCoreDataStartPosition());  //货道类型
			}
			// No stored sent packet means no result, no queue-time refresh and no finishMsg. Only
			// the echo above has been sent.
			if (mVendingMachine.getPacketBySeqLabel(uniqueSign) == null) {  //没有对应的已发送包时不上报该结果
				return;
			}
			// The coordinates come from the stored sent packet's data, not from this reply.
			int[] coordinates = VendingMachineUtils.getLeftXYDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(uniqueSign).data, getCoreDataStartPosition());
			int errorCode = feeback[0];	//失败结果

			// Args order: aisle type, second decoded feedback value, first coordinate, second
			// coordinate.
			int[] args = {aisleType, feeback[1], coordinates[0], coordinates[1]};
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
					new Result(slaveAdress, errorCode, uniqueSign, args)));
			// The queue's last-send time is refreshed before the pending message is finished.
			mVendingMachine.refreshQueueLastSendOverTime();
			mVendingMachine.finishMsg(uniqueSign);
		} else if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE &&
				(primaryCommand == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY || primaryCommand == VendingMachineKey.OP_COMMAND_RESET_STOREY || primaryCommand == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY)) {
			// Command values are paired big-endian. For example, [0x01, 0x2C, 0x00, 0x64] gives
			// [300, 100]. An odd trailing value is dropped because len is length / 2.
			int[] commandValue = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
			BaseSerialPort.printLog("" + Arrays.toString(commandValue));
			int len = commandValue.length / 2;
			int[] feeback = new int[len];
			for (int i = 0; i < len; i++) {
				feeback[i] = (commandValue[2 * i] << 8) + commandValue[2 * i + 1];
			}
			// Stays 0 only if no branch matches, which the enclosing condition rules out.
			int feedbackType = 0;
			if (primaryCommand == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY) {
				feedbackType = VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_ALL;
			} else if (primaryCommand == VendingMachineKey.OP_COMMAND_RESET_STOREY) {
				feedbackType = VendingMachineKey.OP_LIFT_STORY_HEIGHT_RESET;
			} else if (primaryCommand == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY) {
				feedbackType = VendingMachineKey.OP_LIFT_STORY_HEIGHT_QUERY;
			}
			BaseSerialPort.printLog("" + Arrays.toString(feeback));
			// Any storey reply that arrives is reported as success, with the combined values as
			// data.
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(feedbackType,
					new Result(slaveAdress, VendingMachineKey.STATE_SUCCESS, uniqueSign, feeback)));
			mVendingMachine.finishMsg(uniqueSign);
		} else if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && primaryCommand == VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY) {  //货道状态应答
			// The first command value decides the result: 0x00 gives success and anything else
			// gives fail. No data is attached.
			int resultType = VendingMachineKey.STATE_SUCCESS;
			int isBlockage = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition())[0];
			if (isBlockage == 0x00) {  //无阻塞
				resultType = VendingMachineKey.STATE_SUCCESS;
			} else {
				resultType = VendingMachineKey.STATE_FAIL;	//有阻塞
			}
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_SINGLE,
					new Result(slaveAdress, resultType, uniqueSign, null)));
			mVendingMachine.finishMsg(uniqueSign);
		}
	}

	/**
	 * Reports STATE_FAIL for the command group of a packet that got no reply. It uses the
	 * timed-out packet for its fields and the stored packet for its current state.
	 */
	@Override
	public void parsePacketOfTimeout(byte[] packet) {
		byte primaryCommand = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
		byte boardid = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());	//从板子地址
		String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);
		String uniqueSign = getSeqLabel(packet);	//唯一标识

		if (isDeliverCommandPair(innerHead, primaryCommand)) {
			// On timeout the coordinates and aisle type are read from the timed-out packet itself.
			int[] coordinates = VendingMachineUtils.getLeftXYDeliverCoordinate(packet, getCoreDataStartPosition());	//获取出货坐标
			// The stored entry is cast to LCMotorPacket so that its state, as last set by
			// changeDeliverPacketState, can go into the report.
			LCMotorPacket packetData = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(uniqueSign);
			byte aisleType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(packet, getCoreDataStartPosition());
			int[] args = {aisleType, packetData.state, coordinates[0], coordinates[1]};

			mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
					new Result(slaveAdress, VendingMachineKey.STATE_FAIL, uniqueSign, args)));
		}else if (primaryCommand == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY || primaryCommand == VendingMachineKey.OP_COMMAND_RESET_STOREY || primaryCommand == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY) {
			int feedbackType = 0;
			if (primaryCommand == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY) {
				feedbackType = VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_ALL;
			} else if (primaryCommand == VendingMachineKey.OP_COMMAND_RESET_STOREY) {
				feedbackType = VendingMachineKey.OP_LIFT_STORY_HEIGHT_RESET;
			} else if (primaryCommand == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY) {
				feedbackType = VendingMachineKey.OP_LIFT_STORY_HEIGHT_QUERY;
			}
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(feedbackType,
					new Result(slaveAdress, VendingMachineKey.STATE_FAIL, uniqueSign, null)));
		}else if (primaryCommand == VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY) {  //货道状态应答
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_SINGLE,
					new Result(slaveAdress, VendingMachineKey.STATE_FAIL, uniqueSign, null)));
		}
	}

	/**
	 * Delivery head/command pairs use the delivery label form and every other packet uses the
	 * general form. The same rule is applied to sent and received packets so their labels match.
	 */
	@Override
	public String getSeqLabel(byte[] packet) {
		byte primaryCommand = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
		if (isDeliverCommandPair(innerHead, primaryCommand)) {
			return VendingMachineUtils.getSeqLabelOfDeliver(packet, getCoreDataStartPosition());
		}
		return VendingMachineUtils.getSeqLabelOfGeneral(packet, getCoreDataStartPosition());
	}

}
