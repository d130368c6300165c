/*
 * Parses serial frames for plain, grid and track delivery and for light brightness, and turns them
 * into acknowledgments to the main controller and finish messages for the listener.
 * isCanParseCommand takes a frame when its inner head and operation match one of four predicate
 * families. parseReceiverPacket answers first replies with a confirm packet and answers final
 * reports with an echo packet plus a Result. Pending requests are shared through mVendingMachine,
 * keyed by the label from getSeqLabel, and a final report removes its entry with finishMsg only
 * after every lookup on it. parsePacketOfTimeout reports STATE_FAIL for the delivery and
 * brightness families when no answer arrived.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

public class VendingMachineParseDeliverGeneral extends BaseVendingMachineParse {
    public VendingMachineParseDeliverGeneral(IVendingMachineParseListener parseListener) {
        super(parseListener);
    }

    /**
     * The frame bytes are not inspected here, so the decision rests only on the inner head and
     * operation pair; any one of the four families is enough.
     */
    @Override
    public boolean isCanParseCommand(int innerHead, int operation, byte[] frame) {
        if (isDeliverMainCommand(innerHead, operation)
                || isDeliverOperationCommand(innerHead, operation)
                || isDeliverExtendedCommand(innerHead, operation)
                || isLightBrightnessCommand(innerHead, operation)) {
            return true;
        }
        return false;
    }

    /**
     * Both the outgoing request head and the first reply head are accepted with the brightness
     * operation, so one predicate covers sending and answering.
     */
    private boolean isLightBrightnessCommand(int innerHead, int operation) {
        return (innerHead == VendingMachineKey.SEND_HEAD_SECOND || innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE) && operation == VendingMachineKey.OP_COMMAND_LIGHT_BRIGHTNESS;
    }

    /**
     * 是否为 出货指令
     */
    private boolean isDeliverMainCommand(int innerHead, int operation) {
        // Covers three stages of a plain delivery: the request, the first reply with the same
        // operation, and the second-head report, which carries its own report operation code
        // instead of the delivery code.
        if ((innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_REPLY_DELIVERY_REPORT)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为 扩展指令
     */
    private boolean isDeliverExtendedCommand(int innerHead, int operation) {
        // Same three-stage pattern as isDeliverMainCommand, but with the track delivery operation
        // and the track report code.
        if ((innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_TRACK_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_TRACK_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_REPLY_TRACK_DELIVER_REPORT)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为 出货运营指令
     */
    private boolean isDeliverOperationCommand(int innerHead, int operation) {
        // Grid delivery shares its request head and operation with plain delivery, while its first
        // replies and second-head reports each accept two alternative operation codes.
        if ((innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && (operation == VendingMachineKey.COMMAND_RESPONSE_GRID_DELIVER || operation == VendingMachineKey.COMMAND_RESPONSE_GRID_DELIVER_TWO))
                || (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && (operation == VendingMachineKey.COMMAND_REPLY_GRID_DELIVERY_REPORT || operation == VendingMachineKey.COMMAND_REPLY_GRID_DELIVERY_REPORT_TWO))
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
        // Without a pending packet under this label nothing is acknowledged or reported; the later
        // getPacketBySeqLabel(seqLabel).data reads rely on this check having passed.
        if (basePacket == null) {
            BaseSerialPort.printLog("异常情况：获取BasePacket为null，当前seqLabel 为：" + seqLabel);
            return;
        }
        // 获取机器 Port
        final byte machinePort = VendingMachineUtils.getMachinePortOfPacket(frame, getCoreDataStartPosition());

        // First reply to a plain delivery: the pending packet is marked as acknowledged and a
        // confirm goes back to the main controller. No Result is sent yet, and the record stays
        // until the report arrives.
        if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_DELIVERY) {// 抬杆状态
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
            // 回复主控抬杆状态
            byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_CONFIRM_DELIVERY, sequence, null);
            // wrapPacket adds the machine port so the confirm is addressed to the same machine
            // that sent the reply.
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);
        } else if (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_REPLY_DELIVERY_REPORT) { // 出货结果
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_REPLY_DELIVERY_REPORT, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            // The echo goes out before the result is parsed and reported, so the controller gets
            // its answer first.
            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // Coordinates are read from the stored request's data, not from the report frame,
            // because the report is decoded only for its status value.
            int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            // mapCodeToPair turns status[0] into a pair: element 0 becomes the Result code and
            // element 1 the detail placed in args[1].
            int[] deliver = PacketDecoder.mapCodeToPair(status[0]);

            final int code = deliver[0];
            // Every delivery result uses this args layout: {delivery packet type, detail code, x,
            // y}.
            final int[] args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
                    new Result(vmNumber, code, seqLabel, args)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        } else if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && (operation == VendingMachineKey.COMMAND_RESPONSE_GRID_DELIVER || operation == VendingMachineKey.COMMAND_RESPONSE_GRID_DELIVER_TWO)) {
            // 抬杆状态
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
            // 回复主控抬杆状态
            byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_CONFIRM_DELIVERY, sequence, null);
            // Grid first replies are confirmed with the same COMMAND_CONFIRM_DELIVERY packet as
            // plain deliveries, whichever of the two grid reply codes arrived.
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);
        }
        // 出货结果
        else if (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && (operation == VendingMachineKey.COMMAND_REPLY_GRID_DELIVERY_REPORT || operation == VendingMachineKey.COMMAND_REPLY_GRID_DELIVERY_REPORT_TWO)) {
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_REPLY_DELIVERY_REPORT, sequence, null);
            // Both grid report codes are echoed with COMMAND_REPLY_DELIVERY_REPORT, not with the
            // grid code that was received.
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            int[] resultCode = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // This applies only to the first grid report code. Any value other than 15 is
            // collapsed to 2 before mapping, so 7 becomes 2 while 15 is kept. Reports with the
            // _TWO code keep their raw value.
            if (operation == VendingMachineKey.COMMAND_REPLY_GRID_DELIVERY_REPORT && resultCode[0] != 15) {
                // 转化成对外错误代码
                resultCode[0] = 2;
            }
            final int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            // Grid results are mapped with mapSubCodePair instead of mapCodeToPair; the returned
            // pair is used the same way, code first and detail second.
            final int[] deliver = PacketDecoder.mapSubCodePair(resultCode[0]);

            final int code = deliver[0];
            final int[] args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
                    new Result(vmNumber, code, seqLabel, args)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        }
        else if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_TRACK_DELIVERY) {
            // Track first reply: the packet is marked acknowledged and confirmed with the
            // track-specific confirm code rather than COMMAND_CONFIRM_DELIVERY.
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
            // 回复主控
            byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_CONFRIM_TRACK_DELIVER, sequence, null);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);
        } else if (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_REPLY_TRACK_DELIVER_REPORT) {
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_REPLY_TRACK_DELIVER_REPORT, sequence, null);
            // The track report is echoed with its own report code, unlike grid reports.
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            final int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            final int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            // Track status is mapped with mapCodeToPair, like plain delivery, and reported under
            // OP_DELIVER.
            final int[] deliver = PacketDecoder.mapCodeToPair(status[0]);

            final int code = deliver[0];
            final int[] args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
                    new Result(vmNumber, code, seqLabel, args)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        } else if (isLightBrightnessCommand(innerHead, operation)) {
            // 获取机器号
            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            // Only status[0] is read: 0 means success and any other value means failure, so 3
            // gives STATE_FAIL.
            final int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            int errorCode = VendingMachineKey.STATE_FAIL;
            if (status[0] == 0) {
                errorCode = VendingMachineKey.STATE_SUCCESS;
            }

            // Brightness results carry no args, and this path does not refresh the queue's
            // last-send-over time as the delivery paths do.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIGHT_BRIGHTNESS,
                    new Result(vmNumber, errorCode, seqLabel, null)));
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        }
    }

    /**
     * Called with a frame that got no answer in time. Delivery families report STATE_FAIL under
     * OP_DELIVER, brightness reports STATE_FAIL under OP_LIGHT_BRIGHTNESS, and other operations
     * send nothing.
     */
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
            // Coordinates come from the timed-out frame itself, which getDeliverCoordinate reads
            // with the same layout as the stored request data used in parseReceiverPacket.
            int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(frame, getCoreDataStartPosition());
            final LCMotorPacket basePacket = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            // args[1] holds the stored packet's current state instead of a decoded detail, keeping
            // the {type, detail, x, y} layout of successful results.
            args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), basePacket.state, deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
                    new Result(vmNumber, VendingMachineKey.STATE_FAIL, seqLabel, args)));
        } else if (isLightBrightnessCommand(innerHead, operation)) {
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIGHT_BRIGHTNESS,
                    new Result(vmNumber, VendingMachineKey.STATE_FAIL, seqLabel, null)));
        }
    }

    @Override
    public String getSeqLabel(byte[] frame) {
        // Every frame here, brightness included, is keyed with the delivery-style label, so
        // replies are matched against requests stored under that same label form.
        return VendingMachineUtils.getSeqLabelOfDeliver(frame, getCoreDataStartPosition());
    }
}
