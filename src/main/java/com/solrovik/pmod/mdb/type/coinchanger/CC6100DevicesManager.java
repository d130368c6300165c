/*
 * Drives a coin changer through a shared MDB send queue. Initialization runs reset, poll, setup
 * and tube status in that order, and reply() sends each next step only while the bus status is
 * INIT; after that it enables full features. reply() decodes the answer to the packet at the head
 * of the queue, and uplink() turns unsolicited deposit and manual-dispense reports into listener
 * callbacks. sendRefund() plans dispense steps of at most 15 coins per tube, and each step is
 * confirmed by a second ACK and then checked against tube counts read before and after it. The
 * caller must set the bus status to REFUND, because only then do tube-status replies drive refund
 * steps.
 */
package com.solrovik.pmod.mdb.type.coinchanger;

import android.text.TextUtils;

import com.solrovik.pmod.itcbillvalidator.RefundDoubleMoney;
import com.solrovik.pmod.mdb.MDBDevices;
import com.solrovik.pmod.mdb.MDBDevicesHandler;
import com.solrovik.pmod.mdb.MDBItemInitState;
import com.solrovik.pmod.mdb.MDBKey;
import com.solrovik.pmod.mdb.MDBStatus;
import com.solrovik.pmod.mdb.listener.MDBDevicesInitListener;
import com.solrovik.pmod.mdb.listener.MDBReceiveEvenListener;
import com.solrovik.pmod.mdb.listener.MDBRefundEvenListener;
import com.solrovik.pmod.mdb.utils.MDBUtils;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ArraysUtils;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.MoneyCalcUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 硬币器解析
 */
public class CC6100DevicesManager extends MDBDevicesHandler {
    /**
     * One slot per coin type; the setup reply carries one raw credit byte for each type at offsets
     * 7 to 21.
     */
    private static final int COIN_TYPE_COUNT = 15;                                              // 硬币器最大支持硬币种类

    /**
     * Filled from the setup reply. Its coinTypeCredit array maps a coin type index to the face
     * value used for credits, totals and refund planning.
     */
    protected CoinAcceptorDeviceInfo coinAcceptorDeviceInfo = new CoinAcceptorDeviceInfo();    // 硬币器的设置参数
    /**
     * Latest per-tube coin counts. A tube-status reply replaces them, and a coin routed to a tube
     * updates its tube in place.
     */
    protected CoinTubeStatus coinTubeStatus = new CoinTubeStatus();                             // 硬币器的管道硬币存储数据
    protected MDBDevicesInitListener devicesInitListener;                                       // 设备初始化监听

    private MDBReceiveEvenListener receiveListener;                                             // 接收金额监听
    private MDBRefundEvenListener refundListener;                                               // 退款监听
    private CoinRefundManager refundManager = new CoinRefundManager();                          // 退款管理类

    /**
     * A dispense command is ACKed twice. This is false until the first ACK has been seen, and
     * processRefund clears it before each dispense is sent.
     */
    private boolean refundStepPending;                                                          // 是否已收到过一次当前退款指令的成功回复
    /**
     * When non-empty, refund planning, calcRefundAmount and getChangeTheAmount use only these tube
     * indices; when empty, they use every tube.
     */
    private List<Integer> refundTubes = new ArrayList<>();                                      // 指定退款管道

    public CC6100DevicesManager(MDBDevices mdbDevices) {
        super(mdbDevices);
        this.setDevicesId(MDBKey.ADDRESS_ID_COIN);
    }

