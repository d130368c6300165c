/*
 * Controls a cashless card reader over a serial port by building framed command packets, queuing
 * them on a NayaxVposBJSerialport, and matching each received reply against the command still
 * pending at the head of the send queue. decode is the receive path: when a reply matches the
 * pending command, it updates currentState, advances the initialization chain or posts a
 * ResponseTask, and then calls finishMsg with that command's identity. Bytes that arrive while
 * nothing is pending are handled as device-initiated payment events. timeout turns an unanswered
 * command into a FAIL result. All results reach the registered listener on the main thread through
 * mainHandler.
 */
package com.solrovik.pmod.nayax;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Title:  nayax VPOSBJ数据处理<br>
 */
public class NayaxVposBJDispose implements INanayVposDispose, NayaxVposResponseListener {

    /**
     * decode compares each identity with serialPort.getPacketIdentity of the pending packet to
     * choose which reply that command expects, and timeout compares it to choose the failure
     * message. A new command needs an entry here and branches in both methods.
     */
    private static String IDENTITY_POLL = "32_18"; // pod模式轮询
    private static String IDENTITY_CONFIG = "16_17_0"; // 获取配置信息
    private static String IDENTITY_RESET = "32_16"; // 重置
    private static String IDENTITY_ENABLE_OPERATION = "32_23_4"; // 开启milie模式
    private static String IDENTITY_SET_MONEY_RANGE = "16_17_1"; // 设置最大和最小接收金额
    private static String IDENTITY_DISABLE_VPOS = "16_20_0"; // 禁止设备读卡
    private static String IDENTITY_PAYMENT_START = "16_19_0"; // 启动交易
    private static String IDENTITY_CANCEL_BUY = "16_19_1"; // 取消订单
    private static String IDENTITY_DELIVERY_SUCCESSFUL = "16_19_2"; // 成功派送
    private static String IDENTITY_DELIVERY_FAILURE = "16_19_3"; // 派送失败
    private static String IDENTITY_COMPLETE_CASH_TRANSACTION = "16_19_5"; // 完成现金交易
    private static String IDENTITY_END_SESSION = "16_19_4"; // 完成会话
    private static String IDENTITY_READER_ENABLE = "16_20_1"; // 启用vpos设备读卡
    private static String IDENTITY_CANCEL_READ_CARD = "16_20_2"; // 取消读卡
    private static String IDENTITY_REQUEST_ID = "32_23_0"; // 获取设备信息

    /**
     * INIT_DEVICES makes the reset, poll, config, money-range, request-id, enable-operation and
     * reader-enable branches of decode advance initStep instead of reporting.
     * WAIT_FOR_CASHLESS_PAYMENT is the state that lets the unsolicited cancel, out-of-sequence and
     * payment-completion events act.
     */
    protected NayaxVposState currentState = NayaxVposState.UNINITIALIZED; // 当前状态
    private NayaxVposBJSerialport serialPort;


    public NayaxVposBJDispose() {
        // The serial port object is created and this instance is registered as its response
        // listener before anything else, so decode and timeout are already attached when init
        // later passes the port name and baud.
        initSerialPort();
    }

    private void initSerialPort() {
        serialPort = new NayaxVposBJSerialport();
        serialPort.setNayaxVposResponseListener(this);
    }

    @Override
    public void init(String portName, int baud) {
        serialPort.init(portName, baud);
    }

    /**
     * Holds the last parsed config reply. Each config reply replaces it and sendGetConfig clears
     * it. While it is null, the senders that convert prices return null or false and getGoodsPrice
     * returns 0.
     */
    private NayaxVposConfigInfo configInfo;

