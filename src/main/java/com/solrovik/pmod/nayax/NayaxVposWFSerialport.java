/*
 * Turns a serial byte stream into frames that end with the two bytes 0D 0A, and routes each
 * decoded frame to an MDB data listener. joinPacket appends incoming bytes to dataBuffer and calls
 * disposePacket. disposePacket cuts the buffer at the first terminator, drops short leftovers and
 * frames holding the hex sequence 4D4442, converts the rest with ByteUtils.assciToByte and passes
 * it to decode. decode sends frames whose first byte is a registered peripheral address to the
 * listener's uplink callback and all other frames to reply. Reset and poll commands go out as
 * one-byte MDBPackets through the inherited queue, and mdbFinishMsg ends a queued packet by its
 * token.
 */
package com.solrovik.pmod.nayax;

import com.solrovik.payandchangesdk.insertcoinsdk.InsertCoinsUtils;
import com.solrovik.pmod.mdb.MDBSerialport;
import com.solrovik.pmod.mdb.entity.MDBPacket;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NayaxVposWFSerialport extends NayaxVposBJSerialport implements NayaxOrderInterface {
    /**
     * Compared against the hex text of the buffer, so these four hex characters stand for two
     * bytes; that is why each cut removes endingIndex + 2 characters.
     */
    protected static String DATA_ENDING = "0D0A";

    /**
     * Holds received bytes as ISO-8859-1 characters, one character per byte, so character offsets
     * here equal byte offsets in originByte.
     */
    protected volatile StringBuffer dataBuffer;
    protected MDBSerialport.MDBDataListener mdbDataListener;

    private int pollCount;
    /**
     * Filled by setPeripheralAddress; a decoded frame whose first byte is in this list is treated
     * as uplink.
     */
    private List<Byte> peripheralAddresses = new ArrayList<>();

    public NayaxVposWFSerialport() {
        dataBuffer = new StringBuffer();
    }


    public interface MDBDataListener {
        void reply(byte[] data);

        void uplink(byte address, byte[] data);

        void responseTimeout(MDBPacket packet);
    }

    @Override
    public boolean checkValidData(byte[] data) {
        return true;
    }

    @Override
    public void decode(byte[] data) {
        printLog("reply " + ByteUtils.byteArrayToHexStrLabel(data));
        //根据地址进行上行动作分发
        if (peripheralAddresses.contains(data[0])) {
            // With no listener set, the frame is only logged.
            if (mdbDataListener != null) {
                mdbDataListener.uplink(data[0], data);
            }
        } else {
            if (mdbDataListener != null) {
                mdbDataListener.reply(data);
            }
        }
    }

    @Override
    public void joinPacket(byte[] bs) {
        try {
            BaseSerialPort.printLog("joinPacket " + ByteUtils.byteArrayToHexStrLabel(bs));
            bs = ByteUtils.fillerData(bs);
            BaseSerialPort.printLog("fillerData " + ByteUtils.byteArrayToHexStrLabel(bs));

            // ISO-8859-1 maps each byte value 0 to 255 to one character and back, so the getBytes
            // call in disposePacket restores the exact bytes.
            String str = new String(bs, "ISO-8859-1");
            dataBuffer.append(str);

            BaseSerialPort.printLog("print join " + dataBuffer.toString());
            disposePacket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void disposePacket() throws UnsupportedEncodingException {
        byte[] originByte = dataBuffer.toString().getBytes("ISO-8859-1");
        String bufferStr = ByteUtils.byteArrayToHexStr(originByte);

        //先检查是否有包的结束符，先判断个数
        int headCount = InsertCoinsUtils.getHeadCount(bufferStr, DATA_ENDING);
        if (headCount > 0) {
            // The result is used both as a byte offset into originByte and as a character offset
            // into dataBuffer.
            int endingIndex = InsertCoinsUtils.getHeadIndex(bufferStr, DATA_ENDING, 0);
            // 结束符位置之前如果还残留了上一个包的尾巴（一个字符）；两个字符是单字节应答，如 "00"
            if (endingIndex < 2) {
                //直接删除正常的尾巴包
                dataBuffer.replace(0, endingIndex + 2, "");
                disposePacket();
                return;
            }
            if (endingIndex > 0) {
                //创建byte接收包
                byte[] data = new byte[endingIndex];
                System.arraycopy(originByte, 0, data, 0, endingIndex);
                boolean validData = checkValidData(data);
                printLog("获取到的数据：" + ByteUtils.byteArrayToHexStr(data));
                if (validData) {
                    // Frame and terminator are removed before decoding, so the recursive call
                    // starts at the next frame.
                    dataBuffer.replace(0, endingIndex + 2, "");
                    String str = ByteUtils.byteArrayToHexStr(data);
                    int bannerIndex = str.indexOf("4D4442");
                    //则存在异常数据，这里不处理，忽略
                    if (bannerIndex >= 0) {
                        disposePacket();
                        return;
                    }
                    //这里是将ascii转换byte
                    data = ByteUtils.assciToByte(data);
                    decode(data);
                    disposePacket();
                } else {
                    printLog("" + ByteUtils.byteArrayToHexStr(data));
                    //丢弃该包，继续寻找下一个结束符
                    dataBuffer.replace(0, endingIndex + 2, "");
                    disposePacket();
                }
            }
        } else {
            // 没有结束符，缓存过长时截掉前面一段
            int lengthEndingMax = 500;
            // A buffer of more than 500 characters with no terminator loses its oldest 30
            // characters per call, and the rest stays for the next arrival.
            if (dataBuffer.length() > lengthEndingMax) {
                dataBuffer.replace(0, 30, "");
                printLog("字符过长进行清除");
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        //command字段就是第一个字段
        return packet.data[0];
    }

    @Override
    public void receiverTimeout(BasePacket basePacket) {
        // Forwards the expired packet, cast to MDBPacket, which is the type the reset and poll
        // orders send.
        if (mdbDataListener != null) {
            mdbDataListener.responseTimeout((MDBPacket) basePacket);
        }
    }

    @Override
    public String getPacketIdentity(byte[] bytes) {
        // The hex text of the bytes is the identity, so packets with identical bytes share one
        // token.
        return ByteUtils.byteArrayToHexStr(bytes);
    }

    public void setMdbDataListener(MDBSerialport.MDBDataListener dataListener) {
        this.mdbDataListener = dataListener;
    }


    @Override
    public String getResetOrder() {
        // Queues a one-byte MDB reset command and returns the token from sendQueueMsg.
        return sendQueueMsg(new MDBPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_RESET}));
    }

    @Override
    public String getPollOrder() {
        // Same as the reset order, with the poll command byte.
        return sendQueueMsg(new MDBPacket(new byte[]{NayaxVposKey.NONCASH_COMMAND_TYPE_POLL}));
    }

    @Override
    public String getSetupConfigurationDataOrder(byte level) {
        return sendQueueMsg(new BasePacket(new byte[]{}));
    }


    @Override
    public String getSetupMaxMinPrice(byte maxlimit, byte minlimit) {
        return sendQueueMsg(new BasePacket(new byte[]{}));
    }

    @Override
    public String getSetupMaxMinPrice(byte[] maxLimitPrice, byte[] minLimitPrice) {
        return null;
    }


    public void mdbFinishMsg(String packetToken) {
        // Public entry to the inherited finishMsg, so outside code can end a queued packet with
        // the token an order method returned.
        super.finishMsg(packetToken);
    }


    /**
     * 登记外设地址，以该地址开头的数据按上行处理，其余按应答处理。
     */
    public void setPeripheralAddress(byte peripheralAddress) {
        // Duplicates are ignored, so each address is stored once.
        if (!peripheralAddresses.contains(peripheralAddress)) {
            peripheralAddresses.add(peripheralAddress);
        }
    }
}
