/*
 * Drives a cashless payment reader over an MDB serial link: each send method builds a command
 * packet addressed to deviceId and queues it on NayaxVposWFSerialport, which calls back reply,
 * uplink and responseTimeout. reply matches each answer against the packet at the head of the send
 * queue, finishes that packet when it sees the expected answer, and updates currentState. During
 * initDevice, reply chains the next setup command itself and counts answers in initStep, until a
 * final poll acknowledgement moves the state to IDLE. Unsolicited uplink messages drive the
 * payment session states. Every outcome reaches the registered listener as a ResponseRunnable
 * posted to the main thread. Price fields need configInfo, so config must be read before any price
 * is sent.
 */
package com.solrovik.pmod.nayax;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solrovik.pmod.mdb.MDBKey;
import com.solrovik.pmod.mdb.MDBSerialport;
import com.solrovik.pmod.mdb.entity.MDBPacket;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Serves both as the callback the port invokes and as the command interface; callbacks and
 * commands share currentState, initStep and configInfo.
 */
public class NayaxVposWFDispose implements MDBSerialport.MDBDataListener, INanayVposDispose {
    private NayaxVposWFSerialport serialport;
    private NayaxDevicesResponseListener devicesResponseListener;
    private NayaxVposConfigInfo configInfo;
    private NayaxDevicesInfo devicesInfo;
    /**
     * Static and bound to the main looper, so every listener callback from any instance runs on
     * the main thread, whatever thread delivers the port events.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the port callbacks write it and getCurrentState reads it. While it is
     * INIT_DEVICES, reply chains setup commands instead of reporting each answer.
     */
    protected volatile NayaxVposState currentState = NayaxVposState.UNINITIALIZED;
    private List<String> pendingMessages = new ArrayList<>();
    /**
     * Counts setup answers since initDevice. reply uses the count to pick the next command: the
     * poll acknowledgement reads config at 2 and finishes setup at 9, and the INIT acknowledgement
     * requests identity at 4 and enables the reader at 7.
     */
    private volatile int initStep = 0;

    //交易超时时间
    private static final int TRANSACTION_TIMEOUT_MS = 1200;

    public volatile String currentTransaction;
    /**
     * Address given to every outgoing packet by buildPacket; uplink also uses it to ignore
     * messages from other peripherals.
     */
    private byte deviceId;

    /**
     * Set by sendTradingbegins and compared in uplink against TRANSACTION_TIMEOUT_MS. Because it
     * starts at 1, a cancel that arrives before any vend request falls far outside the window.
     */
    private long lastTransactionTime = 1;

    /**
     * Wires the port to this listener, then gives deviceId the same cashless address the port
     * received, so outgoing packets and the uplink filter agree.
     */
    public NayaxVposWFDispose() {
        initSerialport();
        setDeviceId(MDBKey.ADDRESS_ID_CASHLESS_ONE);
    }

    private void initSerialport() {
        serialport = new NayaxVposWFSerialport();
        serialport.setPeripheralAddress(MDBKey.ADDRESS_ID_CASHLESS_ONE);
        serialport.setMdbDataListener(this);
    }

    @Override
    public void init(String path, int baudrate) {
        serialport.init(path, baudrate);
    }

