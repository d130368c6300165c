package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

public class VendingMachineParseDeliverGeneral extends BaseVendingMachineParse {
    public VendingMachineParseDeliverGeneral(IVendingMachineParseListener parseListener) {
        super(parseListener);
    }

    @Override
    public boolean isCanParseCommand(int innerHead, int operation, byte[] frame) {
        if (isDeliverMainCommand(innerHead, operation)
                || isDeliverOperationCommand(innerHead, operation)
                || isDeliverExtendedCommand(innerHead, operation)
                || isFailureReply(innerHead, operation)) {
            return true;
        }
        return false;
    }

    private boolean isFailureReply(int innerHead, int operation) {
        return (innerHead == (byte) 0xAA || innerHead == (byte) 0xEE) && operation == 0x02;
    }

    /**
     * 是否为 出货指令
     */
    private boolean isDeliverMainCommand(int innerHead, int operation) {
        if ((innerHead == (byte) 0xAA && operation == 0x01)
                || (innerHead == (byte) 0xEE && operation == 0x01)
                || (innerHead == 0x55 && operation == 0x04)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为 扩展指令
     */
    private boolean isDeliverExtendedCommand(int innerHead, int operation) {
        if ((innerHead == (byte) 0xAA && operation == 0x71)
                || (innerHead == (byte) 0xEE && operation == 0x71)
                || (innerHead == 0x55 && operation == 0x74)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为 出货运营指令
     */
    private boolean isDeliverOperationCommand(int innerHead, int operation) {
        if ((innerHead == (byte) 0xAA && operation == 0x01)
                || (innerHead == (byte) 0xEE && (operation == 0x21 || operation == 0x41))
                || (innerHead == 0x55 && (operation == 0x24 || operation == 0x44))
        ) {
            return true;
        }
        return false;
    }

    @Override
    public void parseReceiverPacket(final byte[] frame) {
        // 获取运营指令
        final byte operation = VendingMachineUtils.getOperation(frame, getCoreDataStartPosition());
        final byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(frame, getCoreDataStartPosition());
        // 获取通用序列号
        final byte sequence = VendingMachineUtils.getSeqOfGeneral(frame);
        final String seqLabel = getSeqLabel(frame);
        final BasePacket basePacket = mVendingMachine.getPacketBySeqLabel(seqLabel);
        if (basePacket == null) {
            BaseSerialPort.printLog("异常情况：获取BasePacket为null，当前seqLabel 为：" + seqLabel);
            return;
        }
        // 获取机器 Port
        final byte machinePort = VendingMachineUtils.getMachinePortOfPacket(frame, getCoreDataStartPosition());

        if (innerHead == (byte) 0xEE && operation == 0x01) {// 抬杆状态
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            // 回复主控抬杆状态
            byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x06, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);
        } else if (innerHead == 0x55 && operation == 0x04) { // 出货结果
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x04, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            int[] deliver = PacketDecoder.mapCodeToPair(status[0]);

            final int code = deliver[0];
            final int[] args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
                    new Result(vmNumber, code, seqLabel, args)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        } else if (innerHead == (byte) 0xEE && (operation == 0x21 || operation == 0x41)) {
            // 抬杆状态
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            // 回复主控抬杆状态
            byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x06, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);
        }
        // 出货结果
        else if (innerHead == 0x55 && (operation == 0x24 || operation == 0x44)) {
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x04, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            int[] resultCode = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            if (operation == 0x24 && resultCode[0] != 15) {
                // 转化成对外错误代码
                resultCode[0] = 2;
            }
            final int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            final int[] deliver = PacketDecoder.mapSubCodePair(resultCode[0]);

            final int code = deliver[0];
            final int[] args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
                    new Result(vmNumber, code, seqLabel, args)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (innerHead == (byte) 0xEE && operation == 0x71) {
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            // 回复主控
            byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x76, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);
        } else if (innerHead == 0x55 && operation == 0x74) {
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x74, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            final int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            final int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            final int[] deliver = PacketDecoder.mapCodeToPair(status[0]);

            final int code = deliver[0];
            final int[] args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
                    new Result(vmNumber, code, seqLabel, args)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        } else if (isFailureReply(innerHead, operation)) {
            // 获取机器号
            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            final int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            int errorCode = 1002;
            if (status[0] == 0) {
                errorCode = 1001;
            }

            mVendingMachine.sendFinishMsg(new VendingMachineReturn(3,
                    new Result(vmNumber, errorCode, seqLabel, null)));
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        }
    }

    @Override
    public void parsePacketOfTimeout(byte[] frame) {
        // 获取机器 port
        final byte machinePort = VendingMachineUtils.getMachinePortOfPacket(frame, getCoreDataStartPosition());
        // 获取机器号
        final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
        final String seqLabel = getSeqLabel(frame);
        final byte operation = VendingMachineUtils.getOperation(frame, getCoreDataStartPosition());
        final byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(frame, getCoreDataStartPosition());

        if (isDeliverMainCommand(innerHead, operation)
                || isDeliverOperationCommand(innerHead, operation)
                || isDeliverExtendedCommand(innerHead, operation)) {
            int[] args;
            int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(frame, getCoreDataStartPosition());
            final LCMotorPacket basePacket = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), basePacket.state, deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2,
                    new Result(vmNumber, 1002, seqLabel, args)));
        } else if (isFailureReply(innerHead, operation)) {
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(3,
                    new Result(vmNumber, 1002, seqLabel, null)));
        }
    }

    @Override
    public String getSeqLabel(byte[] frame) {
        return VendingMachineUtils.getSeqLabelOfDeliver(frame, getCoreDataStartPosition());
    }
}
