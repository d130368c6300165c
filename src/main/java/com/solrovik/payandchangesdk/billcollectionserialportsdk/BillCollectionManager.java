/*
 * Exposes the bill collector as a process-wide singleton whose public methods each wrap one
 * command byte in a packet and send it through BillCollectionSerialPort. The same object is the
 * port's OnBillCollectionListener, so decoded events come back here and are reposted onto the main
 * looper before reaching the app's OnBillMachineResponseListener or
 * BillCollectionTestConnectedListener. init must run first, since it opens the port and registers
 * this callback. Bill handling keeps state: a type byte is checked against the accepted set, and
 * its par value is held in parValue until the collect result arrives.
 */
package com.solrovik.payandchangesdk.billcollectionserialportsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrovik.serialportsdk.base.BasePacket;

import java.util.HashSet;
import java.util.Set;

public class BillCollectionManager implements BillCollectionSerialPort.OnBillCollectionListener{
    
    private static final String TAG = BillCollectionManager.class.getSimpleName();

    private BillCollectionSerialPort serialPort;
    /**
     * Every listener call is posted here, so app callbacks run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private OnBillMachineResponseListener responseListener;
    private BillCollectionTestConnectedListener testConnectedListener;
    private String path;
    private int baudrate;
    /**
     * Line settings handed to the port in init: parity on, 8 data bits, 1 stop bit, even parity
     * 'E'.
     */
    private static final boolean PARITY_ENABLED = true;
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final char PARITY = 'E';
    /**
     * Type bytes that onAcceptMoneyType lets through. It starts as BILL_TYPE1 to BILL_TYPE6 and is
     * replaced as a whole by setAcceptMoneyType.
     */
    private Set<Byte> acceptMoneyTypes = new HashSet<>();
    /**
     * Shared by onAcceptMoneyType and onAcceptMoneyStatus. The posted runnables take its value when
     * they are posted.
     */
    private int parValue;
    
    private BillCollectionManager(){
        serialPort = new BillCollectionSerialPort();
        // The default set leaves out BILL_TYPE7, which has no par value anyway.
        acceptMoneyTypes.add (BillCollectionKey.BILL_TYPE1);
        acceptMoneyTypes.add (BillCollectionKey.BILL_TYPE2);
        acceptMoneyTypes.add (BillCollectionKey.BILL_TYPE3);
        acceptMoneyTypes.add (BillCollectionKey.BILL_TYPE4);
        acceptMoneyTypes.add (BillCollectionKey.BILL_TYPE5);
        acceptMoneyTypes.add (BillCollectionKey.BILL_TYPE6);
    }

    /**
     * The holder class is only initialised on the first getInstance call, and class initialisation
     * runs once, so concurrent first calls still share one instance.
     */
    private static class InstanceHolder {
        private static final BillCollectionManager instance = new BillCollectionManager();
    }

    public static BillCollectionManager getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * 初始化纸币器串口对象
     * @param path
     * @param baudrate
     */
    public void init(String path, int baudrate){
        Log.d(TAG, ">>>初始化纸币器串口对象<<<" + "    path：" + path + " , baudrate：" + baudrate );
        this.path = path;
        this.baudrate = baudrate;
        serialPort.init(this.path,this.baudrate,PARITY_ENABLED,DATA_BITS,STOP_BITS,
                PARITY);
        serialPort.setOnBillCollectionListener(this);
    }

    /**
     * 回收纸币器串口对象
     */
    public void recycle(){
        if (serialPort != null){
            Log.d(TAG, ">>>回收纸币器串口对象<<<");
            // Detaches this manager before release so no further decoded events reach it.
            serialPort.setOnBillCollectionListener(null);
            serialPort.release();
        }
    }

