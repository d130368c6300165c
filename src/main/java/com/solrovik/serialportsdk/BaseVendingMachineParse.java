package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.entity.LCMachineInfo;

/**
 * process the sending data
 * */
public abstract class BaseVendingMachineParse {
    /**
     * Subclasses decide which received frames they handle and report results through this
     * listener. It is set at construction and cleared by release().
     */
    protected IVendingMachineParseListener mVendingMachine;
    public BaseVendingMachineParse(IVendingMachineParseListener listener) {
        mVendingMachine = listener;
    }
    /**
     * return CoreDataStatposition
     * @return int
     */
    public int getCoreDataStartPosition() {
        return mVendingMachine.getCoreDataStatposition();
    }
    /**
     * judge the gievn data command larged whether or not the specifeid one
     * @param innerHead
     * @param operation
     * @return
     */
    public abstract boolean isCanParseCommand(int innerHead, int operation, byte[] datas);
    /**
     * process the sent data
     * @param datas
     */
    public abstract void parseReceiverPacket(byte[] datas);
    /**
     * get the label of the data
     * @param datas
     * @return
     */
    public abstract String getSeqLabel(byte[] datas);
    /**
     * get timeout
     * @param datas
     */
    public abstract void parsePacketOfTimeout(byte[] datas);
    public void release() {
        // After this, any call through mVendingMachine, including getCoreDataStartPosition, throws
        // NullPointerException. Call it only when no further packets will be parsed or timed out.
        mVendingMachine = null;
    }
    /**
     * process vending machine 
     *
     */
    public static interface IVendingMachineParseListener {
        /**
         * remove outoftime list
         */
        void refreshQueueLastSendOverTime();
        /**
         * Send quick msg
         * @param packet
         */
        void sendImmediatelyMsg(BasePacket packet);
        /**
         * Send immediately msg.
         * @param packet
         * @return String
         */
        String sendPromplyMsg(BasePacket packet);
        /**
         * get packet of requested by the label
         * @param seqLabel
         * @return
         */
        BasePacket getPacketBySeqLabel(String seqLabel);
        /**
         * change the state of the sent data
         * @param seqLabel
         * @param state
         */
        void changeDeliverPacketState(String seqLabel, int state);
        /**
         * put the msg
         * @param code
         */
        void finishMsg(String code);
        /**
         * send the finished msg of the delivering
         * @param code
         */
        void sendFinishMsg(VendingMachineReturn code);
        /**
         * add machine msg 
         * @param mackName
         * @param mInfo
         */
        void addMachineInfo(String mackName, LCMachineInfo mInfo);
        /**
         * get machine number by port
         * @param port
         * @return
         */
        String getMachineNumberByPort(byte port);
        void queryMachineNumberFinish(String portName);
        /**
         * get the coredata start position
         * @return
         */
        int getCoreDataStatposition();
        /**
         * get the type of deliver packet by seq label
         * @param seqLabel
         * @return
         */
        int getDeliverPacketType(String seqLabel);
    }
}
