/*
 * Handles packets for a left/right lift cabinet: the delivery exchange, and the commands that set
 * or query every storey height. A delivery reply marks the stored packet as affirmed and sends a
 * confirm; a delivery report is acknowledged, decoded and, when the sent packet is still stored,
 * raised with its coordinates and then finished. Storey replies are decoded into arrays of
 * heights, each built from three consecutive command values, and raised as successes. On timeout,
 * storey commands raise a failure and are finished, while delivery commands raise a failure using
 * the stored LCMotorPacket state. getSeqLabel uses the general label for storey operations and the
 * delivery label for everything else.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

public class VendingMachineParseDeliverLiftXY extends BaseVendingMachineParse {
    public VendingMachineParseDeliverLiftXY(BaseVendingMachineParse.IVendingMachineParseListener _iVendingMachineParseListener) {
        super(_iVendingMachineParseListener);
    }

    /**
     * 是否是左右升降机柜
     */
    @Override
    public boolean isCanParseCommand(int _innerHeadIndexTwo, int _operation, byte[] _packet) {
        // The delivery operations match only with the right header: send or reply for the delivery
        // operation, and report for the report operation.
        if ((_innerHeadIndexTwo == VendingMachineKey.SEND_HEAD_SECOND && _operation == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY)
        || (_innerHeadIndexTwo == VendingMachineKey.REPLY_HEAD_SECOND_ONE && _operation == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY)
                || (_innerHeadIndexTwo == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && _operation == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT)) {
            // A delivery packet is claimed only if its second-order command is 0x11; with any
            // other value the method falls through and returns false.
            byte secondOrderCommand = VendingMachineUtils.getSecondOrderCommand(_packet, getCoreDataStartPosition());
            if (secondOrderCommand == (byte) 0x11) {
                return true;
            }
        }else if(isStoreyOperation(_operation)){//高度
            return true;
        }
        return false;
    }

    /**
     * Both storey operations share the general sequence label and the height decoding below.
     */
    private boolean isStoreyOperation(int _operation){
        if(_operation == VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD || _operation == VendingMachineKey.OP_COMMAND_LIFT_XY_QUERY_ALL_STOREY){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void parseReceiverPacket(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());//机器向树莓派发送消息
        VendingMachineUtils.getSeqOfGeneral(_packet);
        // The label format depends on isStoreyOperation, so storey and delivery packets are keyed
        // differently in the stored-packet lookups.
        String seqLabel = getSeqLabel(_packet);
        byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
        if (inner == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operation == VendingMachineKey.OP_COMMAND_LEFT_XY_DELIVERY) {//收到出货应答,机器准备出货中
            // The stored packet is marked as affirmed before the confirm is sent.
            mVendingMachine.changeDeliverPacketState(seqLabel, GBCode.DELIVER_AFFIRM_RESUMT_ABSENT);
            //回应
            byte[] coreDataReply = VendingMachineUtils.getReplyArgsOfLeftXY(_packet, getCoreDataStartPosition());
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_CONFIRM_DELIVERY, coreDataReply[coreDataReply.length-1], coreDataReply);
            //回应
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
        } else if (inner == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operation == VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT) {//收到出货完成，机器完成出货
            //回应
            byte[] coreDataReply = VendingMachineUtils.getReplyArgsOfLeftXY(_packet, getCoreDataStartPosition());
            // The report is acknowledged by echoing its own operation code with the same reply
            // arguments.
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, VendingMachineKey.COMMAND_LEFT_XY_REPLY_DELIVERY_REPORT, coreDataReply[coreDataReply.length-1], coreDataReply);
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
            //回应结束
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            int[] detailDataOfPacket = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            BasePacket packetBySeqLabel = mVendingMachine.getPacketBySeqLabel(seqLabel);
            // The acknowledgement has already been sent at this point; only the raised result and
            // finishMsg are skipped.
            if (packetBySeqLabel == null) {//没有对应的已发送包时不上报该结果
                return;
            }
            // codes[0] becomes the Result state, and codes[1] goes into returnData after the aisle
            // type.
            int[] codes = VendingMachineDeliverCodeParseUtils.parseLiftXYDeliverCode(detailDataOfPacket);
            // The coordinates are taken from the packet that was sent, while the aisle type is
            // taken from the received report.
            int[] result = VendingMachineUtils.getLeftXYDeliverCoordinate(packetBySeqLabel.data, getCoreDataStartPosition());
            int code = codes[0];
            byte aislecodeType = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(_packet, getCoreDataStartPosition());
            int[] returnData = new int[]{aislecodeType,codes[1], result[0], result[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER, new Result(machineNumberByPort, code, seqLabel, returnData)));
            // The queue's last-send time is refreshed before finishMsg removes the label.
            mVendingMachine.refreshQueueLastSendOverTime();
            mVendingMachine.finishMsg(seqLabel);
            //上抛消息完成，完成之后，要移除指令
        }else if(isStoreyOperation(operation)){
            byte defaultAskType = 0x00;
            int[] returnData = null;
            // intdata holds the command values from which the storey heights are built.
            int[] intdata = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            if (operation == VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD) {
                // For the set command, the ask type raised with the result is read from the packet
                // instead of being a fixed constant.
                defaultAskType = VendingMachineUtils.parseStoreyAndCoordOperationTypeOfPacket(_packet, getCoreDataStartPosition());
                // The 34 entries are 3 raw leading values followed by 31 heights.
                returnData = new int[34];
                int returnDataIndex = 0;
                //第一字节为通道类型
                returnData[returnDataIndex++] = intdata[0];
                //第二个字节为格子数，用于通道图片的显示
                returnData[returnDataIndex++] = intdata[1];
                returnData[returnDataIndex++] = intdata[2];
                // Each height comes from three values starting at i*3+3: i=0 reads indices 3, 4
                // and 5, and i=30 reads 93, 94 and 95, so intdata needs at least 96 entries.
                for(int i = 0; i < 31; i++){
                    int indexTemp = i*3+3;
                    returnData[returnDataIndex++] = VendingMachineUtils.byteToIntOfstoreyHeight(intdata[indexTemp], intdata[indexTemp+1], intdata[indexTemp+2]);
                }
            } else {
                defaultAskType = VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_QUERY;
                // A query reply holds 30 heights with no leading values.
                returnData = new int[30];
                int returnDataIndex = 0;
                // Height i is built from values i*3 to i*3+2: i=29 reads 87, 88 and 89, so intdata
                // needs at least 90 entries.
                for(int i = 0; i < 30; i++){
                    int indexTemp = i*3;
                    returnData[returnDataIndex++] = VendingMachineUtils.byteToIntOfstoreyHeight(intdata[indexTemp], intdata[indexTemp+1], intdata[indexTemp+2]);
                }
            }
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            // Storey replies are always raised as STATE_SUCCESS and then finished.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(defaultAskType, new Result(machineNumberByPort, VendingMachineKey.STATE_SUCCESS, seqLabel, returnData)));
            mVendingMachine.finishMsg(seqLabel);
        }
    }


    @Override
    public void parsePacketOfTimeout(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        if(isStoreyOperation(operation)){
            String seqLabel = getSeqLabel(_packet);
            byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
            byte defaultAskType = 0x00;
            // The ask type is chosen the same way as in parseReceiverPacket, so a timed-out
            // command is reported under the same type as a success would be.
            if(operation == VendingMachineKey.OP_COMMAND_LIFT_XY_SET_ALL_STOREY_AND_COORD){
                defaultAskType = VendingMachineUtils.parseStoreyAndCoordOperationTypeOfPacket(_packet, getCoreDataStartPosition());
            }else{
                defaultAskType = VendingMachineKey.OP_LIFT_XY_STORY_HEIGHT_QUERY;
            }
            // On timeout the raw command values of the sent packet are returned instead of decoded
            // heights.
            int[] returnData = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(defaultAskType, new Result(machineNumberByPort, VendingMachineKey.STATE_FAIL, seqLabel, returnData)));
            mVendingMachine.finishMsg(seqLabel);
        }else {
            byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            String seqLabel = getSeqLabel(_packet);
            // For a delivery timeout, the coordinates and aisle type are read from the timed-out
            // packet itself.
            int[] result = VendingMachineUtils.getLeftXYDeliverCoordinate(_packet, getCoreDataStartPosition());
            // The stored packet is cast to LCMotorPacket, and its state field becomes the second
            // returnData entry.
            LCMotorPacket lcMotorPacket =  (LCMotorPacket)mVendingMachine.getPacketBySeqLabel(seqLabel);
            byte newProtocolAisleTypeOfPacket = VendingMachineUtils.parseNewProtocolAisleTypeOfPacket(_packet, getCoreDataStartPosition());
            byte deliverTypeOfAisleType = newProtocolAisleTypeOfPacket;
            int[] returnData = new int[]{deliverTypeOfAisleType, lcMotorPacket.state, result[0], result[1]};
            // A failed delivery result is raised, but finishMsg is not called in this branch.
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(VendingMachineKey.OP_DELIVER, new Result(machineNumberByPort, VendingMachineKey.STATE_FAIL, seqLabel, returnData)));
        }
    }


    @Override
    public String getSeqLabel(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet,getCoreDataStartPosition());
        if(isStoreyOperation(operation)){
            return VendingMachineUtils.getSeqLabelOfGeneral(_packet, getCoreDataStartPosition());
        }else{
            return VendingMachineUtils.getSeqLabelOfDeliver(_packet, getCoreDataStartPosition());
        }
    }

}
