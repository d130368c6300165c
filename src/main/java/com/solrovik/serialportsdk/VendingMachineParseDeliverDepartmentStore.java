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
	public boolean isCanParseCommand(int primaryCommand1, int primaryCommand2, byte[] packet) {
		if ((primaryCommand1 == (byte)0xAA && primaryCommand2 == 0x31) ||
				(primaryCommand1 == (byte)0xEE && primaryCommand2 == 0x31) ||
				(primaryCommand1 == (byte)0x55 && primaryCommand2 == 0x34)) {
			byte secondaryCommand = VendingMachineUtils.getSecondOrderCommand(packet, getCoreDataStartPosition());
			if (secondaryCommand == 1 ||
					secondaryCommand == 2 ||
					secondaryCommand == 6) {  //百货出货下落、升降，百货出货下落后轮框运
				return true;
			}
		}else if (primaryCommand1 == (byte)0xEE &&
				(primaryCommand2 == (byte)0x0B || primaryCommand2 == (byte)0x0C || primaryCommand2 == (byte)0x0D)) {
			return true;
		}
		return false;
	}

	private boolean isDeliverCommandPair(int primaryCommand1, int primaryCommand2) {
		if ((primaryCommand1 == (byte)0xAA && primaryCommand2 == 0x31) ||
				(primaryCommand1 == (byte)0xEE && primaryCommand2 == 0x31) ||
				(primaryCommand1 == (byte)0x55 && primaryCommand2 == 0x34)) {
			return true;
		}
		return false;
	}

	@Override
	public void parseReceiverPacket(byte[] packet) {
		byte primaryCommand2 = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		byte primaryCommand1 = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
		byte seq = VendingMachineUtils.getSeqOfGeneral(packet);	//流水号（通用）
		String uniqueSign = getSeqLabel(packet);	//唯一标识
		byte boardid = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());	//从板子地址
		String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);

		if (primaryCommand1 == (byte)0xEE && primaryCommand2 == 0x31) {  //出货命令回复
			mVendingMachine.changeDeliverPacketState(uniqueSign, 0x0FB8);
			byte[] replyArgs = VendingMachineUtils.getReplyArgsOfLeftXY(packet, getCoreDataStartPosition());  //应答行、列坐标值，和一阶指令
			byte[] subPacket = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte)0x36,
					replyArgs[replyArgs.length - 1], replyArgs);
			mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(subPacket,
					getCoreDataStartPosition(), boardid)));
		} else if (primaryCommand1 == (byte)0x55 && primaryCommand2 == 0x34) {  //状态回复
			byte[] replyArgs = VendingMachineUtils.getReplyArgsOfLeftXY(packet, getCoreDataStartPosition());  //应答行、列坐标值，和一阶指令
			byte[] subPacket = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte)0x34,
					replyArgs[replyArgs.length - 1], replyArgs);
			mVendingMachine.sendPromplyMsg(new BasePacket(VendingMachineUtils.wrapPacket(subPacket,
					getCoreDataStartPosition(), boardid)));

			int isDouble = ByteUtils.byteToPositive(packet[getCoreDataStartPosition() + 12]);
			int[] commandValue = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
			int[] feeback = null;
			byte aisleType = 14;
			if (isDouble == (0xFF & 0xFF)) {  //直降设备出货成功
				feeback = VendingMachineDeliverCodeParseUtils.parseLiftSideDeliverCode(commandValue);
				byte deliverType = packet[getCoreDataStartPosition() + 4];
				switch (deliverType) {
				case 1:
					aisleType = 14;
					break;
				case 2:
					aisleType = 15;
					break;
				case 6:
					aisleType = 16;
					break;
				}
			}else {
				feeback = VendingMachineDeliverCodeParseUtils.parseDepartmantStoreDeliverCode(commandValue);
				aisleType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(packet, getCoreDataStartPosition());  //货道类型
			}
			if (mVendingMachine.getPacketBySeqLabel(uniqueSign) == null) {  //没有对应的已发送包时不上报该结果
				return;
			}
			int[] coordinates = VendingMachineUtils.getLeftXYDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(uniqueSign).data, getCoreDataStartPosition());
			int errorCode = feeback[0];	//失败结果

			int[] args = {aisleType, feeback[1], coordinates[0], coordinates[1]};
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
					new Result(slaveAdress, errorCode, uniqueSign, args)));
			mVendingMachine.refreshQueueLastSendOverTime();
			mVendingMachine.finishMsg(uniqueSign);
		} else if (primaryCommand1 == (byte)0xEE &&
				(primaryCommand2 == (byte)0x0B || primaryCommand2 == (byte)0x0C || primaryCommand2 == (byte)0x0D)) {
			int[] commandValue = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition());
			BaseSerialPort.printLog("" + Arrays.toString(commandValue));
			int len = commandValue.length / 2;
			int[] feeback = new int[len];
			for (int i = 0; i < len; i++) {
				feeback[i] = (commandValue[2 * i] << 8) + commandValue[2 * i + 1];
			}
			int feedbackType = 0;
			if (primaryCommand2 == (byte)0x0B) {
				feedbackType = 41;
			} else if (primaryCommand2 == (byte)0x0C) {
				feedbackType = 43;
			} else if (primaryCommand2 == (byte)0x0D) {
				feedbackType = 40;
			}
			BaseSerialPort.printLog("" + Arrays.toString(feeback));
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(feedbackType,
					new Result(slaveAdress, 1001, uniqueSign, feeback)));
			mVendingMachine.finishMsg(uniqueSign);
		} else if (primaryCommand1 == (byte)0xEE && primaryCommand2 == (byte)0x0E) {  //货道状态应答
			int resultType = 1001;
			int isBlockage = VendingMachineUtils.getCommandValFromPacket(packet, getCoreDataStartPosition())[0];
			if (isBlockage == (0xFF & 0x00)) {  //无阻塞
				resultType = 1001;
			} else {
				resultType = 1002;	//有阻塞
			}
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(42,
					new Result(slaveAdress, resultType, uniqueSign, null)));
			mVendingMachine.finishMsg(uniqueSign);
		}
	}

	@Override
	public void parsePacketOfTimeout(byte[] packet) {
		byte primaryCommand2 = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		byte primaryCommand1 = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
		byte boardid = VendingMachineUtils.getMachinePortOfPacket(packet, getCoreDataStartPosition());	//从板子地址
		String slaveAdress = mVendingMachine.getMachineNumberByPort(boardid);
		String uniqueSign = getSeqLabel(packet);	//唯一标识

		if (isDeliverCommandPair(primaryCommand1, primaryCommand2)) {
			int[] coordinates = VendingMachineUtils.getLeftXYDeliverCoordinate(packet, getCoreDataStartPosition());	//获取出货坐标
			LCMotorPacket packetData = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(uniqueSign);
			byte aisleType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(packet, getCoreDataStartPosition());
			int[] args = {aisleType, packetData.state, coordinates[0], coordinates[1]};

			mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
					new Result(slaveAdress, 1002, uniqueSign, args)));
		}else if (primaryCommand2 == (byte)0x0B || primaryCommand2 == (byte)0x0C || primaryCommand2 == (byte)0x0D) {
			int feedbackType = 0;
			if (primaryCommand2 == (byte)0x0B) {
				feedbackType = 41;
			} else if (primaryCommand2 == (byte)0x0C) {
				feedbackType = 43;
			} else if (primaryCommand2 == (byte)0x0D) {
				feedbackType = 40;
			}
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(feedbackType,
					new Result(slaveAdress, 1002, uniqueSign, null)));
		}else if (primaryCommand2 == (byte)0x0E) {  //货道状态应答
			mVendingMachine.sendFinishMsg(new VendingMachineReturn(42,
					new Result(slaveAdress, 1002, uniqueSign, null)));
		}
	}

	@Override
	public String getSeqLabel(byte[] packet) {
		byte primaryCommand2 = VendingMachineUtils.getOperation(packet, getCoreDataStartPosition());	//一阶指令
		byte primaryCommand1 = VendingMachineUtils.getInnerHeadIndexTwo(packet, getCoreDataStartPosition());
		if (isDeliverCommandPair(primaryCommand1, primaryCommand2)) {
			return VendingMachineUtils.getSeqLabelOfDeliver(packet, getCoreDataStartPosition());
		}
		return VendingMachineUtils.getSeqLabelOfGeneral(packet, getCoreDataStartPosition());
	}

}