    /**
     * 收到设备的数据回复
     *
     * @param replyMsg
     */
    @Override
    public void reply(byte[] replyMsg) {
        BaseSerialPort.printLog("硬币器进行解析");
        if (mdbDevices == null) {
            return;
        }

        // 拿到当前指令队列的数据
        BasePacket basePacket = mdbDevices.getCurrentSendQueuePacket();
        // The first byte of the head packet tells which request this reply answers. With no queued
        // packet, instruction stays 0, no branch matches and nothing is finished.
        String msgId = null;
        byte instruction = 0;
        if (basePacket != null) {
            msgId = mdbDevices.getMdbSerialport().getPacketIdentity(basePacket.data);
            instruction = basePacket.data[0];
        }

        // Decides whether the head packet is removed from the queue at the end. The dispense
        // branch clears it so that the packet stays at the head until its second ACK.
        boolean finishMdb = true;
        // During INIT, an ACK to reset continues with a poll, while a NAK marks the device as not
        // present and reports an init failure.
        if (instruction == MDBKey.COIN_RESET) { // 复位回复
            if (MDBKey.ACK == replyMsg[0]) {
                if (mdbDevices.getStatus() == MDBStatus.INIT) {
                    sendPoll();
                }
            } else if (MDBKey.NAK == replyMsg[0]) {
                if (mdbDevices.getStatus() == MDBStatus.INIT) {
                    this.setMdbItemInitState(MDBItemInitState.NOT_EXIST);
                    if (devicesInitListener != null) {
                        devicesInitListener.initFail(getDevicesId());
                    }
                }
            }
        } else if (instruction == MDBKey.COIN_SETUP) { // 设置参数回复
            // 表示收到能力指令回复
            if (replyMsg.length != 24) {
                // Only a 24-byte setup reply is parsed; any other length is ignored, and this
                // early return also skips the finish step at the end of the method.
                return;
            }

            // Byte layout: 0 is the version, 1 and 2 the currency code, 3 the scaling factor, 4
            // the decimal places, 5 and 6 the routing bytes, 7 to 21 the raw credits, and 22 is
            // stored as coinType.
            coinAcceptorDeviceInfo.mdbVersion = replyMsg[0];

            coinAcceptorDeviceInfo.currencyCode[0] = replyMsg[1];
            coinAcceptorDeviceInfo.currencyCode[1] = replyMsg[2];

            coinAcceptorDeviceInfo.coinScalingFactor = replyMsg[3];

            coinAcceptorDeviceInfo.decimalPlaces = replyMsg[4];

            coinAcceptorDeviceInfo.coinTypeRouting[0] = replyMsg[5];
            coinAcceptorDeviceInfo.coinTypeRouting[1] = replyMsg[6];

            int[] coinTypes_temp = new int[COIN_TYPE_COUNT];
            ArraysUtils.copyArryas(replyMsg, 7, coinTypes_temp, 0, coinTypes_temp.length);

            // Face values come from the 15 raw credits together with decimalPlaces and
            // coinScalingFactor.
            coinAcceptorDeviceInfo.coinTypeCredit = MDBUtils.decimalConversion(coinTypes_temp, coinAcceptorDeviceInfo.decimalPlaces, coinAcceptorDeviceInfo.coinScalingFactor);

            coinAcceptorDeviceInfo.coinType = ByteUtils.byteToPositive(replyMsg[22]);
            BaseSerialPort.printLog("输出存储数据：" + coinAcceptorDeviceInfo);

            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                // In the init chain, setup is followed by a tube-status request.
                sendTubeStatus();
            }
        } else if (instruction == MDBKey.COIN_TUBE_STATUS) { // 管道金额回复

            // A tube-status reply of any length other than 19 marks init as failed whatever the
            // bus status is, and returns before the finish step.
            if (replyMsg.length != 19) {
                setMdbItemInitState(MDBItemInitState.INIT_FAIL);
                if (devicesInitListener != null) {
                    devicesInitListener.initFail(devicesId);
                }
                return;
            }

            coinTubeStatus.tubeFullStatus[0] = replyMsg[0];
            coinTubeStatus.tubeFullStatus[1] = replyMsg[1];

            // Bytes 2 to 17 become the 16 tube counts.
            ArraysUtils.copyArryas(replyMsg, 2, coinTubeStatus.tubeStatus, 0, 16);
            BaseSerialPort.printLog("输出 管道硬币数据：" + coinTubeStatus);


            // The tube-status reply ends initialization with INIT_SUCCESS and then enables the
            // changer's full functions.
            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                // 如果当前是初始化状态
                setMdbItemInitState(MDBItemInitState.INIT_SUCCESS);
                if (devicesInitListener != null) {
                    devicesInitListener.initFinish(devicesId);
                }
                // 初始化完成后 开启功能
                sendCoinTurnOfFuncation();
            } else if (mdbDevices.getStatus() == MDBStatus.REFUND) {
                // 如果当前是退款状态
                if (refundManager.getCurrentTubeStauts() == null) {
                    // 第一次获取管道数据 只进行存储
                    refundManager.setCurrentTubeStauts(ByteUtils.copyByte(coinTubeStatus.tubeStatus));
                } else {
                    // 这里比较获取都管道数据 判定数据退款是否正常
                    refundManager.executeRefundMoney(coinTubeStatus.tubeStatus);
                    // Example: tube 3 held 20 coins before a step of 5 and now reads 15; since 15
                    // + 5 == 20, the step's count is zeroed. This reading then becomes the
                    // baseline for the next step, and stepIndex advances.
                    refundManager.setCurrentTubeStauts(ByteUtils.copyByte(coinTubeStatus.tubeStatus));
                    refundManager.nextStep();
                }

                // In REFUND, the first reading only stores a baseline and each later reading
                // judges the current step. Either way, processRefund then sends the next dispense
                // or closes the refund.
                processRefund();
            }
        } else if (instruction == MDBKey.COIN_POLL) {   // 指令回复
            // During INIT, an ACK to poll leads to setup; any other answer restarts the chain with
            // another reset.
            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                // 如果当前是初始化状态
                if (MDBKey.ACK == replyMsg[0]) {
                    // 如果当前 回复 指令成功回复  表示硬币器支持扩展指令
                    sendSetup();
                } else {
                    // 否则重新发送复位指令
                    sendReset();
                }
            }
        } else if (instruction == MDBKey.COIN_COIN_TYPE) {   // 指定种类硬币 停止接受硬币 回复
            if (MDBKey.ACK == replyMsg[0]) {

                if (TextUtils.isEmpty(msgId)) {
                    mdbDevices.getMdbSerialport().mdbFinishMsg(msgId);
                }
            }
        } else if (instruction == MDBKey.COIN_DISPENSE) {   // 进入扩展模式退款 回复
            // The dispense packet is kept at the head so that the second ACK is matched to this
            // branch too.
            finishMdb = false;
            if (MDBKey.ACK == replyMsg[0]) {
                // 当前设备返回命令正常执行
                if (!refundStepPending) {
                    // 第一次解析该回复
                    refundStepPending = true;
                    // The first ACK only records that the command was accepted.
                    return;
                } else {
                    BaseSerialPort.printLog("当前退款完成，进行数据对比");
                    // The second ACK finishes the dispense packet, and the tube-status reply that
                    // follows verifies the coins actually paid out.
                    if (!TextUtils.isEmpty(msgId)) {
                        mdbDevices.getMdbSerialport().mdbFinishMsg(msgId);
                    }

                    sendTubeStatus();
                }
            } else if (replyMsg.length == 2 && replyMsg[0] == MDBKey.COIN_STATUS_CHANGER_PAYOUT_BUSY) {
                // 回复设备
                mdbDevices.sendPromplyMsg(getPacket(new byte[]{MDBKey.ACK}));
            }
        }

        // Generic completion of the answered packet for every branch that left finishMdb set.
        if (instruction != 0 && !TextUtils.isEmpty(msgId) && finishMdb) {
            mdbDevices.getMdbSerialport().mdbFinishMsg(msgId);
        }
    }

    /**
     * 获取到上报的数据
     *
     * @param updateMsg
     */
    @Override
    public void uplink(byte[] updateMsg) {
        // 根据指令长度不一样 进行区分
        if (updateMsg.length == 2) {
            // Two-byte reports carry a status code in byte 1; a payout-busy report is answered at
            // once with an ACK sent outside the queue.
            if (updateMsg[1] == MDBKey.COIN_STATUS_RESET) {
                // 复位上报
                BaseSerialPort.printLog("");
            } else if (updateMsg[1] == MDBKey.COIN_STATUS_CHANGER_PAYOUT_BUSY) {
                BaseSerialPort.printLog("");

                // 回复上报
                mdbDevices.sendPromplyMsg(getPacket(new byte[]{MDBKey.ACK}));
            }
        } else if (updateMsg.length == 3) {

            // 拆分指令
            int type = (updateMsg[1] >> 6) & 0x03;
            BaseSerialPort.printLog("" + type);

            // Byte 1 packs type in bits 7 and 6, routing in bits 5 and 4, and coin type in bits 3
            // to 0. For example, 0x53 (0101 0011) gives type 1, routing 1 and coin type 3.
            if (type == 0x01 || type == 0x02) {
                // 表示当前为金额回复 或者 手动退币回复
                int routing = (updateMsg[1] >> 4) & 0x03;
                int coinType = updateMsg[1] & 0x0F;

                // The coin type indexes the face values read from the setup reply.
                double money = coinAcceptorDeviceInfo.coinTypeCredit[coinType];

                // A deposit always reports receivingMoney first. Routing 0 or 1 then reports
                // success and routing 3 reports rejection, while routing 2 gets no second
                // callback.
                if (type == 0x01) {  // 当前是金额状态
                    if (receiveListener != null) {
                        receiveListener.receivingMoney(getDevicesId(), money);
                    }
                    if (routing == 0x00) {
                        // 当前为钱箱
                        BaseSerialPort.printLog("硬币器 钱箱 接收到 " + coinAcceptorDeviceInfo.coinTypeCredit[coinType]);
                        if (receiveListener != null) {
                            receiveListener.receivedMoneySuccess(getDevicesId(), money);
                        }
                    } else if (routing == 0x01) {
                        BaseSerialPort.printLog("硬币器 钱管 接收到 " + coinAcceptorDeviceInfo.coinTypeCredit[coinType]);

                        // 存储当前管道最新数据
                        coinTubeStatus.tubeStatus[coinType] = ByteUtils.byteToPositive(updateMsg[2]);

                        if (receiveListener != null) {
                            receiveListener.receivedMoneySuccess(getDevicesId(), money);
                        }
                    } else if (routing == 0x03) {
                        BaseSerialPort.printLog("" + coinAcceptorDeviceInfo.coinTypeCredit[coinType]);
                        if (receiveListener != null) {
                            receiveListener.rejectionMoney(getDevicesId(), 0, money);
                        }
                    }
                } else if (type == 0x02) {  // 手动退币状态
                    // Coins left by manual dispensing, so the counts are read again.
                    BaseSerialPort.printLog("硬币器 手动退款 " + coinAcceptorDeviceInfo.coinTypeCredit[coinType]);

                    // 重新读取管道内数据
                    sendTubeStatus();
                }
            }
        }
    }


    /**
     * 收到设备的没有回复的信息
     *
     * @param requestMsg
     */
    @Override
    public void responseTimeout(byte[] requestMsg) {
        // Timeouts are acted on only during INIT. A reset timeout means the device is absent; a
        // setup or tube-status timeout means init failed. Other commands are ignored.
        byte command = requestMsg[0];
        if (command == MDBKey.COIN_RESET) {
            // 复位
            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                setMdbItemInitState(MDBItemInitState.NOT_EXIST);
                if (devicesInitListener != null) {
                    devicesInitListener.initFail(MDBKey.ADDRESS_ID_COIN);
                }
            }
        } else if (command == MDBKey.COIN_SETUP) {
            //  发送 能力请求 （设备不支持）
            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                setMdbItemInitState(MDBItemInitState.INIT_FAIL);
                if (devicesInitListener != null) {
                    devicesInitListener.initFail(MDBKey.ADDRESS_ID_COIN);
                }
            }
        } else if (command == MDBKey.COIN_TUBE_STATUS) {
            // 硬币管道状态请求超时
            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                setMdbItemInitState(MDBItemInitState.INIT_FAIL);
                if (devicesInitListener != null) {
                    devicesInitListener.initFail(MDBKey.ADDRESS_ID_COIN);
                }
            }
        }
    }


    /**
     * 发送复位指令
     */
    public void sendReset() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_RESET}));
    }

    /**
     * 发送 拓展指令 询问
     */
    public void sendSetup() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_SETUP}));
    }

    /**
     * 发送获取 管道硬币存储的状态
     */
    public void sendTubeStatus() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_TUBE_STATUS}));
    }

    /**
     * 发送 获取硬币状态上报
     */
    public void sendPoll() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_POLL}));
    }

    /**
     * 开启接收指定种类的硬币
     *
     * @param bytes
     */
    public void sendStartReceiveMoney(byte[] bytes) {
        // Only the first four bytes are used, so the array must hold at least four.
        sendCoinCoinType(new byte[]{bytes[0], bytes[1], bytes[2], bytes[3]});
    }

    /**
     * 停止接收硬币
     */
    public void sendStopReceiveMoney() {
        // All-zero masks disable every coin type; sendRefund sends this before planning.
        sendCoinCoinType(new byte[]{0x00, 0x00, 0x00, 0x00});
    }


    /**
     * 发送硬币种类设置指令
     *
     * @param bytes
     */
    public void sendCoinCoinType(byte[] bytes) {
        // Packet layout is the command byte followed by the four mask bytes.
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_COIN_TYPE, bytes[0], bytes[1], bytes[2], bytes[3]}));
    }

    /**
     * 发送 开启硬币全功能
     */
    public void sendCoinTurnOfFuncation() {
        // Sent once the first tube-status reply has completed initialization.
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_EXPANSION_COMMAND, MDBKey.COIN_EXPANSION_COMMAND_TURN_ON_FUNCTION}));
    }


    /**
     * 发送 管道数量
     */
    public void sendCoinNumberSetting(byte[] tubeCoinCount) {
        // Exactly 16 counts, one per tube, are required; anything else is dropped without sending.
        if (tubeCoinCount == null || tubeCoinCount.length != 16) {
            return;
        }
        // Two header bytes (expansion command and set-coin-number subcommand) followed by 16
        // counts make 18 bytes.
        byte[] temp = new byte[18];
        temp[0] = MDBKey.COIN_EXPANSION_COMMAND;
        temp[1] = MDBKey.COIN_EXPANSION_COMMAND_SET_COIN_NUMBER;
        for (int i = 0; i < 16; i++) {
            temp[i + 2] = tubeCoinCount[i];
        }

        BaseSerialPort.printLog(" sendCoinNumberSetting   " + Arrays.toString(temp));

        mdbDevices.sendQueueMsg(getPacket(temp));
    }


    /**
     * 发送退款 数据
     *
     * @param money
     */
    public synchronized void sendRefund(double money) {
        // 第一步 关闭所有硬币功能
        sendStopReceiveMoney();
        // Clears the previous plan, the step index and the baseline snapshot.
        refundManager.resetData();

        // One entry per physical coin: a tube of 3 coins worth 0.5 adds 0.5 three times.
        List<Double> coinList = new ArrayList<>();

        // 添加当前硬币器内部全部现有已支持的硬币种类
        for (int index = 0; index < coinTubeStatus.tubeStatus.length; index++) {
            if (refundTubes.size() > 0 && !refundTubes.contains(index)) {
                continue;
            }
            int coinNum = coinTubeStatus.tubeStatus[index];
            if (coinNum == 0) {
                continue;
            }
            for (int k = 0; k < coinNum; k++) {
                coinList.add(coinAcceptorDeviceInfo.coinTypeCredit[index]);
            }
        }

        // 重新排序指定金额的硬币混合数列
        List<RefundDoubleMoney.StepDoubleNumber> stepList = RefundDoubleMoney.sortDoubleAmount(RefundDoubleMoney.refund(money, coinList, 1000).list);
        List<Byte> moneyList = new ArrayList<>(); // 金额

        // Working copy of the tube counts, so that planning can subtract coins without changing
        // coinTubeStatus.
        int[] tubeMoneyNum = new int[coinTubeStatus.tubeStatus.length];
        System.arraycopy(coinTubeStatus.tubeStatus, 0, tubeMoneyNum, 0, tubeMoneyNum.length);
        // Each tube whose face value equals a planned denomination d takes coins from its count n.
        // A step holds at most 15 coins because the count shares one byte with the tube index.
        for (int index = 0; index < coinAcceptorDeviceInfo.coinTypeCredit.length; index++) {
            for (RefundDoubleMoney.StepDoubleNumber stepDoubleNumber : stepList) {
                if (coinAcceptorDeviceInfo.coinTypeCredit[index] != stepDoubleNumber.d || stepDoubleNumber.n == 0 || tubeMoneyNum[index] == 0) {
                    continue;
                }
                CoinRefundStep coinRefundStep = new CoinRefundStep();
                // 计算当前管道的退款数量
                if (stepDoubleNumber.n >= 15 && tubeMoneyNum[index] >= 15) {
                    BaseSerialPort.printLog("找到相对应的金额 " + stepDoubleNumber.d + "" + stepDoubleNumber.n);

                    tubeMoneyNum[index] = tubeMoneyNum[index] - 15;
                    stepDoubleNumber.n = stepDoubleNumber.n - 15;
                    moneyList.add((byte) (0xF0 + index));
                    coinRefundStep.count = 15;
                } else if (tubeMoneyNum[index] >= stepDoubleNumber.n) {
                    BaseSerialPort.printLog("找到相对应的金额 " + stepDoubleNumber.d + "" + stepDoubleNumber.n);
                    tubeMoneyNum[index] = tubeMoneyNum[index] - stepDoubleNumber.n;
                    moneyList.add((byte) ((stepDoubleNumber.n << 4) + index));
                    coinRefundStep.count = stepDoubleNumber.n;
                    stepDoubleNumber.n = 0;
                } else {
                    BaseSerialPort.printLog("找到相对应的金额 " + stepDoubleNumber.d + "" + tubeMoneyNum[index]);
                    coinRefundStep.count = tubeMoneyNum[index];
                    stepDoubleNumber.n = stepDoubleNumber.n - tubeMoneyNum[index];
                    moneyList.add((byte) ((tubeMoneyNum[index] << 4) + index));
                    tubeMoneyNum[index] = 0;
                }

                // 赋值当前退款步骤的金额
                coinRefundStep.money = stepDoubleNumber.d;
                coinRefundStep.tubeIndex = (byte) index;
                // 添加退款步骤
                refundManager.addRefund(coinRefundStep);

                // index-- followed by break makes the outer loop's index++ return to the same
                // tube. This happens only when both coins and need remain, which after the 15-coin
                // branch is the only possible case.
                if (stepDoubleNumber.n > 0 && tubeMoneyNum[index] > 0) {
                    index--;
                    break;
                }
            }
        }

        BaseSerialPort.printLog("" + refundManager);

        // The first tube-status read sets the refund baseline. With no steps planned nothing is
        // sent, so no refund callback fires and the status is left unchanged.
        if (refundManager.getRefundCount() > 0) {
            sendTubeStatus();
        }
    }

    public void setRefundMoneyTube(int... refundIndex) {
        // A null or empty call keeps the earlier selection, so this method cannot return the
        // selection to all tubes.
        if (refundIndex == null || refundIndex.length == 0) {
            return;
        }
        refundTubes.clear();
        for (int index : refundIndex) {
            refundTubes.add(index);
        }
    }

    /**
     * With steps left, it sends a dispense whose byte is (count << 4) + tube, so 5 coins from tube
     * 3 give 0x53. Otherwise it reports the result, sets the status to IDLE and rereads the tubes.
     */
    private void processRefund() {
        if (refundManager.hasCountRefundStep()) {
            CoinRefundStep currentRefundStep = refundManager.getCurrentRefundStep();
            refundStepPending = false;
            mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_DISPENSE, (byte) ((currentRefundStep.count << 4) + currentRefundStep.tubeIndex)}));
        } else {
            refundManager.setCurrentTubeStauts(null);
            if (refundListener != null) {
                // balance totals the steps that were never verified, and countMoney totals the
                // planned amounts. Example: 3×1.0 verified and 2×0.5 not gives countMoney 4.0 and
                // balance 1.0, so refundError reports 3.0 paid.
                double balance = refundManager.getBalance();
                double countMoney = refundManager.getCountMoney();
                if (balance > 0) {
                    refundListener.refundError(getDevicesId(), 0, countMoney, countMoney - balance);
                } else {
                    refundListener.refundSuccess(getDevicesId(), countMoney);
                }
            }
            mdbDevices.changeMDBStatus(MDBStatus.IDLE);

            // 开始重新读取管道数据
            sendTubeStatus();
        }
    }


    /**
     * Builds the same per-coin list as sendRefund and returns money minus the balance field left
     * by RefundDoubleMoney.refund. It changes no state.
     */
    public double calcRefundAmount(double money) {
        List<Double> coinList = new ArrayList<>();

        // 添加当前硬币器内部全部现有已支持的硬币种类
        for (int index = 0; index < coinTubeStatus.tubeStatus.length; index++) {
            if (refundTubes.size() > 0 && !refundTubes.contains(index)) {
                continue;
            }
            int coinNum = coinTubeStatus.tubeStatus[index];
            if (coinNum == 0) {
                continue;
            }
            for (int k = 0; k < coinNum; k++) {
                coinList.add(coinAcceptorDeviceInfo.coinTypeCredit[index]);
            }
        }

        return MoneyCalcUtils.doubleSubtract(money, RefundDoubleMoney.refund(money, coinList, 1000).balance);
    }

    /**
     * 发送扩展指令
     */
    public void sendExpansionCommand() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.COIN_EXPANSION_COMMAND}));
    }


    /**
     * 获取硬币器内部的数据金额
     *
     * @return
     */
    public double getCoinTotalAmount() {
        // Sums face value times count over every tube, ignoring refundTubes.
        BigDecimal coinTypeTotalCredit = new BigDecimal(0);

        int tubeCount = coinTubeStatus.tubeStatus.length;
        for (int position = 0; position < tubeCount; position++) {
            int count = coinTubeStatus.tubeStatus[position];
            if (count > 0) {
                BigDecimal multiply = new BigDecimal(coinAcceptorDeviceInfo.coinTypeCredit[position]).multiply(new BigDecimal(count));
                coinTypeTotalCredit = coinTypeTotalCredit.add(multiply);
               BaseSerialPort.printLog("" + coinTypeTotalCredit.doubleValue() + "   " + count + "   " + coinAcceptorDeviceInfo.coinTypeCredit[position] + "   " + multiply);
            }
        }

        return coinTypeTotalCredit.doubleValue();
    }

    /**
     * 获取硬币器内部的兑币额度
     *
     * @return
     */
    public double getChangeTheAmount() {
        // Same sum as getCoinTotalAmount, but limited to refundTubes when that list is set.
        BigDecimal coinTypeTotalCredit = new BigDecimal(0);

        int tubeCount = coinTubeStatus.tubeStatus.length;
        for (int position = 0; position < tubeCount; position++) {
            if (refundTubes.size() > 0 && !refundTubes.contains(position)) {
                continue;
            }
            int count = coinTubeStatus.tubeStatus[position];
            if (count > 0) {
                coinTypeTotalCredit = coinTypeTotalCredit.add(new BigDecimal(coinAcceptorDeviceInfo.coinTypeCredit[position]).multiply(new BigDecimal(count)));
            }
        }
        return coinTypeTotalCredit.doubleValue();
    }


    /**
     * 初始化设备
     */
    public void initDevices() {
        // Starts the init chain that reply() continues step by step.
        this.setMdbItemInitState(MDBItemInitState.WAIT_INIT);
        this.sendReset();
    }

    /**
     * 设置设备初始化监听
     *
     * @param devicesInitListener
     */
    public void setDevicesInitListener(MDBDevicesInitListener devicesInitListener) {
        this.devicesInitListener = devicesInitListener;
    }


    /**
     * 设置 退款监听
     *
     * @param listener
     */
    public void setRefundEvenListener(MDBRefundEvenListener listener) {
        this.refundListener = listener;
    }


    /**
     * 设置 接收金额监听
     *
     * @param listener
     */
    public void setReceiveEvenListener(MDBReceiveEvenListener listener) {
        this.receiveListener = listener;
    }


    /**
     * 获取硬币器支持的接收硬币种类
     *
     * @return
     */
    public Map<Double, Integer> getTubeInfo() {
        // Zero-value coin types are skipped, and tubes sharing a face value are merged in order of
        // first index. For example, two 1.0 tubes holding 5 and 7 give 1.0 → 12.
        Map<Double, Integer> tubeInfo = new LinkedHashMap<>();
        for (int index = 0; index < coinAcceptorDeviceInfo.coinTypeCredit.length; index++) {
            double credit = coinAcceptorDeviceInfo.coinTypeCredit[index];
            if (credit == 0) {
                continue;
            }
            if (tubeInfo.containsKey(credit)) {
                tubeInfo.put(credit, coinTubeStatus.tubeStatus[index] + tubeInfo.get(credit));
            } else {
                tubeInfo.put(credit, coinTubeStatus.tubeStatus[index]);
            }
        }
        return tubeInfo;
    }

    /**
     * Tracks one refund. refundSteps is walked by stepIndex, and a step's count is zeroed once
     * verified; executedSteps keeps clones with the planned counts.
     */
    private class CoinRefundManager {
        int stepIndex = 0;  // 当前退币指令 关于对应退币指令执行 (退币指令依次发送至指令队列  根据退币回复来确定当前操作属于退币哪一个步骤 临时数据)
        private List<CoinRefundStep> refundSteps = new ArrayList<>();
        /**
         * Clones made in addRefund, so that zeroing a count in refundSteps does not change the
         * planned total.
         */
        private List<CoinRefundStep> executedSteps = new ArrayList<>();

        /**
         * Tube counts from before the current step; null means no baseline has been read yet.
         */
        public int[] currentTubeStatus;

        /**
         * 添加退款指令步骤
         *
         * @param coinRefundStep
         */
        public void addRefund(CoinRefundStep coinRefundStep) {
            refundSteps.add(coinRefundStep);
            try {
                // Fields are all primitives, so the clone's count is independent of the original.
                executedSteps.add((CoinRefundStep) coinRefundStep.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        /**
         * 获取退款 步骤数量
         *
         * @return
         */
        public int getRefundCount() {
            return refundSteps.size();
        }

        /**
         * 是否还有退款步骤
         *
         * @return
         */
        public boolean hasCountRefundStep() {
            // stepIndex advances only through nextStep, which runs on each verifying tube-status
            // reply.
            return stepIndex < refundSteps.size();
        }

        /**
         * 获取当前进行退款步骤
         *
         * @return
         */
        public CoinRefundStep getCurrentRefundStep() {
            // Callers must first check hasCountRefundStep, or get fails past the last step.
            return refundSteps.get(stepIndex);
        }

        /**
         * 当前退款步骤是否完成
         *
         * @return
         */
        public boolean isCurrentRefundStepFinish() {
            return refundSteps.get(stepIndex).count == 0;
        }

        /**
         * 步骤下移
         */
        public void nextStep() {
            stepIndex++;
        }

        /**
         * 获取当前退款未执行金额
         *
         * @return
         */
        public double getBalance() {
            // Adds count × money for each step that was not zeroed. Going through the string form
            // makes 0.1 exactly 0.1 in BigDecimal instead of its binary expansion.
            List<CoinRefundStep> tempRefundSteps = new ArrayList(refundSteps);
            double balance = 0;
            for (CoinRefundStep step : tempRefundSteps) {
                if (step.count > 0) {
                    // 说明当前步骤未完成全部金额的退款
                    balance += new BigDecimal(step.count).multiply(new BigDecimal(step.money + "")).doubleValue();
                }
            }
            return balance;
        }

        /**
         * 获取退款步骤一共应退金额
         *
         * @return
         */
        public double getCountMoney() {
            // Planned total computed from the clones, whose counts are never zeroed.
            List<CoinRefundStep> tempRefundSteps = new ArrayList(executedSteps);
            double countMoney = 0;
            BaseSerialPort.printLog("获取当前退款步骤 " + tempRefundSteps);
            for (CoinRefundStep step : tempRefundSteps) {
                countMoney += new BigDecimal(step.count).multiply(new BigDecimal(step.money + "")).doubleValue();
                BaseSerialPort.printLog("当前退款总金额 " + countMoney);
            }
            return countMoney;
        }

        /**
         * 设置当前管道数据
         *
         * @param currentTubeStatus
         */
        public void setCurrentTubeStauts(int[] currentTubeStatus) {
            this.currentTubeStatus = currentTubeStatus;
        }

        /**
         * 获取当前管道数据
         *
         * @return
         */
        public int[] getCurrentTubeStauts() {
            return this.currentTubeStatus;
        }

        /**
         * 执行当前步骤退款
         *
         * @param refundTubeStatus
         */
        public void executeRefundMoney(int[] refundTubeStatus) {
            // Without a baseline there is nothing to compare, so the step is left unverified.
            if (currentTubeStatus == null) {
                return;
            }
            CoinRefundStep refundStep = getCurrentRefundStep();
            BaseSerialPort.printLog("进行退款数值对比   当前：" + refundTubeStatus[refundStep.tubeIndex] + "" + currentTubeStatus[refundStep.tubeIndex]
                    + "   需要退款数量  " + refundStep.count + "" + (refundTubeStatus[refundStep.tubeIndex] + refundStep.count == currentTubeStatus[refundStep.tubeIndex]));

            // A step passes only if its tube dropped by exactly count. Example: 20 before, 15
            // after and a count of 5 passes, while 16 after leaves the count in place so that it
            // adds to the balance.
            if (refundTubeStatus[refundStep.tubeIndex] + refundStep.count == currentTubeStatus[refundStep.tubeIndex]) {
                // 如果当前 退款结果 与退款数量符合
                refundStep.count = 0;
            }
        }

        /**
         * Called at the start of each sendRefund so that no steps carry over from a previous
         * refund.
         */
        public void resetData() {
            this.stepIndex = 0;
            this.currentTubeStatus = null;
            executedSteps.clear();
            refundSteps.clear();
        }

        @Override
        public String toString() {
            return "CoinRefundManager{" +
                    "refundStepCountList=" + executedSteps +
                    '}';
        }
    }

    /**
     * One dispense command. tubeIndex goes in the low nibble and count in the high nibble, and
     * money is the face value per coin.
     */
    private class CoinRefundStep implements Cloneable {
        public byte tubeIndex;
        public int count;
        public double money;

        @Override
        public String toString() {
            return "CoinRefundStep{" +
                    "type=" + tubeIndex +
                    ", number=" + count +
                    ", money=" + money +
                    '}';
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // A shallow copy is enough because every field is a primitive.
            return super.clone();
        }
    }
}
