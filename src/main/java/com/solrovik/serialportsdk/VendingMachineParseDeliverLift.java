/*
 * Parses frames for lift delivery and its configuration commands: setting, resetting and querying
 * all storey heights, automatic storey and column queries, single storey setting, and door
 * opening. Delivery is a two-step exchange. The raise reply is confirmed, and the result report is
 * echoed with six tail bytes of the frame before a Result goes to the listener. Each configuration
 * answer becomes a single Result. Pending requests live in mVendingMachine under the label chosen
 * by getSeqLabel, which differs between delivery and configuration operations.
 * parsePacketOfTimeout maps the sent operation to its public command code and reports STATE_FAIL.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

/**
 * 类说明：出货（升降机出货）
 */

public class VendingMachineParseDeliverLift extends BaseVendingMachineParse {

    public VendingMachineParseDeliverLift(IVendingMachineParseListener parseListener) {
        super(parseListener);
    }

    @Override
    public boolean isCanParseCommand(int innerHead, int operation, byte[] frame) {

        // Accepts lift delivery requests, first replies and responses, plus whatever
        // PacketDecoder's isRequest11 to isRequest14 accept, and the configuration and door
        // operations. As in the other parsers, the frame bytes are not inspected.
        return (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_LEFT_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_LEFT_DELIVERY)
                || (innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_RESPONSE_LEFT_DELIVERY)
                || PacketDecoder.isRequest11(innerHead, operation)
                || PacketDecoder.isRequest12(innerHead, operation)
                || PacketDecoder.isRequest13(innerHead, operation)
                || PacketDecoder.isRequest14(innerHead, operation)
                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY)
                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_RESET_STOREY)
                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY)
                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY)
                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN)
                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN)

                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY)
                || (innerHead == VendingMachineKey.SEND_HEAD_SECOND && operation == VendingMachineKey.OP_COMMAND_OPEN_DOOR)
                || (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_OPEN_DOOR);
    }

    @Override
    public void parseReceiverPacket(byte[] frame) {
        // 获取运营指令
        final byte operation = VendingMachineUtils.getOperation(frame, getCoreDataStartPosition());
        final byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(frame, getCoreDataStartPosition());
        // 获取数据域的长度
        int valLen = VendingMachineUtils.getCommandValLength(frame, getCoreDataStartPosition());

        // 获取通用序列号
        final byte sequence = VendingMachineUtils.getSeqOfGeneral(frame);
        final String seqLabel = getSeqLabel(frame);
        // 获取机器 Port
        final byte machinePort = VendingMachineUtils.getMachinePortOfPacket(frame, getCoreDataStartPosition());

        // Raise reply: the pending packet is marked acknowledged, then confirmed with the general
        // sequence and six tail bytes copied from the received frame.
        if (PacketDecoder.isRequest81(innerHead, operation)) { // 抬梯状态
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);

            // getTailBytes must yield at least six bytes, because indexes 0 to 5 are copied in
            // order into the reply.
            byte[] tails = PacketDecoder.getTailBytes(frame);
            // 回复主控抬梯状态
            byte[] raiseStateDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OMMAND_CONFIRM_LEFT_DELIVERY, sequence, tails[0], tails[1], tails[2], tails[3], tails[4], tails[5]);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(raiseStateDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);
        } else if (PacketDecoder.isReply54(innerHead, operation)) { // 出货结果
            byte[] tails = PacketDecoder.getTailBytes(frame);
            // 回复主控出货结果
            byte[] deliverResultDatas = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_RESPONSE_LEFT_DELIVERY, sequence, tails[0], tails[1], tails[2], tails[3], tails[4], tails[5]);
            BasePacket basePacket1 = new BasePacket(VendingMachineUtils.wrapPacket(deliverResultDatas, getCoreDataStartPosition(), machinePort));

            mVendingMachine.sendPromplyMsg(basePacket1);

            // 解析出货结果
            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            final int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // The echo is sent even when no request is pending; only the Result and cleanup are
            // skipped.
            if (mVendingMachine.getPacketBySeqLabel(seqLabel) == null) { // 没有对应的已发送包时不上报该结果
                return;
            }
            final int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(mVendingMachine.getPacketBySeqLabel(seqLabel).data, getCoreDataStartPosition());
            // resolveStatusCodes decodes the whole status array into {code, detail}, and
            // coordinates come from the stored request's data.
            final int[] deliver = PacketDecoder.resolveStatusCodes(status);

            final int code = deliver[0];
            final int[] args = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), deliver[1], deliverXY[0], deliverXY[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER,
                    new Result(vmNumber, code, seqLabel, args)));

            // 重置空闲时间
            mVendingMachine.refreshQueueLastSendOverTime();
            // 移除记录
            mVendingMachine.finishMsg(seqLabel);
        } else if (PacketDecoder.isRequest11(innerHead, operation) || PacketDecoder.isRequest12(innerHead, operation)
                || PacketDecoder.isRequest13(innerHead, operation)) {
            int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // 每两个字节合成一个高位在前的数值
            final int[] shortData = new int[status.length / 2];
            for (int s = 0; s < shortData.length; s++) {
                int high = status[s * 2] << 8;
                int low = status[s * 2 + 1];
                shortData[s] = high + low;
            }

            // Query is the default, and requests accepted by isRequest11 or isRequest12 override
            // it. All three report STATE_SUCCESS with the paired heights as payload.
            int command = VendingMachineKey.OP_LIFT_STORY_HEIGHT_QUERY;
            if (PacketDecoder.isRequest11(innerHead, operation)) {
                command = VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_ALL;
            } else if (PacketDecoder.isRequest12(innerHead, operation)) {
                command = VendingMachineKey.OP_LIFT_STORY_HEIGHT_RESET;
            }

            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(command, new Result(vmNumber, VendingMachineKey.STATE_SUCCESS, seqLabel, shortData)));
            mVendingMachine.finishMsg(seqLabel);

        } else if (PacketDecoder.isRequest14(innerHead, operation)) {
            int errorCode;
            int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // Single storey setting: status[0] of 0 is success and anything else is failure, with
            // no payload.
            if (status[0] == 0) {
                errorCode = VendingMachineKey.STATE_SUCCESS;
            } else {
                errorCode = VendingMachineKey.STATE_FAIL;
            }

            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_SINGLE, new Result(vmNumber, errorCode, seqLabel, null)));
            mVendingMachine.finishMsg(seqLabel);

        } else if (PacketDecoder.isRequest30(innerHead, operation, valLen)) {
            int errorCode;
            int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // For the automatic storey query, status[1] is the outcome and status[0] the payload:
            // {4, 0} reports success with 4, and {4, 1} reports failure with 4.
            if (status[1] == 0) {
                errorCode = VendingMachineKey.STATE_SUCCESS;
            } else {
                errorCode = VendingMachineKey.STATE_FAIL;
            }

            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIFT_AUTO_QUEYR_ALL_STORY_HEIGHT, new Result(vmNumber, errorCode, seqLabel, status[0])));
            mVendingMachine.finishMsg(seqLabel);

        } else if (PacketDecoder.isRequest46(innerHead, operation)) {
            int errorCode;
            int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // Same layout as the automatic storey query: status[1] decides the outcome and
            // status[0] is passed on as the column result.
            if (status[1] == 0) {
                errorCode = VendingMachineKey.STATE_SUCCESS;
            } else {
                errorCode = VendingMachineKey.STATE_FAIL;
            }

            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIFT_XY_AUTO_QUEYR_COLUMN, new Result(vmNumber, errorCode, seqLabel, status[0])));
            mVendingMachine.finishMsg(seqLabel);

        } else if (innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_OPEN_DOOR) {
            int errorCode;
            int[] status = VendingMachineUtils.getCommandValFromPacket(frame, getCoreDataStartPosition());
            // Door opening reply: status[0] of 0 is success and any other value is failure.
            if (status[0] == 0) {
                errorCode = VendingMachineKey.STATE_SUCCESS;
            } else {
                errorCode = VendingMachineKey.STATE_FAIL;
            }

            final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_LIFT_OPEN_DOOR, new Result(vmNumber, errorCode, seqLabel, null)));
            mVendingMachine.finishMsg(seqLabel);

        }
    }

    /**
     * Reports STATE_FAIL for any timed-out request here. Only lift delivery gets args {aisle type,
     * stored state, x, y}; configuration commands get null args. An operation matching no branch
     * is reported with command word 0.
     */
    @Override
    public void parsePacketOfTimeout(byte[] frame) {
        // 获取机器 port
        final byte machinePort = VendingMachineUtils.getMachinePortOfPacket(frame, getCoreDataStartPosition());
        // 获取机器号
        final String vmNumber = mVendingMachine.getMachineNumberByPort(machinePort);
        final String seqLabel = getSeqLabel(frame);

        int[] args = null;
        int commandWord = 0;
        // The aisle type comes from the timed-out frame itself, whereas the report path uses
        // getDeliverPacketType.
        final byte aisleType = VendingMachineUtils.parseLiftAisleTypeOfPacket(frame, getCoreDataStartPosition());
        final byte deliverAisleType = aisleType;
        final int[] deliverXY = VendingMachineUtils.getDeliverCoordinate(frame, getCoreDataStartPosition()); // 获取取货坐标
        final byte cmd = VendingMachineUtils.getOperation(frame, getCoreDataStartPosition());
        if (cmd == VendingMachineKey.OP_COMMAND_LEFT_DELIVERY) {
            // The stored packet's state fills args[1], keeping the same {type, detail, x, y}
            // layout as a successful delivery result.
            final LCMotorPacket basePacket = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            args = new int[]{deliverAisleType, basePacket.state, deliverXY[0], deliverXY[1]};
            commandWord = VendingMachineKey.OP_DELIVER;
        } else if (cmd == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY) {
            commandWord = VendingMachineKey.OP_LIFT_STORY_HEIGHT_QUERY;
        } else if (cmd == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY) {
            commandWord = VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_ALL;
        } else if (cmd == VendingMachineKey.OP_COMMAND_RESET_STOREY) {
            commandWord = VendingMachineKey.OP_LIFT_STORY_HEIGHT_RESET;
        } else if (cmd == VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY) {
            commandWord = VendingMachineKey.OP_LIFT_AUTO_QUEYR_ALL_STORY_HEIGHT;
        } else if (cmd == VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY) {
            commandWord = VendingMachineKey.OP_LIFT_STORY_HEIGHT_SETTING_SINGLE;
        } else if (cmd == VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN) {
            commandWord = VendingMachineKey.OP_LIFT_XY_AUTO_QUEYR_COLUMN;
        } else if (cmd == VendingMachineKey.OP_COMMAND_OPEN_DOOR) {
            commandWord = VendingMachineKey.OP_LIFT_OPEN_DOOR;
        }
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(commandWord, new Result(vmNumber, VendingMachineKey.STATE_FAIL, seqLabel, args)));


    }

    @Override
    public String getSeqLabel(byte[] frame) {
        byte operation = VendingMachineUtils.getOperation(frame,getCoreDataStartPosition());
        // The frame's operation decides the label form: door and storey/column configuration
        // operations use the general label, and everything else, such as OP_COMMAND_LEFT_DELIVERY,
        // uses the delivery label.
        if(operation == VendingMachineKey.OP_COMMAND_OPEN_DOOR || operation == VendingMachineKey.OP_COMMAND_SET_ALL_STOREY || operation == VendingMachineKey.OP_COMMAND_RESET_STOREY|| operation == VendingMachineKey.OP_COMMAND_QUERY_ALL_STOREY|| operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_STOREY|| operation == VendingMachineKey.OP_COMMAND_AUTO_QUERY_COLUMN || operation == VendingMachineKey.OP_COMMAND_SET_SINGLE_STOREY){
            return VendingMachineUtils.getSeqLabelOfGeneral(frame,getCoreDataStartPosition() );
        }
        return VendingMachineUtils.getSeqLabelOfDeliver(frame, getCoreDataStartPosition());
    }
}