    @Override
    public void decode(byte[] values) {
        // 解析
        final byte cmdType = NayaxVposBJUtils.getCommand(values);
        // The command waiting at the head of the send queue decides how the incoming bytes are
        // read. When there is none, the bytes are treated as a device-initiated event in the else
        // branch below.
        BasePacket sendPacket = serialPort.getCurrentSendQueuePacket();
        if (sendPacket != null) {
            String sendIdentity = serialPort.getPacketIdentity(sendPacket.data);
            // Each branch acts only when the reply has the same command byte the request was sent
            // with and the expected content type, and only then calls finishMsg. Any other bytes
            // received while a command is pending match no branch and are dropped, and the command
            // stays pending.
            if (IDENTITY_RESET.equals(sendIdentity)) {
                if (cmdType == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // During init, the reset ACK moves initStep from 0 to 1 and sends the first
                    // poll. Outside init, a reset leaves the device UNINITIALIZED and reports
                    // MSG_GET_RESET.
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        // 发送轮询
                        sendPoll();
                    } else {
                        currentState = NayaxVposState.UNINITIALIZED;
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_GET_RESET, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_CONFIG.equals(sendIdentity)) {
                // 获取配置信息
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_INIT) {
                    configInfo = NayaxVposBJUtils.parsingConfigPacket(values);
                    BaseSerialPort.printLog("成功获取配置信息：" + configInfo);
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        // During init, a config reply that fails to parse ends the whole
                        // initialization as FAIL. Otherwise the chain continues with the
                        // money-range command, which needs a non-null configInfo to convert
                        // amounts.
                        if (configInfo == null) {
                            currentState = NayaxVposState.UNINITIALIZED;
                            mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                        } else {
                            sendSetReceivedMoneyRange(0, 65535);
                        }
                    } else {
                        // Outside init, a config reply that fails to parse queues a reset as well
                        // as reporting GET_SETTINGS failure.
                        if (configInfo == null) {
                            BaseSerialPort.printLog("获取nayax配置失败，重置设备");
                            sendReset();
                            mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_GET_SETTINGS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                        } else {
                            mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_GET_SETTINGS, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                        }
                    }
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_SET_MONEY_RANGE.equals(sendIdentity)) {
                // 设置最大和最小接收钞票范围
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        // The money-range step runs twice during init. At initStep 4 (after reset,
                        // poll and config) it leads to the device-info request. At initStep 7
                        // (after request-id and enable-operation) it leads to enabling the reader.
                        if (initStep == 4) {
                            sendRequestId();
                        } else {
                            sendReaderEnable();
                        }
                    } else {
                        // Outside init, a money-range ACK puts the device in IDLE.
                        currentState = NayaxVposState.IDLE;
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_SET_RECEIVERD_MONEY, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_REQUEST_ID.equals(sendIdentity)) {
                if (cmdType == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_CMD_REQUEST_ID) {
                    byte[] infoByte = NayaxVposBJUtils.getCommandContent(values);

                    // Indices up to 29 are read below, so any content shorter than 30 bytes is
                    // logged and the method returns without finishMsg, leaving the request
                    // pending. During init, the chain then waits until a timeout for this request
                    // reaches timeout(), which reports init failure.
                    if (infoByte == null || infoByte.length < 30) {
                        BaseSerialPort.printLog("nayax 设备信息长度不足：" + (infoByte == null ? 0 : infoByte.length));
                        return;
                    }

                    devicesInfo = new NayaxDevicesInfo();

                    // Byte 0 is skipped and bytes 1 to 3 become three characters. Each byte is
                    // cast straight to char, which reproduces the byte only for values 0 to 127.
                    devicesInfo.manufacturerCode = "" + ((char) infoByte[1]) + ((char) infoByte[2]) + (char) infoByte[3];

                    // Bytes 4 to 15 give the twelve serial-number characters.
                    devicesInfo.serialNumber = "" + ((char) infoByte[4]) + ((char) infoByte[5]) + ((char) infoByte[6]) + ((char) infoByte[7]) + ((char) infoByte[8]) + ((char) infoByte[9])
                            + ((char) infoByte[10]) + ((char) infoByte[11]) + ((char) infoByte[12]) + ((char) infoByte[13]) + ((char) infoByte[14]) + (char) infoByte[15];

                    // Bytes 16 to 27 give the twelve model-number characters.
                    devicesInfo.modelNumber = "" + (char) infoByte[16] + ((char) infoByte[17]) + ((char) infoByte[18]) + ((char) infoByte[19]) + ((char) infoByte[20]) + ((char) infoByte[21]) + ((char) infoByte[22])
                            + ((char) infoByte[23]) + ((char) infoByte[24]) + ((char) infoByte[25]) + ((char) infoByte[26]) + ((char) infoByte[27]);

                    // 高字节在前
                    devicesInfo.softwareVersion = ((infoByte[28] & 0xFF) << 8) + (infoByte[29] & 0xFF);
                    // In the software version above, bytes 0x01 and 0x02 give (1 << 8) + 2 = 258.
                    // The state byte at index 33 is read only when the content has at least 34
                    // bytes, so a reply of 30 to 33 bytes leaves state at its default.
                    if (infoByte.length > 33) {
                        devicesInfo.state = infoByte[33];
                    }
                    BaseSerialPort.printLog("nayax 设备信息：" + devicesInfo);
                    // Outside init, the info is stored for getDevicesInfo but no callback is
                    // posted.
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        sendEnableOperation();
                    }
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_ENABLE_OPERATION.equals(sendIdentity)) {
                if (cmdType == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // During init, this ACK moves initStep from 5 to 6 and triggers the second
                    // money-range command.
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        sendSetReceivedMoneyRange(0, 65535);
                    } else {
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_ENABLE_OPERATION, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_READER_ENABLE.equals(sendIdentity)) {
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // During init, the reader-enable ACK moves initStep from 7 to 8 and sends the
                    // final poll.
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        // 发送轮询
                        sendPoll();
                    } else {
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_READER_ENABLE, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_POLL.equals(sendIdentity)) {
                // 轮询
                if (cmdType == NayaxVposKey.COMMAND_VARIABLE_LENGHT
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    if (currentState == NayaxVposState.INIT_DEVICES) {
                        initStep++;
                        // A poll ACK is seen twice during init. At initStep 2, right after the
                        // reset, it leads to the config request. The final poll reaches initStep
                        // 9, which sets IDLE and reports MSG_INIT_DEVICE success.
                        if (initStep == 2) {
                            sendGetConfig();
                        } else {
                            currentState = NayaxVposState.IDLE;
                            mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                        }
                    } else {
                        // sendConnectTest sets UNINITIALIZED before polling, so its poll reports
                        // success but keeps that state. From any other state, the poll ACK moves
                        // the device to IDLE.
                        if (currentState != NayaxVposState.UNINITIALIZED) {
                            currentState = NayaxVposState.IDLE;
                        }
                        mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_POLL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    }
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_PAYMENT_START.equals(sendIdentity)) {
                // 启动交易
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // The state becomes WAIT_FOR_CASHLESS_PAYMENT only after the device
                    // acknowledges the start, and that state is what lets later cancel,
                    // out-of-sequence and completion events act.
                    currentState = NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_CANCEL_BUY.equals(sendIdentity)) {
                // 取消订单
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_SEND_CANCEL_THE_BUY, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(sendIdentity);
                }

            } else if (IDENTITY_END_SESSION.equals(sendIdentity)) {
                // 是否完成会话
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    currentState = NayaxVposState.IDLE;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_END_SESSION, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_DELIVERY_SUCCESSFUL.equals(sendIdentity) || IDENTITY_DELIVERY_FAILURE.equals(sendIdentity)) {
                // 派送成功 / 派送失败
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // One branch serves both delivery results. The sent identity picks
                    // MSG_DELIVER_SUCCESS or MSG_DELIVER_FAIL, and currentState is left as it was.
                    mainHandler.post(new ResponseTask(this, IDENTITY_DELIVERY_SUCCESSFUL.equals(sendIdentity) ? NayaxVposManager.MSG_DELIVER_SUCCESS : NayaxVposManager.MSG_DELIVER_FAIL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_COMPLETE_CASH_TRANSACTION.equals(sendIdentity)) {
                // 完成现金交易
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // The cash-completion ACK only ends the request. No callback is posted and the
                    // state does not change.
                    serialPort.finishMsg(sendIdentity);
                }
            } else if (IDENTITY_DISABLE_VPOS.equals(sendIdentity) || IDENTITY_CANCEL_READ_CARD.equals(sendIdentity)) {
                // 禁止设备读卡 / 取消读卡
                if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                        && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ACK) {
                    // One branch serves both disable and cancel-read. The sent identity picks the
                    // message, and currentState is left as it was.
                    mainHandler.post(new ResponseTask(this, IDENTITY_DISABLE_VPOS.equals(sendIdentity) ? NayaxVposManager.MSG_CLOSE_TO_BUY : NayaxVposManager.MSG_CANCEL_THE_CARD_READ, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                    serialPort.finishMsg(sendIdentity);
                }
            }
        } else {
            // With nothing pending, each event is recognized by command byte plus content type.
            // None of these branches calls finishMsg.
            if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_TRANSACTION_CANCEL) {
                // 支付取消
                if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT
                        && (System.currentTimeMillis() - lastTransactionTime) <= TRANSACTION_TIMEOUT_MS) {
                    // A cancel within TRANSACTION_TIMEOUT_MS of sendTradingbegins is treated as a
                    // failed start and reported as MSG_CHOOSE_PRODUCTS FAIL; a later cancel is
                    // reported as MSG_PAYMENT_CANCEL. Example: a start at t=10000 ms and a cancel
                    // at 10800 gives 800 <= 1200, so FAIL. A cancel at 12000 gives 2000, so
                    // MSG_PAYMENT_CANCEL. A cancel in any other state is ignored.
                    currentState = NayaxVposState.START_SELLING;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                } else if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                    currentState = NayaxVposState.START_SELLING;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_PAYMENT_CANCEL, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
                }
            } else if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_CMD_OUT_OF_SEQUENCE) {
                // 命令流错误
                if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                    // An out-of-sequence event while waiting for payment returns the state to
                    // START_SELLING and reports the start as failed. In other states it is
                    // ignored.
                    currentState = NayaxVposState.START_SELLING;
                    mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_CHOOSE_PRODUCTS, new NayaxVposResult(NayaxVposKey.FAIL, null)));
                }
            } else if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_COMPLETION_OF_PAYMENT) {
                // 支付确认类型
                if (currentState == NayaxVposState.WAIT_FOR_CASHLESS_PAYMENT) {
                    // The state advances only from WAIT_FOR_CASHLESS_PAYMENT, but the completion
                    // is reported in every state. Its raw content bytes are the only non-null
                    // payload this class posts.
                    currentState = NayaxVposState.WAIT_FOR_DELIVER;
                }
                byte[] content = NayaxVposBJUtils.getCommandContent(values);
                mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_ORDER_SYNCHRONIZATION_SUCCESSFUL, new NayaxVposResult(NayaxVposKey.SUCCESS, content)));
            } else if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_PYA_OVERTIME) {
                // Pay-overtime and end-session events are reported without changing currentState.
                mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_TRADING_TERMINATES, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
            } else if (cmdType == NayaxVposKey.COMMAND_CREIDT_CARD
                    && NayaxVposBJUtils.getCommandContentType(values) == NayaxVposKey.NONCASH_COMMAND_CONTENT_TYPE_ENDSESSION) {
                mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_TRANSACTION_END_REPORT, new NayaxVposResult(NayaxVposKey.SUCCESS, null)));
            }
        }
    }

    @Override
    public void timeout(BasePacket basePacket) {
        if (serialPort == null) {
            return;
        }
        // During initialization a timeout on any step is reported as init failure, whichever
        // command timed out, and the device is left uninitialized.
        if (currentState == NayaxVposState.INIT_DEVICES) {
            currentState = NayaxVposState.UNINITIALIZED;
            mainHandler.post(new ResponseTask(this, NayaxVposManager.MSG_INIT_DEVICE, new NayaxVposResult(NayaxVposKey.FAIL, null)));
            return;
        }
        // Outside init, only the commands mapped here report a FAIL result on timeout. For
        // request-id, delivery, cash-completion, disable and cancel-read, msg stays null and the
        // timeout passes with no callback.
        String identity = serialPort.getPacketIdentity(basePacket.data);
        String msg = null;
        if (IDENTITY_RESET.equals(identity)) {
            msg = NayaxVposManager.MSG_GET_RESET;
        } else if (IDENTITY_CONFIG.equals(identity)) {
            msg = NayaxVposManager.MSG_GET_SETTINGS;
        } else if (IDENTITY_SET_MONEY_RANGE.equals(identity)) {
            msg = NayaxVposManager.MSG_SET_RECEIVERD_MONEY;
        } else if (IDENTITY_ENABLE_OPERATION.equals(identity)) {
            msg = NayaxVposManager.MSG_ENABLE_OPERATION;
        } else if (IDENTITY_READER_ENABLE.equals(identity)) {
            msg = NayaxVposManager.MSG_READER_ENABLE;
        } else if (IDENTITY_POLL.equals(identity)) {
            msg = NayaxVposManager.MSG_POLL;
        } else if (IDENTITY_PAYMENT_START.equals(identity)) {
            msg = NayaxVposManager.MSG_CHOOSE_PRODUCTS;
        } else if (IDENTITY_CANCEL_BUY.equals(identity)) {
            msg = NayaxVposManager.MSG_SEND_CANCEL_THE_BUY;
        } else if (IDENTITY_END_SESSION.equals(identity)) {
            msg = NayaxVposManager.MSG_END_SESSION;
        }
        if (msg == null) {
            return;
        }
        mainHandler.post(new ResponseTask(this, msg, new NayaxVposResult(NayaxVposKey.FAIL, null)));
    }

    @Override
    public String sendReset() {
        // 发送重置
        byte[] msg = createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT, NayaxVposKey.NONCASH_COMMAND_TYPE_RESET);
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public String sendPoll() {
        // 发送轮询
        byte[] msg = createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT, NayaxVposKey.NONCASH_COMMAND_TYPE_POLL);
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    public String sendACK() {
        // 发送ACK
        byte[] msg = createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT, NayaxVposKey.NONCASH_COMMAND_TYPE_ACK, NayaxVposKey.NONCASH_COMMAND_TYPE_ACK);
        // Both value bytes carry the ACK constant, so the frame is 8 bytes: head, command, count
        // 2, two values, two CRC bytes and end.
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public String sendEnableOperation() {
        // 启动operation
        byte[] msg = createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT, NayaxVposKey.NONCASH_COMMAND_TYPE_ENABLE_OPERATION, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x39);
        // The six value bytes are the same on every call, giving a 12-byte frame. The ACK is
        // matched in decode under IDENTITY_ENABLE_OPERATION.
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public String sendRequestId() {
        // 获取设备信息
        byte[] msg = createPacket(NayaxVposKey.COMMAND_VARIABLE_LENGHT, (byte) 23, (byte) 0, (byte) 89, (byte) 85, (byte) 78,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        // The 31 value bytes are the same on every call, giving a 37-byte frame. decode recognizes
        // the reply by NONCASH_CMD_REQUEST_ID and needs at least 30 content bytes.
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    /**
     * 发送获取配置参数
     */
    @Override
    public String sendGetConfig() {
        // If no config reply arrives after this, configInfo stays null and the money-range,
        // trading-start and cash-completion senders refuse to send.
        configInfo = null; // 先清空旧配置
        // 发送获取配置
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_INIT, (byte) 0x00, (byte) 0x03,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00
        );
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    /**
     * 设置最小接收钞票面额
     */
    @Override
    public String sendSetReceivedMoneyRange(double minPrice, double maxPrice) {
        // Returns null without sending when no config has been read, because the scale factor and
        // decimal count are needed for conversion. Initialization only reaches this after a config
        // reply that parsed.
        if (configInfo == null) {
            return null;
        }
        // Amounts are divided by scaleFactor and multiplied by 10^decimial, then rounded to the
        // nearest unit. For example, 2.5 with scaleFactor 1 and decimial 2 gives 250.
        long minPriceLong = Math.round(minPrice / 1d / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));
        long maxPriceLong = Math.round(maxPrice / 1d / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));
        // 设置最大和最小接收零钱
        byte[] minPriceBytes = ByteUtils.splitIntBits(minPriceLong);
        // Only elements 0 and 1 of each split are sent, max before min. With scaleFactor 1 and
        // decimial 0, the 65535 used during init stays 65535.
        byte[] maxPriceBytes = ByteUtils.splitIntBits(maxPriceLong);
        BaseSerialPort.printLog("最小接收面额：" + minPriceLong
                + "   "
                + "最大接收面额:" + maxPriceLong);
        // high, low
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_INIT,
                (byte) 0x01,
                maxPriceBytes[0], maxPriceBytes[1],
                minPriceBytes[0], minPriceBytes[1]
        );
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }


    /**
     * 设置最小接收钞票面额(四字节版)
     */
    @Override
    public String sendSetReceivedMoneyRange(double minPrice, double maxPrice, byte[] currencyBytes) {
        // Same precondition and conversion as the two-byte overload, which is the one
        // initialization uses.
        if (configInfo == null) {
            return null;
        }
        long minPriceLong = Math.round(minPrice / 1d / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));
        long maxPriceLong = Math.round(maxPrice / 1d / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));
        // 设置最大和最小接收零钱
        byte[] minPriceBytes = ByteUtils.intToByteFour(minPriceLong);
        // Each amount takes four bytes, max before min, followed by the first two bytes of
        // currencyBytes. currencyBytes therefore needs at least two elements, or the call throws
        // ArrayIndexOutOfBoundsException.
        byte[] maxPriceBytes = ByteUtils.intToByteFour(maxPriceLong);
        BaseSerialPort.printLog(
                "最小接收面额：" + minPriceLong + "   " + Arrays.toString(minPriceBytes)
                + "   "
                + "最大接收面额:" + maxPriceLong  + "    " + Arrays.toString(maxPriceBytes)
        );
        // high, low
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_INIT,
                (byte) 0x01,
                maxPriceBytes[0], maxPriceBytes[1], maxPriceBytes[2], maxPriceBytes[3],
                minPriceBytes[0], minPriceBytes[1], minPriceBytes[2], minPriceBytes[3],
                currencyBytes[0], currencyBytes[1]
        );

        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    /**
     * 交易开始<br/>
     * 用于启动产品的销售过程
     */
    @Override
    public String sendTradingbegins(double price, int goodsNo) {
        BaseSerialPort.printLog("配置信息：" + configInfo);
        // Without config no packet is sent and null is returned, so lastTransactionTime is not
        // updated either.
        if (configInfo == null) {
            return null;
        }
        // Recorded before sending so that decode can tell a cancel arriving within
        // TRANSACTION_TIMEOUT_MS of this start from a later payment cancel.
        lastTransactionTime = System.currentTimeMillis();
        byte[] goodsNoBytes = ByteUtils.splitIntBits(goodsNo);
        BaseSerialPort.printLog("价格换算，价格 " + price + "  缩放系数：" + configInfo.scaleFactor + "  小数点："
        + configInfo.decimial + "   结果：" + price * 1d / configInfo.scaleFactor * Math.pow(10, configInfo.decimial));
        // Example: a price of 1.5 with scaleFactor 1 and decimial 2 gives round(150.0) = 150, sent
        // as two bytes after the 0x00 subcommand. The goods number follows in the same two-byte
        // form.
        byte[] priceBytes = ByteUtils.splitIntBits(Math.round(price * 1d / configInfo.scaleFactor * Math.pow(10, configInfo.decimial)));
        BaseSerialPort.printLog("设置商品价格：" + Arrays.toString(priceBytes));
        // high, low
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,
                (byte) 0x00,
                priceBytes[0], priceBytes[1],
                goodsNoBytes[0], goodsNoBytes[1]
        );
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public String sendCancelledTransaction() {
        // 取消交易
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,
                (byte) 0x01,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        );
        // No state check is made before sending. When the device acknowledges, decode sets IDLE
        // and reports MSG_SEND_CANCEL_THE_BUY, and a timeout reports that message as FAIL.
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public String sendDeliverySuccessful(int goodsNo) {
        // The goods number goes in the two bytes right after the 0x02 subcommand, and the rest of
        // the payload is zero.
        byte[] goodsNoBytes = ByteUtils.splitIntBits(goodsNo);
        // 派送成功
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,
                (byte) 0x02,
                goodsNoBytes[0], goodsNoBytes[1],
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        );
        // decode reports MSG_DELIVER_SUCCESS on the ACK. If this command times out there is no
        // callback, because timeout has no mapping for it.
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public String sendDeliveryFailure() {
        // 派送失败
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,
                (byte) 0x03,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        );
        // Like the success path, the ACK is reported as MSG_DELIVER_FAIL, and a timeout is silent.
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public String sendEndSession() {
        // 结束本次会话
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,
                (byte) 0x04,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        );

        // After the ACK, decode sets IDLE and reports MSG_END_SESSION. A timeout reports
        // MSG_END_SESSION as FAIL.
        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    @Override
    public boolean sendCompleteCashTransaction(double price, int goodsNo) {
        // Without config, false is returned and nothing is queued.
        if (configInfo == null) {
            return false;
        }
        byte[] goodsNoBytes = ByteUtils.splitIntBits(goodsNo);
        // Uses the same conversion as sendTradingbegins: price divided by scaleFactor, times
        // 10^decimial, rounded.
        byte[] priceBytes = ByteUtils.splitIntBits(Math.round(price * 1d / configInfo.scaleFactor * Math.pow(10, configInfo.decimial)));

        // 完成现金交易
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_TRANSACTION,
                (byte) 0x05,
                priceBytes[0], priceBytes[1],
                goodsNoBytes[0], goodsNoBytes[1],
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00
        );

        // True means only that the config was present and the packet was queued. decode ends the
        // request on its ACK, and no callback follows.
        serialPort.sendQueueMsg(new BasePacket(msg));
        return true;
    }


    /**
     * 禁用VPOS
     */
    @Override
    public String sendDisableVpos() {
        // Control subcommand 0x00. decode reports the ACK as MSG_CLOSE_TO_BUY, and a timeout for
        // it is silent.
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL,
                (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        );

        return serialPort.sendQueueMsg(new BasePacket(msg));
    }

    /**
     * 启用VPOS
     */
    @Override
    public void sendReaderEnable() {
        // Control subcommand 0x01. During init, its ACK leads to the final poll. The result of
        // sendQueueMsg is not passed back to the caller.
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL,
                (byte) 0x01,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        );
        serialPort.sendQueueMsg(new BasePacket(msg));
    }

    /**
     * 禁用VPOS读卡
     */
    @Override
    public void sendCancelVposReadCard() {
        // Control subcommand 0x02. The ACK is reported as MSG_CANCEL_THE_CARD_READ, and the queue
        // result is not returned.
        byte[] msg = createPacket(NayaxVposKey.COMMAND_CREIDT_CARD, NayaxVposKey.NONCASH_COMMAND_TYPE_CONTROL,
                (byte) 0x02,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        );
        serialPort.sendQueueMsg(new BasePacket(msg));
    }

    /**
     * 初始化记录步骤
     */
    private int initStep = 0;

    @Override
    public void initDevice() {
        // Starts the chain that decode drives. Each acknowledged step increments initStep and
        // sends the next command in this order: reset, poll, get config, money range, request id,
        // enable operation, money range, reader enable, poll. The last poll ACK, at initStep 9,
        // sets IDLE and reports success, while a timeout at any step sets UNINITIALIZED and
        // reports failure. initStep must start at 0 because the branches pick their next step from
        // its value.
        initStep = 0;
        currentState = NayaxVposState.INIT_DEVICES;
        sendReset();
    }

    @Override
    public void sendConnectTest() {
        // Probes the link with a poll. Setting UNINITIALIZED first means the poll ACK reports
        // MSG_POLL success without moving the state to IDLE.
        currentState = NayaxVposState.UNINITIALIZED;
        sendPoll();
    }

    /**
     * Frames the command as head, command byte, value count, values, two CRC bytes and end byte,
     * with the CRC computed only over the command, count and values. Example: one value byte gives
     * a 3-byte body and a 7-byte frame, with the CRC at indices 4 and 5 and the end byte at 6.
     */
    public byte[] createPacket(byte command, byte... value) {
        // A null value array counts as zero values and yields a 6-byte frame.
        int valueLenght = value == null ? 0 : value.length;
        byte[] realPacket = new byte[2 + valueLenght];
        int realPacketIndex = 0;

        realPacket[realPacketIndex++] = command;
        // The count is cast to byte, so only its low 8 bits are kept. A count of 300 would be
        // written as 44.
        realPacket[realPacketIndex++] = (byte) (valueLenght);
        for (int i = 0; i < valueLenght; i++) {
            realPacket[realPacketIndex++] = value[i];
        }
        ByteUtils.byteArrayToHexStrLabel(realPacket);
        byte[] crc = NayaxVposCrcUtils.getCrc(realPacket);
        byte[] fullPacket = new byte[6 + valueLenght];

        // 包头 + 命令和数据 + CRC + 包尾
        fullPacket[0] = NayaxVposKey.PACKET_HEAD;
        System.arraycopy(realPacket, 0, fullPacket, 1, realPacket.length);
        fullPacket[fullPacket.length - 1 - 2] = crc[0];
        fullPacket[fullPacket.length - 1 - 1] = crc[1];
        fullPacket[fullPacket.length - 1] = NayaxVposKey.PACKET_END;
        ByteUtils.byteArrayToHexStrLabel(fullPacket);
        return fullPacket;
    }

    /**
     * 根据配置获取商品价格
     */
    public double getGoodsPrice(byte[] packet) {
        if (configInfo == null) {
            return 0;
        }
        // Reverses the sending conversion: bytes 1 and 2 are read as a big-endian count,
        // multiplied by scaleFactor and divided by 10^decimial. Example: 0x00, 0x96 is 150, which
        // with scaleFactor 1 and decimial 2 gives 1.5. The packet needs at least three bytes.
        return (((packet[1] & 0xFF) << 8) + (packet[2] & 0xFF)) * configInfo.scaleFactor * Math.pow(10, -configInfo.decimial);
    }

    private List<String> pendingList = new ArrayList<>();


    public volatile String currentTransaction;

    @Override
    public void setNayaxDevicesResponseListener(NayaxDevicesResponseListener nayaxDevicesResponseListener) {
        devicesResponseListener = nayaxDevicesResponseListener;
    }

    /**
     * Returns false as soon as any key is null or empty according to TextUtils.isEmpty. An empty
     * map returns true, and values are never inspected.
     */
    public boolean checkTransactionValid(HashMap<String, Boolean> map) {
        for (String key : map.keySet()) {
            if (TextUtils.isEmpty(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The window, in milliseconds after sendTradingbegins, within which a device cancel counts as
     * a failed start rather than a payment cancel.
     */
    private static final int TRANSACTION_TIMEOUT_MS = 1200;

    /**
     * Set by sendTradingbegins and read only by decode's cancel handling.
     */
    private long lastTransactionTime = 1;

    /**
     * 事务操作
     */
    protected void transactionOperation(String goodsId, boolean sellSuccess) {
        if (TextUtils.isEmpty(currentTransaction)) {
            return;
        }
    }
    
    /**
     * Static, so every instance shares one Handler on the main Looper. Results therefore reach the
     * listener on the main thread in the order they were posted, whichever thread decode or
     * timeout ran on.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private NayaxDevicesResponseListener devicesResponseListener;

    /**
     * Null until a config reply has parsed, and again after each sendGetConfig until the next
     * reply arrives.
     */
    @Override
    public NayaxVposConfigInfo getNayaxMachineInfo() {
        return configInfo;
    }

    @Override
    public void release() {
        // Nulling the listener means any ResponseTasks still queued on mainHandler find no
        // listener and deliver nothing.
        serialPort.release();
        devicesResponseListener = null;
    }

    @Override
    public void clearTask() {
        serialPort.clearTask();
    }

    @Override
    public boolean isInitFinish() {
        return serialPort.isInitFinish();
    }

    @Override
    public boolean isNormalRunning() {
        return serialPort.isNormalRunning();
    }

    @Override
    public String sendPromplyMsg(BasePacket basePacket) {
        return serialPort.sendPromplyMsg(basePacket);
    }

    @Override
    public NayaxVposState getCurrentState() {
        return currentState;
    }

    private NayaxDevicesInfo devicesInfo;

    @Override
    public NayaxDevicesInfo getDevicesInfo() {
        return devicesInfo;
    }

    /**
     * Carries one result to the listener on the main thread. It holds the dispose through a
     * WeakReference so a queued task does not keep it reachable, and it reads
     * devicesResponseListener when it runs rather than when it was posted. After delivering, it
     * drops its references so a second run does nothing.
     */
    static class ResponseTask implements Runnable{

        private String message;

        public ResponseTask(NayaxVposBJDispose dispose, String message, NayaxVposResult result) {
            this.disposeRef = new WeakReference<>(dispose);
            this.result = result;
            this.message = message;
        }

        private WeakReference<NayaxVposBJDispose> disposeRef;

        private NayaxVposResult result;

        @Override
        public void run() {
            if (disposeRef != null && disposeRef.get() != null) {
                NayaxVposBJDispose vposBJDispose = disposeRef.get();

                if (vposBJDispose.devicesResponseListener != null) {
                    // Status and payload are passed on unchanged. Every result posted by this
                    // class carries a null payload except payment completion, which carries the
                    // content bytes.
                    vposBJDispose.devicesResponseListener.nayaxVposResponse(message, result.status, result.commandVals);
                }
                disposeRef.clear();
                disposeRef = null;
                result = null;
            }
        }
    }

}