    @Override
    public String sendReset() {
        // A one-byte payload, so a timeout on it builds the responseTimeout key without a sub
        // suffix.
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_RESET}));
    }

    @Override
    public String sendPoll() {
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_POLL}));
    }

    public String sendACK() {
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_ACK}));
    }


    @Override
    public String sendEnableOperation() {
        // The second byte 0x04 is the sub code reply checks to tell this command apart from the
        // identity request, which uses the same command byte.
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_ENABLE_OPERATION, 0x04, 0x00, 0x00, 0x00, 0x39}));
    }

    @Override
    public String sendRequestId() {
        // Sub code 0x00 makes reply parse the answer as a device identity; the remaining bytes are
        // sent as fixed content.
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_ENABLE_OPERATION, 0x00, 'Y', 'U', 'N', 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00,0X00}));
    }

    @Override
    public String sendGetConfig() {
        // Clearing first means the range, vend and cash-sale methods refuse to run until reply
        // parses a fresh config. If that parse yields null, the field stays cleared.
        configInfo = null;
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_INIT, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}));
    }

    /**
     * 简单的设置
     */
    @Override
    public String sendSetReceivedMoneyRange(double minPrice, double maxPrice) {
        // Without scaleFactor and decimial no price can be scaled, so nothing is queued and null
        // is returned.
        if(configInfo==null){
            return  null;
        }
        // Device units are the price divided by scaleFactor, times ten to the decimial, rounded.
        // With scaleFactor 1 and decimial 2, a minimum of 1.5 becomes 150.
        long minPriceReality = Math.round(minPrice*1.0 / configInfo.scaleFactor * Math.pow(10,configInfo.decimial));
        long maxPriceReality = Math.round(maxPrice*1.0 / configInfo.scaleFactor * Math.pow(10,configInfo.decimial));

        byte[] minPriceBytes  = ByteUtils.splitIntBits(minPriceReality);
        byte[] maxPriceBytes  = ByteUtils.splitIntBits(maxPriceReality);
        BaseSerialPort.printLog("最小接收面额："+minPriceReality+"   最大接收面额:"+maxPriceReality);
        // Only the first two bytes from splitIntBits are sent, maximum before minimum, after sub
        // code 0x01. reply treats the acknowledgement of this INIT packet as the range being set.
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_INIT,0x01,maxPriceBytes[0],maxPriceBytes[1],minPriceBytes[0],minPriceBytes[1]}));
    }


    @Override
    public String sendSetReceivedMoneyRange(double minPrice, double maxPrice, byte[] moneyUnit) {
        if(configInfo==null){
            return null;
        }
        long minPriceReality = Math.round(minPrice*1.0 / configInfo.scaleFactor * Math.pow(10,configInfo.decimial));
        long maxPriceReality = Math.round(maxPrice*1.0 / configInfo.scaleFactor * Math.pow(10,configInfo.decimial));

        // Uses the same scaling as the two-argument form but sends four bytes per limit, again
        // maximum first, then the first two bytes of moneyUnit, which must therefore hold at least
        // two bytes.
        byte[] minPriceBytes  = ByteUtils.intToByteFour(minPriceReality);
        byte[] maxPriceBytes  = ByteUtils.intToByteFour(maxPriceReality);
        BaseSerialPort.printLog("最小接收面额："+minPriceReality+"   "+Arrays.toString(minPriceBytes)+"   最大接收面额:"+maxPriceReality+"    "+Arrays.toString(maxPriceBytes));
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_INIT,0x01,maxPriceBytes[0],maxPriceBytes[1],maxPriceBytes[2],maxPriceBytes[3],minPriceBytes[0],minPriceBytes[1],minPriceBytes[2],minPriceBytes[3],moneyUnit[0],moneyUnit[1]}));
    }


    @Override
    public String sendTradingbegins(double price, int goodsNo) {
        BaseSerialPort.printLog(""+configInfo);
        if(configInfo==null){
            return  null;
        }
        // The timestamp is taken only once config is present. uplink uses it to decide whether a
        // following cancel is a rejected request or a cancelled payment.
        lastTransactionTime = System.currentTimeMillis();
        byte[] goodsNoBytes = ByteUtils.splitIntBits(goodsNo);

        BaseSerialPort.printLog(""+price +""+ configInfo.scaleFactor+""+configInfo.decimial+""+(price / configInfo.scaleFactor * Math.pow(10.0,configInfo.decimial)));
        // For price 2.5 with scaleFactor 1 and decimial 2, the value sent is 250; getGoodsPrice
        // reverses this conversion.
        byte[] priceBytes  = ByteUtils.splitIntBits(Math.round(price / configInfo.scaleFactor * Math.pow(10.0,configInfo.decimial)));

        BaseSerialPort.printLog(""+Arrays.toString(priceBytes));
        // Sub code 0, then two price bytes and two product-number bytes. The acknowledgement of
        // this packet puts the state in WAIT_FOR_CASHLESS_PAYMENT.
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,0x00,priceBytes[0],priceBytes[1],goodsNoBytes[0],goodsNoBytes[1]}));
    }

    @Override
    public String sendCancelledTransaction() {
        // On the transaction command, sub codes 1 to 5 select cancel, delivery success, delivery
        // failure, end session and cash sale, matching the sub branches in reply.
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,1}));
    }

    @Override
    public String sendDeliverySuccessful(int goodsNo) {
        byte[] goodsNoBytes = ByteUtils.splitIntBits(goodsNo);
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,2,goodsNoBytes[0],goodsNoBytes[1]}));
    }


    @Override
    public String sendDeliveryFailure() {
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,3}));
    }


    @Override
    public String sendEndSession() {
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,4}));
    }


    @Override
    public boolean sendCompleteCashTransaction(double price, int goodsNo) {
        if(configInfo==null){
            return false;
        }

        byte[] goodsNoBytes = ByteUtils.splitIntBits(goodsNo);
        byte[] priceBytes = ByteUtils.splitIntBits(Math.round(price / configInfo.scaleFactor * Math.pow(10,configInfo.decimial)));
        serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,5,priceBytes[0],priceBytes[1],goodsNoBytes[0],goodsNoBytes[1]}));
        return true;
    }

    @Override
    public String sendDisableVpos() {
        // The sub byte 0, 1 or 2 tells disable, enable and cancel-reading apart.
        return serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL,0}));
    }

    @Override
    public void sendReaderEnable() {
        serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL,1}));
    }

    @Override
    public void sendCancelVposReadCard() {
        serialport.sendQueueMsg(buildPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL,2}));
    }

    @Override
    public void initDevice() {
        // Resets initStep and enters INIT_DEVICES before the reset is queued, so the reset
        // acknowledgement counts as setup step one instead of being reported.
        initStep = 0;
        currentState = NayaxVposState.INIT_DEVICES;
        sendReset();

    }

    @Override
    public void sendConnectTest() {
        // Drops the state to UNINITIALIZED first, so the poll acknowledgement reports MSG_POLL
        // without marking the device IDLE.
        currentState = NayaxVposState.UNINITIALIZED;
        sendPoll();
    }

    @Override
    public void reply(byte[] data) {
        // Answers are matched to the packet at the head of the send queue; when nothing is queued,
        // the data is dropped.
        BasePacket packet = serialport.getCurrentSendQueuePacket();
        if (packet == null) {
            return;
        }
        String identity = serialport.getPacketIdentity(packet.data);
        // The sent packet's first byte, and for some commands its second byte, select the branch.
        // Each branch calls finishMsg only on the answer it expects, so any other answer leaves
        // the packet at the head of the queue.
        byte command = packet.data[0];

        if (command == NayaxVposKey.NONCASH_COMMAND_TYPE_RESET) {
            int type = NayaxVposWFUtils.getCommandContentType(data);
            if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                // During setup, the reset acknowledgement advances to the poll step. Otherwise a
                // standalone reset leaves the device UNINITIALIZED and is reported.
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    ++initStep;
                    sendPoll();
                } else {
                    currentState = NayaxVposState.UNINITIALIZED;
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_GET_RESET, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialport.finishMsg(identity);
            }
        } else if (command == NayaxVposKey.NONCASH_COMMAND_TYPE_INIT && NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_INIT) {
            // A config reply to an INIT packet is checked before the acknowledgement branch below,
            // because both use the same command byte. Parsing replaces configInfo even when it
            // yields null.
            configInfo = NayaxVposWFUtils.parsingConfigPacket(data);
            BaseSerialPort.printLog(""+configInfo);
            if (currentState == NayaxVposState.INIT_DEVICES) {
                ++initStep;
                // At setup step 3, a null config fails setup. Otherwise the receive range 0 to
                // 0xFFFF is queued, and its acknowledgement continues the chain.
                if (configInfo == null) {
                    currentState = NayaxVposState.UNINITIALIZED;
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                } else {
                    //执行命令，设置最小接收单笔金额和最大接收单笔金额范围
                    sendSetReceivedMoneyRange(0,0xFFFF);
                }
            } else {
                // Outside setup, a failed parse queues a reset and reports MSG_GET_SETTINGS as
                // failed.
                if(configInfo==null){
                    BaseSerialPort.printLog("");
                    sendReset();
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_GET_SETTINGS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                }else{
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_GET_SETTINGS, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
            }
            serialport.finishMsg(identity);
        } else if (command == NayaxVposKey.NONCASH_COMMAND_TYPE_INIT) {
            int type = NayaxVposWFUtils.getCommandContentType(data);
            if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    ++initStep;
                    // Setup sees this INIT acknowledgement twice. At step 4 it requests the device
                    // identity; at step 7, after enable operation has set the range again, it
                    // enables the reader.
                    if(initStep==4){
                        sendRequestId();
                    }else{
                        sendReaderEnable();
                    }

                } else {
                    // Outside setup, a range acknowledgement leaves the device IDLE and is
                    // reported.
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_SET_RECEIVERD_MONEY, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialport.finishMsg(identity);
            }
        } else if (command == NayaxVposKey.NONCASH_COMMAND_TYPE_ENABLE_OPERATION) {
            // Sub 0 is the identity request and sub 4 is enable operation; both use this command
            // byte.
            byte sub = packet.data[1];
            if(sub==0){
                int type = NayaxVposWFUtils.getCommandContentType(data);
                if(type == NayaxVposKey.NONCASH_CMD_REQUEST_ID){
                    devicesInfo = new NayaxDevicesInfo();
                    // Reads fixed offsets: three manufacturer characters at 1 to 3, twelve serial
                    // characters at 4 to 15 and twelve model characters at 16 to 27, each byte
                    // cast to a char. The answer must hold at least 30 bytes for these reads.
                    devicesInfo.manufacturerCode = (char)data[1]+""+(char)data[2]+""+(char)data[3];
                    devicesInfo.serialNumber = (char)data[4]+""+(char)data[5]+""+(char)data[6]+""+(char)data[7]+""+(char)data[8]+""+(char)data[9]+""+(char)data[10]+""+(char)data[11]+""+(char)data[12]+""+(char)data[13]+""+(char)data[14]+""+(char)data[15];

                    devicesInfo.modelNumber = (char)data[16]+""+(char)data[17]+""+(char)data[18]+""+(char)data[19]+""+(char)data[20]+""+(char)data[21]+""+(char)data[22]
                            +""+(char)data[23]+""+(char)data[24]+""+(char)data[25]+""+(char)data[26]+""+(char)data[27];
                    // Big-endian from bytes 28 and 29: 0x01 then 0x02 gives 258.
                    devicesInfo.softwareVersion = ((data[28] & 0xFF) << 8) + (data[29] & 0xFF);
                    // The state byte at offset 33 is read only when the answer is longer than 33
                    // bytes.
                    if(data.length>33){
                        devicesInfo.state = data[33];
                    }
                    BaseSerialPort.printLog(""+devicesInfo);

                    // Outside setup, the identity is stored and the packet finished with no
                    // listener callback.
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        ++initStep;
                        sendEnableOperation();
                    }
                    serialport.finishMsg(identity);
                }
            }else if(sub==4){
                int type = NayaxVposWFUtils.getCommandContentType(data);
                if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        ++initStep;
                        // Setup step 6 sets the receive range a second time; its acknowledgement,
                        // at step 7, enables the reader.
                        sendSetReceivedMoneyRange(0, 0XFFFF);
                    } else {
                        mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_ENABLE_OPERATION, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                    serialport.finishMsg(identity);
                }
            }
        } else if (command == NayaxVposKey.NONCASH_COMMAND_TYPE_READER) {
            int type = NayaxVposWFUtils.getCommandContentType(data);
            if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                // At setup step 8 this acknowledgement queues the final poll.
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    ++initStep;
                    sendPoll();
                } else {
                    byte sub = packet.data[1];
                    // Sub 0 reports MSG_CLOSE_TO_BUY, sub 2 reports MSG_CANCEL_THE_CARD_READ, and
                    // any other sub reports MSG_READER_ENABLE.
                    mainHandler.post(new ResponseRunnable(this, sub == 0 ? NayaxVposManager.MSG_CLOSE_TO_BUY : sub == 2 ? NayaxVposManager.MSG_CANCEL_THE_CARD_READ : NayaxVposManager.MSG_READER_ENABLE, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
                serialport.finishMsg(identity);
            }
        } else if (command == NayaxVposKey.NONCASH_COMMAND_TYPE_POLL) {
            int type = NayaxVposWFUtils.getCommandContentType(data);
            if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                if (currentState == NayaxVposState.INIT_DEVICES) {
                    ++initStep;
                    // Step 2 follows the reset and reads config. Any other step, which in the
                    // chain is 9, completes setup with state IDLE and a success report.
                    if (initStep == 2 ) {
                        sendGetConfig();
                    } else {
                        currentState = NayaxVposState.IDLE;
                        mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                } else {
                    // Outside setup, a poll acknowledgement moves any initialized state to IDLE,
                    // including a payment in progress. It leaves UNINITIALIZED alone, so
                    // sendConnectTest doesn't mark the device ready.
                    if(currentState!=NayaxVposState.UNINITIALIZED){
                        currentState = NayaxVposState.IDLE;
                    }
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_POLL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }

                serialport.finishMsg(identity);
            } else {
                // Any answer other than an acknowledgement queues another poll while the current
                // one stays unfinished.
                sendPoll();
            }
        } else if (command == NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION) {
           byte sub = packet.data[1];
           if(sub==0){
               int type = NayaxVposWFUtils.getCommandContentType(data);
               if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                   // An acknowledged vend request waits for card payment; uplink then watches for
                   // completion, cancel or out-of-sequence messages.
                   currentState = NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT;
                   mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                   serialport.finishMsg(identity);
               }
           }else if(sub==1){
                int type = NayaxVposWFUtils.getCommandContentType(data);
                if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_SEND_CANCEL_THE_BUY, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialport.finishMsg(identity);
                }
            }else if(sub==2||sub==3){
                int type = NayaxVposWFUtils.getCommandContentType(data);
                if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // Delivery results are reported but leave the state unchanged.
                    mainHandler.post(new ResponseRunnable(this, sub==2 ? NayaxVposManager.MSG_DELIVER_SUCCESS : NayaxVposManager.MSG_DELIVER_FAIL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialport.finishMsg(identity);
                }
            }else if(sub==5){
                // The cash-sale acknowledgement only finishes the packet.
                if (NayaxVposWFUtils.getCommandContentType(data) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    serialport.finishMsg(identity);
                }
            }else if(sub==4){
                int type = NayaxVposWFUtils.getCommandContentType(data);
                if (type == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_END_SESSION, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialport.finishMsg(identity);
                }
            }

        }
    }

    @Override
    public void uplink(byte id, byte[] data) {
        // Messages from other peripheral addresses are ignored; the command code is the second
        // byte.
        if (id != getDeviceId()) {
            return;
        }
        byte command = data[1];
        if (command == NayaxVposKey.NONCASH_CMD_OUT_OF_SEQUENCE) {

            // An out-of-sequence message while awaiting payment is reported as a failed
            // MSG_CHOOSE_PRODUCTS and moves the state to START_SELLING.
            if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                currentState = NayaxVposState.START_SELLING;
                mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
            }
        } else if (command == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_COMPLETION_OF_PAYMENT) {
            // A waiting payment moves to WAIT_FOR_DELIVER, but the report is posted in any state
            // and carries the message from its command byte onward.
            if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                currentState = NayaxVposState.WAIT_FOR_DELIVER;
            }
            mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL, new NayaxVposResult(NayaxVposKey.SUCCESS, Arrays.copyOfRange(data, 1, data.length))));
        } else if(command == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_TRANSACTION_CANCEL){
            // A cancel within TRANSACTION_TIMEOUT_MS of sendTradingbegins counts as a rejected
            // vend request; a later one counts as a payment cancel. Vend at 1000 ms and cancel at
            // 2100 ms gives 1100, within 1200, so MSG_CHOOSE_PRODUCTS fails; cancel at 2300 ms
            // gives 1300, so MSG_PAYMENT_CANCEL is reported. Outside WAIT_FOR_CASHLESS_PAYMENT, a
            // cancel is ignored.
            if(currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT && System.currentTimeMillis()-lastTransactionTime<=TRANSACTION_TIMEOUT_MS){
                currentState = NayaxVposState.START_SELLING;
                mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
            }else if(currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT){
                currentState = NayaxVposState.START_SELLING;
                mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_PAYMENT_CANCEL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
            }
        } else if (command == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_PYA_OVERTIME) {
            // Payment timeout and session end are reported in any state without changing it.
            mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_TRADING_TERMINATES, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
        } else if (command == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ENDSESSION) {
            mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_TRANSACTION_END_REPORT, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
        }
    }

    @Override
    public void responseTimeout(MDBPacket packet) {
        if (serialport == null) {
            return;
        }
        // During setup, any timed-out packet fails the whole setup and resets the state, whatever
        // step was pending.
        if (currentState == NayaxVposState.INIT_DEVICES) {
            currentState = NayaxVposState.UNINITIALIZED;
            mainHandler.post(new ResponseRunnable(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.FAIL, null)));
        } else {
            // Joins the first byte and, if present, the second as signed decimals with an
            // underscore. A packet of 19 and 4 gives 19_4, mapped to MSG_END_SESSION; a one-byte
            // packet of 18 gives 18, mapped to MSG_POLL.
            String key = packet.data[0] + (packet.data.length > 1 ? "_" + packet.data[1] : "");
            String msg = null;
            if (keyCode16.equals(key)) {
                msg = NayaxVposManager.MSG_GET_RESET;
            } else if (keyCode17_0.equals(key)) {
                msg = NayaxVposManager.MSG_GET_SETTINGS;
            } else if (keyCode17_1.equals(key)) {
                msg = NayaxVposManager.MSG_SET_RECEIVERD_MONEY;
            } else if (keyCode23_4.equals(key)) {
                msg = NayaxVposManager.MSG_ENABLE_OPERATION;
            } else if (keyCode20_1.equals(key)) {
                msg = NayaxVposManager.MSG_READER_ENABLE;
            } else if (keyCode18.equals(key)) {
                msg = NayaxVposManager.MSG_POLL;
            } else if (keyCode19_0.equals(key)) {
                msg = NayaxVposManager.MSG_CHOOSE_PRODUCTS;
            } else if (keyCode19_1.equals(key)) {
                msg = NayaxVposManager.MSG_SEND_CANCEL_THE_BUY;
            } else if (keyCode19_4.equals(key)) {
                msg = NayaxVposManager.MSG_END_SESSION;
            }
            // A packet whose key has no mapping times out with no report.
            if (msg != null) {
                mainHandler.post(new ResponseRunnable(this, msg, new NayaxVposResult(NayaxVposKey.FAIL, null)));
            }
        }

    }

    //获取商品实际售价
    public double getGoodsPrice(byte[] data){
        // Without config there is no scale, so the price is 0.
        if(configInfo==null){
            return 0;
        }

        // Reads bytes 1 and 2 big-endian and reverses the send scaling: 0x00, 0xFA is 250, which
        // with scaleFactor 1 and decimial 2 gives 2.5.
        return (((data[1] & 0xFF) << 8) + (data[2] & 0xFF)) * configInfo.scaleFactor * Math.pow(10, -configInfo.decimial);
    }

    @Override
    public void setNayaxDevicesResponseListener(NayaxDevicesResponseListener listener) {
        this.devicesResponseListener = listener;
    }

    public boolean checkTransactionValid(HashMap<String,Boolean> transactions){
        // Returns false as soon as any key is null or empty; an empty map counts as valid.
        for(String key : transactions.keySet()){
            if(TextUtils.isEmpty(key)){
                return false;
            }
        }
        return true;
    }

    protected void transactionOperation(String goodsId,boolean sellSuccess){
        if(TextUtils.isEmpty(currentTransaction)){
            return;
        }
    }


    @Override
    public NayaxVposConfigInfo getNayaxMachineInfo() {
        return configInfo;
    }

    @Override
    public void release() {
        // Dropping the listener makes callbacks already posted to the main thread do nothing.
        serialport.release();
        devicesResponseListener = null;
    }


    @Override
    public void clearTask() {
        serialport.clearTask();
    }

    @Override
    public boolean isInitFinish() {
        return serialport.isInitFinish();
    }


    @Override
    public boolean isNormalRunning() {
        return serialport.isNormalRunning();
    }

    @Override
    public String sendPromplyMsg(BasePacket packet) {
        return serialport.sendPromplyMsg(packet);
    }

    @Override
    public NayaxVposState getCurrentState() {
        return currentState;
    }

    @Override
    public NayaxDevicesInfo getDevicesInfo() {
        return devicesInfo;
    }

    /**
     * Every command goes through here, so the deviceId at build time addresses the packet.
     */
    MDBPacket buildPacket(byte[] data){
        return new MDBPacket(getDeviceId(),data);
    }

    /**
     * Holds the instance weakly so a posted callback doesn't keep it alive; identity here carries
     * the NayaxVposManager message name passed in by the caller.
     */
    static class ResponseRunnable implements Runnable{
        private WeakReference<NayaxVposWFDispose> disposeRef;
        private String identity;
        private NayaxVposResult result;
        public ResponseRunnable(NayaxVposWFDispose dispose,String identity,NayaxVposResult result){
            disposeRef = new WeakReference<>(dispose);
            this.result =result;
            this.identity=identity;
        }

        @Override
        public void run() {

            // Does nothing if the instance has been collected, or if the runnable runs a second
            // time after clearing its references below.
            if(disposeRef==null||disposeRef.get()==null){
                return;
            }
            NayaxVposWFDispose dispose = disposeRef.get();

            if(dispose.devicesResponseListener!=null){
                dispose.devicesResponseListener.nayaxVposResponse(identity,result.status,result.commandVals);
            }
            result =null;
            disposeRef.clear();
            disposeRef = null;

        }
    }

    public byte getDeviceId() {
        return deviceId;
    }

    /**
     * Changes the address of later packets and the uplink filter, but not the peripheral address
     * that initSerialport set on the port.
     */
    public void setDeviceId(byte deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * Timeout keys in the form responseTimeout builds: the command byte, then the sub byte when
     * the packet has one.
     */
    private static String keyCode18 = "18";
    private static String keyCode17_0 = "17_0";
    private static String keyCode17_1 = "17_1";
    private static String keyCode16 = "16";
    private static String keyCode23_4 = "23_4";
    private static String keyCode20_0 = "20_0";

    private static String keyCode19_2 = "19_2";
    private static String keyCode19_0 = "19_0";
    private static String keyCode19_1 = "19_1";
    private static String keyCode19_3= "19_3";
    private static String keyCode19_4 = "19_4";
    private static String keyCode20_1 = "20_1";
    private static String keyCode20_2 = "20_2";
    private static String keyCode23_0 = "23_0";
}
