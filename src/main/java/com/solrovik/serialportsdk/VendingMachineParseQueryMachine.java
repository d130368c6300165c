/*
 * Handles replies to the microcontroller serial-number query. It decides whether an incoming
 * packet belongs to this query. For a reply whose data-field length matches one of two known
 * sizes, it reads the serial number, port, version and, for the longer size, the type into an
 * LCMachineInfo and registers it on mVendingMachine under the hex serial. Each received packet and
 * each timeout closes the query for its sequence label through queryMachineNumberFinish. Field
 * offsets come from VendingMachineUtils, relative to getCoreDataStartPosition().
 */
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
        // Accepts either a reply whose second header byte is REPLY_HEAD1_SECOND_TWO and that
        // carries one of the two query commands, or a packet with the send header and the query
        // command; the data array is not examined.
        if ((innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO)
                &&
                (operation == GBKeys.COMMAND_QUERY_MACHINE_NUMBER ||
                operation == GBKeys.COMMAND_QUERY_MACHINE_NUMBER_TWO)
                || ((innerHead == VendingMachineKey.SEND_HEAD_SECOND) && operation == VendingMachineKey.OP_COMMAND_MACHINE_NUMBER)) {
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
        // Only the two known data-field lengths are decoded; any other length still reaches the
        // finish calls below without registering a machine.
        if(length == VendingMachineKey.MACHINE_QUERY_COMMAND_ORIGINAL_LENGTH
                || length == VendingMachineKey.MACHINE_QUERY_COMMAND_MUTATION_LENGTH){
            LCMachineInfo machineInfo = new LCMachineInfo();
            String number = ByteUtils.byteArrayToHexStr(VendingMachineUtils.getMachineNumber(data,getCoreDataStartPosition()));
            machineInfo.setMcuid(number);
            machineInfo.setPort(port);
            machineInfo.setVersion(VendingMachineUtils.getMachineVersion(data,getCoreDataStartPosition()));
            BaseSerialPort.printLog("machineInfo  ： " + machineInfo);
            // The type is set only for the longer reply length; for the shorter one it is left
            // unset.
            if (length == VendingMachineKey.MACHINE_QUERY_COMMAND_MUTATION_LENGTH){
                machineInfo.setMachineType(VendingMachineUtils.getMachineType(data,getCoreDataStartPosition()));
            }
            mVendingMachine.addMachineInfo(number,machineInfo);
        }
        // Runs for every received packet, matched length or not, closing the query and then the
        // pending message for the same label.
        mVendingMachine.queryMachineNumberFinish(seqName);
        mVendingMachine.finishMsg(seqName);
    }

    @Override
    public void parsePacketOfTimeout(byte[] data) {
        // A timeout only closes the query; finishMsg is not called on this path.
        mVendingMachine.queryMachineNumberFinish(VendingMachineUtils.getSeqLabelOfGeneral(data, getCoreDataStartPosition()));
    }

    @Override
    public String getSeqLabel(byte[] data) {
        return VendingMachineUtils.getSeqLabelOfGeneral(data, getCoreDataStartPosition());
    }


}
