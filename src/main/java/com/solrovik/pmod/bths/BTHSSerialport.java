/*
 * Turns the raw serial byte stream from the sensor into checked frames and reports them as op,
 * state and value. joinPacket appends each chunk to a shared buffer, and parseBuffer cuts frames
 * off its front. checkValidData tests each frame's trailing CRC, and decode matches the frame to
 * the pending request before calling the response listener. receiverTimeout reports unanswered
 * requests with STATE_TIMEOUT.
 */
package com.solrovik.pmod.bths;

import android.util.Log;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.verifys.CrcCheck;

import java.io.UnsupportedEncodingException;

public class BTHSSerialport extends BaseSerialPort {

    /**
     * Bytes are held as ISO-8859-1 characters, which map one-to-one to values 0 to 255, so
     * converting back gives the same bytes; StringBuffer methods are synchronized.
     */
    protected volatile StringBuffer dataBuffer = new StringBuffer();

    private BTHSSerialPortResponseListener responseListener;

    @Override
    public boolean checkValidData(byte[] packet) {
        if (packet.length < BTHSKey.MIN_PACKET_LENGTH) {
            return false;
        }
        // The last two bytes are the CRC, low byte first: for a 9-byte frame the CRC covers bytes
        // 0 to 6 and is compared with bytes 7 and 8.
        byte[] crcByte = new byte[packet.length - 2];
        System.arraycopy(packet, 0, crcByte, 0, crcByte.length);
        int crcResult = CrcCheck.calcCrc16(crcByte);
        Log.d("tag", "   L  " + packet[crcByte.length] + "      " + (crcResult & 0xff) + "    H  " + packet[crcByte.length + 1] + "    " + (crcResult >> 8));
        if (ByteUtils.byteToPositive(packet[crcByte.length]) == (crcResult & 0xff)
                && ByteUtils.byteToPositive(packet[crcByte.length + 1]) == (crcResult >> 8)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void decode(byte[] data) {
        byte fun = data[1];
        if (fun == BTHSKey.FUNCTION_03) {
            byte[] value;
            int op = 0;
            byte len = data[2];
            // With no request pending, the frame counts as unsolicited and the reply's byte count
            // alone picks the op.
            if (currentSendQueuePacket == null) {//主动上传，长度为4
                if (len == 4) {
                    op = BTHSKey.OP_QUERY_BTHS;
                    value = new byte[4];
                } else if (len == 2) {//长度为2
                    op = BTHSKey.OP_QUERY_TEMPERATURE_CORRECTION;
                    value = new byte[2];
                } else {
                    value = null;
                }
            } else {
                // With a request pending, its bytes 2 and 3 pick the op: 0,0 is the frame
                // sendQueryBTHS sends and 0,80 is the correction query.
                if (currentSendQueuePacket.data[2] == (byte) 0 && currentSendQueuePacket.data[3] == (byte) 0) {
                    //长度为4
                    op = BTHSKey.OP_QUERY_BTHS;
                    value = new byte[4];
                } else if (currentSendQueuePacket.data[2] == (byte) 0 && currentSendQueuePacket.data[3] == (byte) 80) {
                    //长度为2
                    op = BTHSKey.OP_QUERY_TEMPERATURE_CORRECTION;
                    value = new byte[2];
                } else {
                    value = null;
                }
                // Any function 03 reply closes the pending request through finishMsg, whichever
                // request it was.
                finishMsg(currentSendQueuePacketSeq);
            }
            System.arraycopy(data, 3, value, 0, value.length);
            if (responseListener != null) {
                responseListener.BTHSResponse(op, BTHSKey.STATE_SUCCESS, value);
            }
        } else if (fun == BTHSKey.FUNCTION_06) {
            int op = 0;
            byte[] value = null;

            // A function 06 reply that arrives with nothing pending gets no callback.
            if (currentSendQueuePacket != null) {
                if (currentSendQueuePacket.data[2] == (byte) 0 && currentSendQueuePacket.data[3] == (byte) 80) {
                    //设置温度修正
                    op = BTHSKey.OP_SET_TEMPERATURE_CORRECTION;
                    value = new byte[2];
                }
                System.arraycopy(data, 4, value, 0, value.length);
                if (responseListener != null) {
                    responseListener.BTHSResponse(op, BTHSKey.STATE_SUCCESS, value);
                }
                finishMsg(currentSendQueuePacketSeq);
            }
        }
    }

    @Override
    public void joinPacket(byte[] buffer) {
        try {
            // Any exception from conversion or parsing is printed and swallowed; bytes already
            // appended stay buffered.
            String str = new String(buffer, "ISO-8859-1");
            dataBuffer.append(str);

            parseBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseBuffer() throws UnsupportedEncodingException {
        // Works on a snapshot; each branch removes bytes from the front and recurses, so one call
        // can decode several frames in a row.
        byte[] tempBuffer = dataBuffer.toString().getBytes("ISO-8859-1");
        int headCount = BTHSPacketUtils.getHeadCount(tempBuffer);
        if (headCount > 0) {// 可能有多个数据

            // A result of -1 matches neither branch below, so the buffer is left for the next
            // chunk.
            int startIndex = BTHSPacketUtils.getHeadIndex(tempBuffer, 0);
            // Bytes before the first ADDRESS_1 byte are discarded; for example, a start index of 3
            // drops three characters.
            if (startIndex > 0) {
                // 删除数据
                dataBuffer.replace(0, startIndex, "");
                parseBuffer();
            } else if (startIndex == 0) {
                int packetLength = BTHSPacketUtils.getPacketLength(tempBuffer);
                if (packetLength > 0) {
                    byte[] tempPacket = new byte[packetLength];
                    System.arraycopy(tempBuffer, 0, tempPacket, 0, packetLength);
                    if (checkValidData(tempPacket)) {
                        // 删除数据
                        dataBuffer.replace(0, packetLength, "");
                        decode(tempPacket);
                        parseBuffer();
                    } else {// 校验不通过
                        // On a CRC mismatch the first three bytes are dropped, so a later
                        // ADDRESS_1 byte can be tried as a start.
                        printLog("无效数据：" + ByteUtils.byteArrayToHexStr(tempPacket));
                        // 删除数据
                        dataBuffer.replace(0, 3, "");
                        parseBuffer();
                    }
                } else {
                    // Neither function 03 nor 06: drop the address byte and look for the next one.
                    dataBuffer.replace(0, 1, "");
                    parseBuffer();
                }
            }
        } else {
            // Without any ADDRESS_1 byte, the buffer is trimmed only after passing 50 characters,
            // and then its oldest 30 go.
            if (dataBuffer.length() > 50) {// 超过50仍未找到数据包分割符，直接删除
                dataBuffer.replace(0, 30, "");
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        return BTHSPacketUtils.getCommand(packet.data);
    }

    @Override
    public void receiverTimeout(BasePacket packet) {
        // Maps the unanswered request to an op by its bytes 2 and 3, as decode does; an unmatched
        // request reports op 0, and the value is null in both branches.
        byte fun = packet.data[1];
        if (fun == BTHSKey.FUNCTION_03) {

            int op = 0;
            if (packet.data[2] == (byte) 0 && packet.data[3] == (byte) 0) {
                //长度为4
                op = BTHSKey.OP_QUERY_BTHS;
            } else if (packet.data[2] == (byte) 0 && packet.data[3] == (byte) 80) {
                //长度为2
                op = BTHSKey.OP_QUERY_TEMPERATURE_CORRECTION;
            }
            if (responseListener != null) {
                responseListener.BTHSResponse(op, BTHSKey.STATE_TIMEOUT, null);
            }
        } else if (fun == BTHSKey.FUNCTION_06) {
            int op = 0;
            if (packet.data[2] == (byte) 0 && packet.data[3] == (byte) 80) {
                //设置温度修正
                op = BTHSKey.OP_SET_TEMPERATURE_CORRECTION;
            }
            if (responseListener != null) {
                responseListener.BTHSResponse(op, BTHSKey.STATE_TIMEOUT, null);
            }
        }
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        // The full hex dump serves as the identity, so packets with identical bytes share one.
        return ByteUtils.byteArrayToHexStr(data);
    }

    public BTHSSerialPortResponseListener getBthsResponseListener() {
        return responseListener;
    }

    public void setBthsResponseListener(BTHSSerialPortResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    protected interface BTHSSerialPortResponseListener {
        void BTHSResponse(int op, int type, byte[] value);
    }
}
