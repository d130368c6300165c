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
        int commandValLength = VendingMachineUtils.getCommandValLength(_packet, getCoreDataStartPosition());
        if(isMedicineDeliverPacket(_innerHeadIndexTwo, _operation, commandValLength) || isMedicineQueryPacket(_innerHeadIndexTwo, _operation)){
            return true;
        }else{
            return false;
        }
    }

    private boolean isMedicineDeliverPacket(int _inner, int _operation, int _commandValLength){
        if(_commandValLength == 4){
            if ((_inner == -86 && _operation == 1)
                    || (_inner == -18 && _operation == 1)
                    || (_inner == 85 && _operation == 4)){
                return true;
            }
        }
        return false;
    }

    private boolean isMedicineQueryPacket(int _inner, int _operation){
        if ((_inner == -86 || _inner == -18)
                && (_operation == -79 || _operation == -78)) {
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
        BasePacket packet = mVendingMachine.getPacketBySeqLabel(seqLabel);
        if (packet == null) {
            BaseSerialPort.printLog(new StringBuilder().append("异常情况：获取BasePacket为null，当前seqLabel 为：").append(seqLabel).toString());
            return;
        }
        byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
        if (inner == -18 && operation == 1) {//收到出货应答,机器准备出货中
            mVendingMachine.changeDeliverPacketState(seqLabel, 4024);
            //回应
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x06,(byte)seqOfGeneral, null);
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
        } else if (inner == 85 && operation == 4) {//收到出货完成，机器完成出货
            //回应
            byte[] orderCommand = VendingMachineUtils.createPacket(new byte[]{VendingMachineKey.SEND_HEAD_FIRST, VendingMachineKey.SEND_HEAD_SECOND}, (byte) 0x04,(byte)seqOfGeneral, null);
            BasePacket basePacket = new BasePacket(VendingMachineUtils.wrapPacket(orderCommand, getCoreDataStartPosition(),machinePortOfPacket));
            mVendingMachine.sendPromplyMsg(basePacket);
            //回应结束
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            int[] detailDataOfPacket = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            int[] result = VendingMachineUtils.getDeliverCoordinate(packet.data, getCoreDataStartPosition());
            int[] codes = PacketDecoder.resolveCodes(detailDataOfPacket);
            int code = codes[0];
            int[] returnData = new int[]{ mVendingMachine.getDeliverPacketType(seqLabel), codes[1], result[0], result[1]};
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(2, new Result(machineNumberByPort, code, seqLabel, returnData)));
            //上抛消息完成，完成之后，要移除指令
            mVendingMachine.refreshQueueLastSendOverTime();
            mVendingMachine.finishMsg(seqLabel);
        }else if(inner == -18 && operation == -79){
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            int[] detailDataOfPacket = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(62, new Result(machineNumberByPort, 1001, seqLabel, detailDataOfPacket)));
        }else if(inner == -18 && operation == -78){
            //上抛消息
            String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
            int[] detailDataOfPacket = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
            mVendingMachine.sendFinishMsg(new VendingMachineReturn(64, new Result(machineNumberByPort, 1001, seqLabel, detailDataOfPacket)));
            //上抛消息完成，完成之后，要移除指令
            mVendingMachine.finishMsg(seqLabel);
        }
    }

    @Override
    public void parsePacketOfTimeout(byte[] _packet) {
        byte machinePortOfPacket = VendingMachineUtils.getMachinePortOfPacket(_packet, getCoreDataStartPosition());
        String machineNumberByPort = mVendingMachine.getMachineNumberByPort(machinePortOfPacket);
        String seqLabel = getSeqLabel(_packet);
        int[] result = VendingMachineUtils.getDeliverCoordinate(_packet, getCoreDataStartPosition());

        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());

        int commandValLength = VendingMachineUtils.getCommandValLength(_packet, getCoreDataStartPosition());
        int returnType = 0x02;
        int[] returnData;
        if(isMedicineDeliverPacket(inner, operation, commandValLength)){
            LCMotorPacket packetBySeqLabel = (LCMotorPacket) mVendingMachine.getPacketBySeqLabel(seqLabel);
            returnData = new int[]{mVendingMachine.getDeliverPacketType(seqLabel), packetBySeqLabel.state, result[0], result[1]};
        }else{
            if(operation == -79){
                returnType = 0x3D;
            }else if(operation == -78){
                returnType = 0x3F;
            }
            returnData = VendingMachineUtils.getCommandValFromPacket(_packet, getCoreDataStartPosition());
        }
        mVendingMachine.sendFinishMsg(new VendingMachineReturn(returnType, new Result(machineNumberByPort, 1002, seqLabel, returnData)));
    }


    @Override
    public String getSeqLabel(byte[] _packet) {
        byte operation = VendingMachineUtils.getOperation(_packet, getCoreDataStartPosition());
        byte inner = VendingMachineUtils.getInnerHeadIndexTwo(_packet, getCoreDataStartPosition());
        int commandValLength = VendingMachineUtils.getCommandValLength(_packet, getCoreDataStartPosition());
        if(isMedicineDeliverPacket(inner, operation, commandValLength)){
            return VendingMachineUtils.getSeqLabelOfDeliver(_packet, getCoreDataStartPosition());
        }else{
            return VendingMachineUtils.getSeqLabelOfGeneral(_packet, getCoreDataStartPosition());
        }
    }

}
