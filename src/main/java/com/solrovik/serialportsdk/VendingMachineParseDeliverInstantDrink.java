/*
 * Handles the instant-drink variant of left XY delivery, where a frame qualifies only when its
 * second-order command equals 13. The first reply is confirmed back to the main controller with
 * the reply's own argument bytes. The delivery report is echoed and turned into a Result with the
 * instant-drink aisle type. A timeout reports STATE_FAIL for the pending packet. Pending packets
 * are looked up and removed in mVendingMachine by the delivery sequence label.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

public class VendingMachineParseDeliverInstantDrink extends BaseVendingMachineParse {
    public VendingMachineParseDeliverInstantDrink(IVendingMachineParseListener parseListener) {
        super(parseListener);
    }

    @Override
    public boolean isCanParseCommand(int innerHead, int operation, byte[] frame) {
        boolean isDeliverInstantDrink = (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT);
        // Head and operation alone are shared with other left XY deliveries, so the second-order
        // command decides: only 13 is accepted, and any other value rejects the frame here.
        if (isDeliverInstantDrink) {
            int secondCommand = VendingMachineUtils.getSecondOrderCommand(frame, getCoreDataStartPosition());
            return secondCommand == 13;
        }

        return false;
    }

    @Override
    public void parseReceiverPacket(byte[] frame) {
        // 获取运营指令
        final byte operation = VendingMachineUtils.getOperation(frame, getCoreDataStartPosition());
        final byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(frame, getCoreDataStartPosition());
        // 获取通用序列号
        VendingMachineUtils.getSeqOfGeneral(frame);
        final String seqLabel = getSeqLabel(frame);
        // 获取机器 Port
        final byte machinePort = VendingMachineUtils.getMachinePortOfPacket(frame, getCoreDataStartPosition());

        // Only the operation is checked here, not the inner head. The confirm echoes the reply
        // arguments, and its sequence byte is the last argument byte rather than the general
        // sequence: for args {0x01, 0x02, 0x05} it is 0x05.
        if (operation == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) {
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
            // 获取抬杆状态的参数
            byte[] args = VendingMachineUtils.getReplyArgsOfLeftXY(frame, getCoreDataStartPosition());
            // 回复主控抬杆状态
            final byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_CONFIRM_DELIVERY, args[args.length - 1], args);
            final BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket);
        } else if (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT) { // 出货结果
            // 获取抬杆状态的参数
            byte[] args = VendingMachineUtils.getReplyArgsOfLeftXY(frame, getCoreDataStartPosition());
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT, args[args.length - 1], args);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            final int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // The echo above has already been sent; only the Result and record removal are skipped
            // when nothing is pending.
            if (mVendingMachine.getPacketBySeqLabel(seqLabel) == null) { // 没有对应的已发送包时不上报该结果
                return;
            }
            final int[] deliverXY = VendingMachineUtils.getLeftXYDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            // parseInstantDrinkCode takes the whole status array, not just status[0], and returns
            // {code, detail}.
            final int[] deliver = VendingMachineDeliverCodeParseUtils.parseInstantDrinkCode(status);

            final int code = deliver[0];
            // Aisle type is fixed to instant drink rather than looked up with
            // getDeliverPacketType, and the coordinates come from the left XY layout of the stored
            // request.
            final int[] extra = new int[]{VendingMachineKey.AISLE_TYPE_INSTANT_DRINK, deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
                    new Result(vmNumber, code, seqLabel, extra)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        }
    }

    /**
     * Reports STATE_FAIL for a timed-out instant-drink delivery. Coordinates are read from the
     * timed-out frame through the left XY layout, and args[1] is the stored packet's state.
     */
    @Override
    public void parsePacketOfTimeout(byte[] frame) {
        // 获取机器 port
        final byte machinePort = VendingMachineUtils.getMachinePortOfPacket(frame, getCoreDataStartPosition());
        // 获取机器号
        final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
        final String seqLabel = getSeqLabel(frame);

        int[] args;
        int[] deliverXY = VendingMachineUtils.getLeftXYDeliverCoordinate(frame, getCoreDataStartPosition());
        final LCMotorPacket basePacket = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
        args = new int[]{VendingMachineKey.AISLE_TYPE_INSTANT_DRINK, basePacket.state, deliverXY[0], deliverXY[1]};
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
                new Result(vmNumber, VendingMachineKey.STATE_FAIL, seqLabel, args)));
    }

    @Override
    public String getSeqLabel(byte[] frame) {
        // All frames of this variant are keyed with the delivery-style label.
        return VendingMachineUtils.getSeqLabelOfDeliver(frame, getCoreDataStartPosition());
    }
}
