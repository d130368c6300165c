package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.serialportsdk.utils.ByteUtils;

/**
 * 查询单片机序列号
 */
public class VendingMachineParseQueryMachine extends BaseVendingMachineParse {

    public VendingMachineParseQueryMachine(IVendingMachineParseListener listener) {
        super(listener);
    }

    @Override
    public boolean isCanParseCommand(int innerHead, int operation, byte[] data) {
        if ((innerHead == 85)
                &&
                (operation == 1 ||
                operation == 2)
                || ((innerHead == -86) && operation == 7)) {
            // 单片机回复收到请求
            return true;
        }
        return false;
    }

    @Override
    public void parseReceiverPacket(byte[] data) {
        String seqName = getSeqLabel(data);
        byte port = VendingMachineUtils.getMachinePortOfPacket(data, getCoreDataStartPosition());
        int length = VendingMachineUtils.getCommandValLength(data, getCoreDataStartPosition());
        BaseSerialPort.printLog("port " + port + "    CommandValLength " + length + "   getCoreDataStartPosition() "+getCoreDataStartPosition());
        if(length == 14
                || length == 20){
            LCMachineInfo machineInfo = new LCMachineInfo();
            String number = ByteUtils.byteArrayToHexStr(VendingMachineUtils.getMachineNumber(data,getCoreDataStartPosition()));
            machineInfo.setMcuid(number);
            machineInfo.setPort((byte) port);
            machineInfo.setVersion(VendingMachineUtils.getMachineVersion(data,getCoreDataStartPosition()));
            BaseSerialPort.printLog("machineInfo  ： " + machineInfo);
            if (length == 20){
                machineInfo.setMachineType(VendingMachineUtils.getMachineType(data,getCoreDataStartPosition()));
            }
            mVendingMachine.addMachineInfo(number,machineInfo);
        }
        mVendingMachine.queryMachineNumberFinish(seqName);
        mVendingMachine.finishMsg(seqName);
    }

    @Override
    public void parsePacketOfTimeout(byte[] data) {
        mVendingMachine.queryMachineNumberFinish(VendingMachineUtils.getSeqLabelOfGeneral(data, getCoreDataStartPosition()));
    }

    @Override
    public String getSeqLabel(byte[] data) {
        return VendingMachineUtils.getSeqLabelOfGeneral(data, getCoreDataStartPosition());
    }


}
