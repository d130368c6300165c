/*
 * Turns raw serial reads from a coin hopper into 6-byte frames and acts on each one. joinPacket
 * appends a read to a text buffer. parseBuffer realigns on the header and slave bytes, validates
 * each frame with checkValidData and passes it to decode. decode and finishRefund share
 * pendingRefund and packets: a MESSAGE_RESPONSE sets the expected coin count, each
 * PAY_ONE_COIN_RESPONSE adds a frame, and an end signal (PAY_OUT_FINISH or a terminal status)
 * reports the totals to the OnCoinChangeListener. receiverTimeout and getPacketOperationTimeOut
 * link the outstanding "17" and "20" messages to connection and refund outcomes.
 */
package com.solrovik.payandchangesdk.coinserialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CoinSerialPort extends BaseSerialPort{
    /**
     * Holds bytes as ISO-8859-1 text, which maps each byte to one char and back unchanged, so char
     * offsets equal byte offsets.
     */
    private StringBuffer buffer;
    private int count;
    /**
     * Holds one frame per coin the hopper reported paying out, so its size is the number of coins
     * paid in the current run.
     */
    private List<byte[]> packets;
    private OnCoinChangeListener listener;
    /**
     * Refund state: -1 means no run is in progress, 0 means an emptying run, and a positive value
     * is the number of coins expected.
     */
    private int pendingRefund = -1;

    public void setOnCoinChangeListener(OnCoinChangeListener listener) {
        this.listener = listener;
    }

    /** 退币操作接口回调 */
    public interface OnCoinChangeListener {
        /** 清除钱箱 */
        void onClearCoinListener(boolean result, int outOfCoins);
        /**
         * 退币操作回调接口
         *
         * @param all 面额数量是否正确
         * @param outOfCoins 实际出币数量
         * @param expectCoins 需要出币数量
         */
        void onRefundCoinListener(boolean result, boolean all, int expectCoins, int outOfCoins, int escapeCoins);
        /** 硬币器状态 */
        void onHopperStatus(byte status);
        /** 硬币器当前是否连上 */
        void isConnected(boolean connected);
    }

    public CoinSerialPort() {
        buffer = new StringBuffer();
        packets = new ArrayList<>();
    }

    @Override
    public boolean checkValidData(byte[] serialPortData) {
        return CoinsChangeUtil.checkPacket(serialPortData);
    }

    @Override
    public void decode(byte[] serialPortData) {
        // getCommand returns -1 for null input or for frames shorter than MIN_PACKET_LENGTH, and
        // those frames are ignored.
        byte command = CoinsChangeUtil.getCommand(serialPortData);
        if (command == -1) {
            return;
        }

        if (command == CoinChangeKey.STATUS_RESPONSE) {         // 硬币状态返回
            byte status = CoinsChangeUtil.getPacketData(serialPortData);
            // A low-coins status ends the current run as a success, using whatever coins were
            // counted so far.
            if (status == CoinChangeKey.STATUS_LOW_COINS) {
                finishRefund(true);
            } else if (status == 0x00) {
                printLog(">>>Hopper状态重置或暂无异常状态<<<");
            } else {
                // Any other non-zero status without the BUSY bit ends the run as a failure; with
                // the bit set, the run is still under way and stays pending.
                if ((status & CoinChangeKey.STATUS_BUSY) != CoinChangeKey.STATUS_BUSY) {
                    finishRefund(false);
                }
                String statusHexStr = ByteUtils.byteArrayToHexStr(new byte[] {status});
                printLog(">>>Hopper 处于其他异常状态::" + statusHexStr + "<<<");
                //去掉正常状态后才回调异常通知
                if (listener != null) {
                    listener.onHopperStatus(status);
                }
            }

            // Any status reply, whatever its value, shows the hopper is answering, so the
            // connection is reported as true.
            if (listener != null) {
                listener.isConnected(true);
            }

            // Completes the outstanding message with identity "17" through finishMsg once its
            // reply has arrived.
            if (isContainsOfSendPacketMap("17")) {
                finishMsg("17");
            }
        } else if (command == CoinChangeKey.PAY_ONE_COIN_RESPONSE) {   // 过币量返回
            // These frames are counted later by finishRefund; nothing is reported per coin.
            packets.add(serialPortData);
        } else if (command == CoinChangeKey.PAY_OUT_FINISH) {      // 出币结束
            printLog(">>>出币完成<<<");
            finishRefund(true);
        } else if (command == CoinChangeKey.MESSAGE_RESPONSE) {          // 出币指令响应
            // 预期出币信息
            pendingRefund = ByteUtils.byteToPositive(CoinsChangeUtil.getPacketData(serialPortData));
            // 出币信息，上一次操作遗留数据
            packets.clear();
            // Zero marks an emptying run, and only a positive count completes the outstanding "20"
            // message.
            if (pendingRefund == 0) {
                printLog(">>>清空钱箱中的硬币<<<");
            } else {
                printLog(">>>预期找零" + pendingRefund + "枚硬币<<<");
                if (isContainsOfSendPacketMap("20")) {
                    finishMsg("20");
                }
            }
        } else if (command == CoinChangeKey.BUSY_STATUS) {  // 机器忙碌
            // The busy byte itself is passed on as the status, so listeners see BUSY_STATUS in
            // place of a status-response value.
            printLog(">>>机器忙碌中...<<<");
            if (listener != null) {
                listener.onHopperStatus(CoinChangeKey.BUSY_STATUS);
            }
        }
    }

    /**
     * Reports a run once and then resets it. The -1 check turns a second end signal into a no-op,
     * for example a low-coins status that arrives after PAY_OUT_FINISH. Values below -1 match
     * neither branch and only reset the state.
     */
    private void finishRefund(boolean result) {
        if (pendingRefund == -1) {
            printLog("退款操作已经执行，直接返回：" + result + "   当前list数据为：" + packets.size() + "   " + pendingRefund);
            return;
        }
        printLog("当前需要退款的硬币数量：" + pendingRefund);
        // An emptying run reports success as HOPPER_NO_COINS, and reports failure through
        // onClearCoinListener with the number of coins counted.
        if (pendingRefund == 0) {
            if (result) {
                printLog(">>>清理钱箱执行正常，钱箱已经没有硬币了<<<");
                if (listener != null) {
                    listener.onHopperStatus(CoinChangeKey.HOPPER_NO_COINS);
                }
            } else {
                printLog(">>>清理钱箱出现错误，仅退出" + packets.size() + "枚硬币<<<");
                if (listener != null) {
                    listener.onClearCoinListener(result, packets.size());
                }
            }
        } else if (pendingRefund >0) {
            if (result) {
                printLog(">>>退款执行正常，<<<");
                if (pendingRefund == packets.size()) {
                    printLog(">>>应退" + pendingRefund + "枚硬币,实际找零了" + packets.size() + "枚硬币，退款正常<<<");
                } else {
                    printLog(">>>应退" + pendingRefund + "枚硬币,实际找零了" + packets.size() + "枚硬币," + "退款异常<<<");
                    printLog(">>>一共找漏了" + ( pendingRefund - packets.size()) + "枚硬币<<<");
                }
            } else {
                printLog(">>>退款执行出现错误，<<<");
            }
            if (listener != null) {
                // all is true only when the two counts match, and the last argument is the
                // shortfall. For example, 5 expected and 3 frames give all false, outOfCoins 3 and
                // escapeCoins 2.
                listener.onRefundCoinListener(result, pendingRefund == packets.size(), pendingRefund, packets.size(), pendingRefund - packets.size());
            }
        }
        // Resets the state so that frames and counts from this run are never carried into the next
        // one.
        packets.clear();
        pendingRefund = -1;
    }

    @Override
    public void joinPacket(byte[] inStream) {
        try {
            String streamStr = new String(inStream, "ISO-8859-1");
            //清空标志为，为了不让当前buffer中累积不符合协议的垃圾数据包而丢弃后面的数据包导致协议失败，
            //每添加一次buffer都清空之前的数据，开头清空一次
            buffer.replace(0, 30, "");
            buffer.append(streamStr);
            parseBuffer();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses until fewer than MIN_PACKET_LENGTH bytes remain; the length check then removes
     * those bytes, so a trailing partial frame is not kept for the next read.
     */
    private void parseBuffer() throws UnsupportedEncodingException {
        byte[] datas = buffer.toString().getBytes("ISO-8859-1");
        int len = CoinsChangeUtil.getPacketLength(datas);
        // getPacketLength returns -1 when the data is too short, and otherwise the length of the
        // whole buffer, not the length of one frame.
        if (len <= 0) {
            printLog("无效数据：" + ByteUtils.byteArrayToHexStr(datas) + "，数据包长度小于最小包长");
            //不够最小的包长返回的数据无效，直接清空
            buffer.replace(0, 30, "");
            return;
        }
        byte header1 = CoinsChangeUtil.getPacketHeader(datas);
        byte header2 = CoinsChangeUtil.getPacketHeaderTwo(datas);

        if (header1 == CoinChangeKey.HEADER && header2 == CoinChangeKey.SLAVE) {
            // The first six bytes are decoded and taken off the buffer, and the rest is parsed in
            // turn, so several packets in one read all count.
            byte[] packet = new byte[6];
            System.arraycopy(datas, 0, packet, 0, 6);
            // A frame with the right header but a bad checksum or machine number drops up to 30
            // chars, discarding the rest of this read.
            if (checkValidData(packet)) {
                decode(packet);
                buffer.replace(0, 6, "");
                parseBuffer();
            } else {
                printLog("无效数据：" + ByteUtils.byteArrayToHexStr(datas) + "，数据格式与协议不一致");
                buffer.replace(0, 30, "");
            }
        } else {
            // When the header is not at the start, drops one byte and tries again, sliding along
            // until a header and slave pair lines up.
            buffer.replace(0, 1, "");
            printLog("调整后的数据包：" + ByteUtils.byteArrayToHexStr(buffer.toString().getBytes("ISO-8859-1")));
            parseBuffer();
        }
    }
    @Override
    public byte getPacketCommand(BasePacket packet) {
        return CoinsChangeUtil.getCommand(packet.data);
    }

    @Override
    public void receiverTimeout(BasePacket usePacket) {
        printLog(">>>硬币器任务超时：" + usePacket + "<<<");
        // 超时任务检测
        String commandStr = getPacketIdentity(usePacket.data);
        // A status request that got no reply is reported as a disconnect.
        if ("17".equals(commandStr)) {
            if (listener != null) {
                listener.isConnected(false);
            }
        } else if ("20".equals(commandStr)) {
            // 退币任务超时通知
            if (listener != null) {
                // A refund timeout reports failure with every count at 0.
                listener.onRefundCoinListener(false, false, 0, 0, 0);
            }
            // The refund ends here, so a late end signal is dropped. An emptying run (0) stays
            // pending.
            if (pendingRefund > 0) {
                pendingRefund = -1;
            }
        }
    }
    @Override
    public String getPacketIdentity(byte[] packetData) {
        // The identity is the command byte written in decimal, so "17" and "20" are command values
        // 17 and 20; short or null data gives "-1".
        byte command = CoinsChangeUtil.getCommand(packetData);
        return command + "";
    }
    /**
     * Sets the expected count before any reply arrives; a later MESSAGE_RESPONSE overwrites it
     * with the count the device sends.
     */
    public void setRefundCoin(byte money) {
        pendingRefund = money;
    }

    @Override
    public long getPacketOperationTimeOut(BasePacket usePacket) {
        String tag = getPacketIdentity(usePacket.data);
        // Waits 3000 ms for "17" and for any other command, and 6000 ms for "20".
        if (tag.equals("17")) {
            return 3000L;
        } else if (tag.equals("20")) {
            return 6000L;
        }
        return 3000L;
    }

    @Override
    public void release() {
        super.release();
        if (listener != null) {
            listener = null;
        }
    }
}