    /**
     * 建立通讯
     */
    public void buildUpCommunication(){
        BasePacket packet = BillCollectionUtil.buildPacket(
                BillCollectionKey.RESPONSE_COMMUNICATION);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 查询纸币器状态
     */
    public void queryMachineStatus(){
        BasePacket packet = BillCollectionUtil.buildPacket(
                BillCollectionKey.REQUEST_STATUS);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 设置是否允许收钞
     * @param enable
     */
    public void setMachineEnable(boolean enable){
        BasePacket packet;
        if (enable){
            packet = BillCollectionUtil.buildPacket(
                    BillCollectionKey.ENABLE_MACHINE);

        }else {
            packet = BillCollectionUtil.buildPacket(
                    BillCollectionKey.DISABLE_MACHINE);
        }
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 接收纸币
     */
    public void acceptMoney(){
        // Sends the same 0x02 byte as buildUpCommunication.
        BasePacket packet = BillCollectionUtil.buildPacket(
                BillCollectionKey.RESPONSE_COMMUNICATION);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 拒收纸币
     */
    public void rejectMoney(){
        BasePacket packet = BillCollectionUtil.buildPacket(
                BillCollectionKey.RESPONSE_REJECT);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 复位纸币进出口模块(暂存的抛掉)
     */
    public void resetMachine(){
        BasePacket packet = BillCollectionUtil.buildPacket(
                BillCollectionKey.RESET_MACHINE);
        serialPort.sendPromplyMsg(packet);
    }

    /**
     * 检测是否连接纸币器设备
     */
    public void testConnected(){
        // Probes with RESET_MACHINE through the timeout-recording send. The port's decode reports
        // isConnected(true) if a handshake arrives while this packet is pending, and
        // receiverTimeout reports isConnected(false) if it expires.
        BasePacket packet = BillCollectionUtil.buildPacket(
                BillCollectionKey.RESET_MACHINE);
        serialPort.sendPromplyMsgAndRecordTimeout(packet);
    }

    /**
     * 收到纸币器主机板返回状态
     * @param status
     */
    @Override
    public void onMachineStatus(final byte status) {
        // The listener is checked again inside run because it may be replaced or cleared between
        // post and run.
        if (responseListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (responseListener == null) return;
                    // Example: 0x3E goes to onMachineStatusNormal, while 0x2F or ASK_COMMUNICATION
                    // 0xA1 goes to onMachineStatusException, as does every code other than the
                    // three listed.
                    switch (status){
                        case BillCollectionKey.BUSY_STATUS:
                        case BillCollectionKey.ENABLE_MACHINE:
                        case BillCollectionKey.DISABLE_MACHINE:
                            responseListener.onMachineStatusNormal(status);
                            break;
                        default:
                            responseListener.onMachineStatusException(status);
                            break;
                    }
                }
            });
        }
    }

    /**
     * 收到纸币器接受纸币的面额类型
     * @param moneyType
     */
    @Override
    public void onAcceptMoneyType(byte moneyType) {
        // parValue is stored before the check so onAcceptMoneyStatus can report it later. Example:
        // type 0x42 gives 10, and a following COLLECT_SUCCESS reports (true, 10).
        parValue = BillCollectionUtil.getParValueByMoneyType(moneyType);
        // Both conditions must hold. 0x46 fails on par value even when added through
        // setAcceptMoneyType, and a type removed from the set is rejected even though it has a par
        // value.
        if (acceptMoneyTypes.contains(moneyType) && parValue != 0){
            // The copy keeps this bill's amount for the runnable even if parValue changes before
            // it runs.
            final int value = parValue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (responseListener != null) {
                        responseListener.onAcceptMoney(value);
                    }
                }
            });
        }else { // 拒收
            // A rejected bill sends 0x0F to the device, and the app listener is not told about it.
            rejectMoney();
        }
    }

    /**
     * 收到纸币器接受纸币的结果
     * @param accepted
     */
    @Override
    public void onAcceptMoneyStatus(final boolean accepted) {
        // A failure zeroes the stored par value, so COLLECT_FAIL reports (false, 0). A success
        // leaves parValue as it is, so it keeps the last type's value until the next type or
        // failure.
        if (!accepted){
            parValue = 0;
        }
        final int value = parValue;
        if (responseListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (responseListener != null) {
                        responseListener.onAcceptMoneyStatus(accepted, value);
                    }
                }
            });
        }
    }

    /**
     * 纸币器是否连接
     * @param connected
     */
    @Override
    public void isConnected(final boolean connected) {
        // Forwards both outcomes of the testConnected probe, true from a matched handshake and
        // false from its timeout.
        if (testConnectedListener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (testConnectedListener != null) {
                        testConnectedListener.isBillCollectionConnected(connected);
                    }
                }
            });
        }
    }

    /**
     * 纸币器状态回调监听
     * @param l
     */
    public void setOnBillMachineResponseListener (OnBillMachineResponseListener l){
        responseListener = l;
    }

    /**
     * 纸币器连接状态监听
     * @param l
     */
    public void setBillCollectionTestConnectedListener(BillCollectionTestConnectedListener l){
        testConnectedListener = l;
    }

    /**
     * 纸币器回调接口
     */
    public interface OnBillMachineResponseListener{
        /**
         * 纸币器状态正常
         */
        void onMachineStatusNormal(byte status);

        /**
         * 纸币器状态异常
         */
        void onMachineStatusException(byte status);

        /**
         * 接收纸币类型
         * @param parValue 纸币面值
         */
        void onAcceptMoney(int parValue);

        /**
         * 接收纸币结果
         * @param status
         */
        void onAcceptMoneyStatus(boolean status, int parValue);
    }

    /**
     * 设置接受的纸钞数组
     * @param types 接收纸钞种类
     */
    public void setAcceptMoneyType(byte... types){
        // The set is cleared first, so a call with no types or null leaves it empty and every
        // later bill is rejected.
        acceptMoneyTypes.clear();
        if (types != null && types.length > 0){
            for (byte type : types){
                acceptMoneyTypes.add(type);
            }
        }
    }

    /**
     * 纸币器连接状态
     */
    public interface BillCollectionTestConnectedListener{
        void isBillCollectionConnected(boolean isConnected);
    }
}
