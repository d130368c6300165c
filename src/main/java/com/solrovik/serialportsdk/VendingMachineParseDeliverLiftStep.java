/*
 * Handles serial packets for a step-motor delivery exchange that all use the extra step operation
 * code. It claims those packets, acknowledges the machine's delivery reply and its delivery
 * report, and raises the finished or failed result to the vending machine object. A reply whose
 * second-order command is DELIVER marks the pending delivery as affirmed and sends a confirm
 * packet. A reply whose second-order command is DELIVERY_REPORT is acknowledged, decoded, and
 * matched by sequence label to the packet that was sent, which supplies the coordinates.
 * getSeqLabel uses the same header and operation test as isCanParseCommand, so every labelled
 * lookup and finishMsg call depends on that test.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

/**
 * All byte offsets in this class are added to getCoreDataStartPosition(), so they count from the
 * start of the core data rather than from the start of the wrapped packet.
 */
public class VendingMachineParseDeliverLiftStep extends BaseVendingMachineParse {
    public VendingMachineParseDeliverLiftStep(BaseVendingMachineParse.IVendingMachineParseListener _iVendingMachineParseListener) {
        super(_iVendingMachineParseListener);
    }

    /**
     * 是否是取物步进电机
     */
    @Override
    public boolean isCanParseCommand(int _innerHeadIndexTwo, int _operation, byte[] _packet) {
        // Only the header byte and the operation decide the match; the packet bytes are not read,
        // and the second-order command is filtered later in parseReceiverPacket.
        if(isLiftStepPacket(_innerHeadIndexTwo, _operation)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Matches the outgoing send header, the machine reply header or the machine report header, but
     * only together with the extra step operation.
     */
    private boolean isLiftStepPacket(int _inner, int _operation){
        if((_inner == VendingMachineKey.SEND_HEAD_SECOND || _inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE
                || _inner == VendingMachineKey.REPLY_HEAD1_SECOND_TWO) && _operation == VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void parseReceiverPacket(byte[] _packet) {
        byte secondOrderCommand = VendingMachineUtils.getSecondOrderCommand(_packet, getCoreDataStartPosition());
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());//机器向树莓派发送消息
        byte seqOfGeneral = VendingMachineUtils.getSeqOfGeneral(_packet);
        // The label chosen here is the key for changeDeliverPacketState, getPacketBySeqLabel and
        // finishMsg, so all of them refer to the same stored packet.
        String seqLabel = getSeqLabel(_packet);
        byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
        // The port byte is mapped to a machine number, which the raised Result carries to identify
        // the cabinet.
        String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
        if (inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA && secondOrderCommand == VendingMachineKey.OP_COMMAND_DELIVERY_STEP_DELIVER) {//收到出货应答,机器准备取货中
            // The stored packet is marked as affirmed before the confirm is sent back.
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
            // The reply core data has 11 bytes: the confirm command, the bytes at core offsets 5
            // and 6, then 8 bytes copied from core offset 10; with a core start of 0, that copy
            // covers bytes 10 to 17.
            byte[] coreDataReply = new byte[11];
            coreDataReply[0] = VendingMachineKey.OP_COMMAND_DELIVERY_STEP_CONFIRM_DELIVERY;
            coreDataReply[1] = _packet[5+getCoreDataStartPosition()];
            coreDataReply[2] = _packet[6+getCoreDataStartPosition()];
            System.arraycopy(_packet, 10+getCoreDataStartPosition(), coreDataReply, 3, 8);
            // The confirm reuses the general sequence byte of the received packet, so it carries
            // the same sequence as the reply it answers.
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA, seqOfGeneral, coreDataReply);
            //회신
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
        }else if(inner == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA && secondOrderCommand == VendingMachineKey.OP_COMMAND_DELIVERY_STEP_DELIVERY_REPORT){//收到出货完成，机器完成出货
            //回应
            byte[] coreDataReply = new byte[11];
            // Unlike the confirm branch, byte 0 here is copied from core offset 4 instead of being
            // set to a command constant; the other 10 bytes are taken the same way.
            coreDataReply[0] = _packet[4+getCoreDataStartPosition()];
            coreDataReply[1] = _packet[5+getCoreDataStartPosition()];
            coreDataReply[2] = _packet[6+getCoreDataStartPosition()];
            System.arraycopy(_packet, 10+getCoreDataStartPosition(), coreDataReply, 3, 8);
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.OP_COMMAND_DELIVERY_STEP_EXTRA, seqOfGeneral, coreDataReply);
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
            //上抛消息
            int[] data = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition(),1);
            int[] codes = VendingMachineDeliverCodeParseUtils.parseMiniShopDeliverCode(data);
            // The type byte at core offset 5 is mapped to an aisle type; any value not matched
            // below keeps the spring type set here.
            int code = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING;
            byte serialDetailCode = _packet[5+getCoreDataStartPosition()];
            if (serialDetailCode == VendingMachineKey.LIFT_REAL_TYPE_SPRING) {
                code = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_SPRING;
            } else if (serialDetailCode == VendingMachineKey.LIFT_REAL_TYPE_TRACK) {
                code = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_TRACK;
            } else if (serialDetailCode == VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK) {
                code = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK;
            } else if (serialDetailCode == VendingMachineKey.LIFT_REALTYPE_NO_PRESSURE_TRACK) {
                code = VendingMachineKey.AISLE_TYPE_DEPARTMANT_STORE_NO_PRESSURE_TRACK;
            }
            BasePacket packetBySeqLabel = mVendingMachine.getPacketBySeqLabel(seqLabel);
            // With no stored packet, only the label is logged and the method returns before
            // finishMsg, so the report has been acknowledged but no result is raised.
            if (packetBySeqLabel == null) {
                BaseSerialPort.printLog("" + seqLabel);
                return;
            } else {
                byte[] liftData = packetBySeqLabel.data;
                // The coordinates come from the packet that was sent (core offsets 7 and 8), not
                // from the report.
                int[] result = new int[]{liftData[7+getCoreDataStartPosition()],liftData[8+getCoreDataStartPosition()]};
                int deliverType = codes[0];
                // returnData holds the aisle type, codes[1], x, y, and the byte at core offset 6
                // of the sent packet.
                int[] returnData = new int[]{code,codes[1],result[0], result[1],liftData[6+getCoreDataStartPosition()]};
                mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER_STEP,new Result(machineNumberByPort, deliverType, seqLabel, returnData)));
                // finishMsg runs after sendFinishMsg, so the stored entry still exists while the
                // result is raised.
                mVendingMachine.finishMsg(seqLabel);
            }
        }
    }


    @Override
    public void parsePacketOfTimeout(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());//机器向树莓派发送消息

        byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
        String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
        String seqLabel = getSeqLabel(_packet);
        if(isLiftStepPacket(inner, operation)){
            // On timeout the coordinates are read from the timed-out packet at core start plus 2,
            // and the aisle type is read at core start plus 1.
            int[] result = VendingMachineUtils.getLeftXYDeliverCoordinate(_packet, getCoreDataStartPosition() + 2);
            // The stored packet is cast to LCMotorPacket, and its state field becomes the second
            // returnData entry.
            LCMotorPacket lcMotorPacket =  (LCMotorPacket)mVendingMachine.getPacketBySeqLabel(seqLabel);
            byte newProtocolAisleTypeOfPacket = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(_packet, getCoreDataStartPosition() + 1);
            byte deliverTypeOfAisleType = newProtocolAisleTypeOfPacket;
            int[] returnData = new int[]{deliverTypeOfAisleType, lcMotorPacket.state, result[0], result[1], lcMotorPacket.data[6+getCoreDataStartPosition()]};
            // A failed result is raised, but finishMsg is not called here.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER_STEP, new Result(machineNumberByPort, VendingMachineKey.STATE_FAIL, seqLabel, returnData)));
        }
    }


    @Override
    public String getSeqLabel(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte innerHeadIndexTwo = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());
        // Matching packets use the delivery label format; all other packets fall back to the
        // general format.
        if(isLiftStepPacket(innerHeadIndexTwo, operation)){
            return VendingMachineUtils.getSeqLabelOfDeliver(_packet, getCoreDataStartPosition());
        }else{
            return VendingMachineUtils.getSeqLabelOfGeneral(_packet, getCoreDataStartPosition());
        }
    }

}
