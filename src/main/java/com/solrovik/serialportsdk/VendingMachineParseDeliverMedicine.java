/*
 * Handles packets for medicine-cabinet delivery and for the micro step motor replenish start and
 * end commands. Delivery packets are told apart from other packets with the same operation codes
 * by a command value length of 4. A delivery reply marks the stored packet as affirmed and sends a
 * confirm; a delivery report is acknowledged, decoded, raised with the coordinates of the sent
 * packet, and finished. Replenish replies are raised with their raw command values, and only the
 * end reply finishes its label. getSeqLabel uses the delivery label only for delivery packets, so
 * the label and the stored packet it finds depend on that length test.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

public class VendingMachineParseDeliverMedicine extends BaseVendingMachineParse {
    public VendingMachineParseDeliverMedicine(BaseVendingMachineParse.IVendingMachineParseListener _iVendingMachineParseListener) {
        super(_iVendingMachineParseListener);
    }

    /**
     * 是否是药柜出货
     */
    @Override
    public boolean isCanParseCommand(int _innerHeadIndexTwo, int _operation, byte[] _packet) {
        // The length is read before the test because only delivery packets need it; the replenish
        // test ignores it.
        int commandValLength = VendingMachineUtils.getCommandValLength(_packet, getCoreDataStartPosition());
        if(isMedicineDeliverPacket(_innerHeadIndexTwo, _operation, commandValLength) || isMedicineQueryPacket(_innerHeadIndexTwo, _operation)){
            return true;
        }else{
            return false;
        }
    }

    private boolean isMedicineDeliverPacket(int _inner, int _operation, int _commandValLength){
        // A length of exactly 4 is required; packets with any other length never count as medicine
        // delivery, even when their header and operation match.
        if(_commandValLength == 4){
            if ((_inner == VendingMachineKey.SEND_HEAD_SECOND && _operation == VendingMachineKey.OP_COMMAND_DELIVERY)
                    || (_inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE && _operation == VendingMachineKey.OP_COMMAND_DELIVERY)
                    || (_inner == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && _operation == VendingMachineKey.COMMAND_REPLY_DELIVERY_REPORT)){
                return true;
            }
        }
        return false;
    }

    /**
     * Replenish packets match only with the send or reply header; a report header is not accepted.
     */
    private boolean isMedicineQueryPacket(int _inner, int _operation){
        if ((_inner == VendingMachineKey.SEND_HEAD_SECOND || _inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE)
                && (_operation == VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_START || _operation == VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_END)) {
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void parseReceiverPacket(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());//机器向树莓派发送消息
        byte seqOfGeneral = VendingMachineUtils.getSeqOfGeneral(_packet);
        String seqLabel = getSeqLabel(_packet);
        // The stored packet is looked up before any branch, so if it is missing, no
        // acknowledgement or result is produced for any packet type.
        BasePacket packet = mVendingMachine.getPacketBySeqLabel(seqLabel);
        if (packet == null) {
            BaseSerialPort.printLog(new StringBuilder().append("异常情况：获取BasePacket为null，当前seqLabel 为：").append(seqLabel).toString());
            return;
        }
        byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
        if (inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_DELIVERY) {//收到出货应答,机器准备出货中
            // The stored packet is marked as affirmed before the confirm is sent back.
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
            //回应
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_CONFIRM_DELIVERY, seqOfGeneral, null);
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
        } else if (inner == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_REPLY_DELIVERY_REPORT) {//收到出货完成，机器完成出货
            //回应
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_REPLY_DELIVERY_REPORT, seqOfGeneral, null);
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
            //回应结束
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            int[] detailDataOfPacket = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            // The coordinates come from the data of the sent packet found above, not from the
            // report.
            int[] result = VendingMachineUtils.getDeliverCoordinate(packet.data, getCoreDataStartPosition());
            // PacketDecoder splits the command values: codes[0] becomes the Result state, and
            // codes[1] goes into returnData.
            int[] codes = PacketDecoder.resolveCodes(detailDataOfPacket);
            int code = codes[0];
            // The first returnData entry is the delivery packet type recorded for this label.
            int[] returnData = new int[]{ mVendingMachine.getDeliverPacketType(seqLabel), codes[1], result[0], result[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER, new Result(machineNumberByPort, code, seqLabel, returnData)));
            //上抛消息完成，完成之后，要移除指令
            mVendingMachine.refreshQueueLastSendOverTime();
            mVendingMachine.finishMsg(seqLabel);
        }else if(inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_START){
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            int[] detailDataOfPacket = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            // The start reply is raised as feedback with its raw values, but finishMsg is not
            // called, so the label stays stored.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_MICRO_STEP_MOTOR_REPLENISH_FEEDBACK, new Result(machineNumberByPort, VendingMachineKey.STATE_SUCCESS, seqLabel, detailDataOfPacket)));
        }else if(inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_END){
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            int[] detailDataOfPacket = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            // The end reply is raised as a finish and then removes its label, unlike the start
            // reply.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_MICRO_STEP_MOTOR_REPLENISH_FINISH, new Result(machineNumberByPort, VendingMachineKey.STATE_SUCCESS, seqLabel, detailDataOfPacket)));
            //上抛消息完成，完成之后，要移除指令
            mVendingMachine.finishMsg(seqLabel);
        }
    }

    @Override
    public void parsePacketOfTimeout(byte[] _packet) {
        byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
        String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
        String seqLabel = getSeqLabel(_packet);
        // The coordinates are read for every timed-out packet but used only in the delivery
        // branch.
        int[] result = VendingMachineUtils.getDeliverCoordinate(_packet, getCoreDataStartPosition());

        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());

        int commandValLength = VendingMachineUtils.getCommandValLength(_packet, getCoreDataStartPosition());
        // OP_DELIVER is the default and stays for delivery packets; the replenish operations
        // change it below.
        int returnType = VendingMachineKey.OP_DELIVER;
        int[] returnData;
        if(isMedicineDeliverPacket(inner, operation, commandValLength)){
            // The stored packet is cast to LCMotorPacket, and its state field becomes the second
            // returnData entry.
            LCMotorPacket packetBySeqLabel = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            returnData = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), packetBySeqLabel.state, result[0], result[1]};
        }else{
            if(operation == VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_START){
                // The timeout return types (SEND and END) differ from the FEEDBACK and FINISH
                // types raised on success.
                returnType = VendingMachineKey.OP_MICRO_STEP_MOTOR_REPLENISH_SEND;
            }else if(operation == VendingMachineKey.OP_COMMAND_MICRO_STEP_MOTOR_REPLENISH_END){
                returnType = VendingMachineKey.OP_MICRO_STEP_MOTOR_REPLENISH_END;
            }
            // Replenish timeouts return the raw command values of the timed-out packet.
            returnData = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
        }
        // Every timeout is raised as STATE_FAIL, and none of them calls finishMsg here.
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(returnType, new Result(machineNumberByPort, VendingMachineKey.STATE_FAIL, seqLabel, returnData)));
    }


    @Override
    public String getSeqLabel(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());
        int commandValLength = VendingMachineUtils.getCommandValLength(_packet, getCoreDataStartPosition());
        // The same length-4 test as isCanParseCommand picks the delivery label format, and other
        // packets use the general format.
        if(isMedicineDeliverPacket(inner, operation, commandValLength)){
            return VendingMachineUtils.getSeqLabelOfDeliver(_packet, getCoreDataStartPosition());
        }else{
            return VendingMachineUtils.getSeqLabelOfGeneral(_packet, getCoreDataStartPosition());
        }
    }

}
