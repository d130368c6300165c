/*
 * Serial link for MDB frames. Raw bytes arrive in joinPacket, are filtered, and are stored as
 * ISO-8859-1 text in dataBuffer, where each char holds one byte; parseDataBuffer then splits that
 * text at the "0D0A" terminator. Each complete frame is converted with assciToByte and passed to
 * decode, which hands it to the listener as an uplink when its first byte is a registered
 * peripheral address and as a reply to the queued command otherwise. Base-class timeouts are
 * forwarded as responseTimeout, which needs the timed-out packet to be an MDBPacket.
 */
package com.solrovik.pmod.mdb;

import com.solrovik.payandchangesdk.insertcoinsdk.InsertCoinsUtils;
import com.solrovik.pmod.mdb.entity.MDBPacket;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MDBSerialport extends BaseSerialPort {

    /**
     * setPeripheralAddress adds an address only once; Byte values compare by value in contains.
     */
    private List<Byte> peripheralAddresses = new ArrayList<>();
    protected MDBDataListener mdbDataListener;
    protected static String DATA_ENDING = "0D0A"; //数据结束符
    protected volatile StringBuffer dataBuffer; //缓存没解析的数据

    public MDBSerialport() {
        dataBuffer = new StringBuffer();
    }

    @Override
    public boolean checkValidData(byte[] data) {
        // Every frame passes, so unless a subclass overrides this check, parseDataBuffer always
        // removes a frame and decodes it.
        return true;
    }

    @Override
    public void decode(byte[] reply) {
        BaseSerialPort.printLog("reply " + ByteUtils.byteArrayToHexStrLabel(reply));
        // The first byte decides the route: a registered address means an unsolicited uplink,
        // anything else is a reply to the command in flight.
        if(peripheralAddresses.contains(reply[0])){
            if(mdbDataListener != null){
                mdbDataListener.uplink(reply[0], reply);
            }
        }else {
            if(mdbDataListener != null){
                mdbDataListener.reply(reply);
            }
        }
    }

    @Override
    public void joinPacket(byte[] data) {
        try {
            BaseSerialPort.printLog("joinPacket " + ByteUtils.byteArrayToHexStrLabel(data));
            data = ByteUtils.fillerData(data);
            BaseSerialPort.printLog("fillerData " + ByteUtils.byteArrayToHexStrLabel(data));
            // ISO-8859-1 maps each byte value 0 to 255 to a single char, so converting back to
            // bytes in parseDataBuffer loses nothing.
            String chunk = new String(data,"ISO-8859-1");//按字节原样转换为字符串
            dataBuffer.append(chunk);
            BaseSerialPort.printLog("print join " + dataBuffer.toString());
            parseDataBuffer();
        } catch (Exception e) {
            // Any exception, including one thrown by decode or a listener, is printed and not
            // rethrown.
            e.printStackTrace();
        }
    }

    private void parseDataBuffer() throws UnsupportedEncodingException {

        // The whole buffer is rebuilt and hex-encoded on every pass, so the terminator search
        // always starts from the head of the buffer.
        byte[] bufferBytes = dataBuffer.toString().getBytes("ISO-8859-1");
        String bufferHex = ByteUtils.byteArrayToHexStr(bufferBytes);

        if (InsertCoinsUtils.getHeadCount(bufferHex, DATA_ENDING) > 0) {
            int headIndex = InsertCoinsUtils.getHeadIndex(bufferHex, DATA_ENDING, 0);
            // A terminator at the start, or after one stray char, is dropped along with what
            // precedes it, and parsing starts again. Two chars are a one-byte reply such as "00".
            if (headIndex < 2) {
                //删除头是0D0A的数据
                dataBuffer.replace(0, headIndex + 2, "");
                // Each recursive call handles one frame, so the call depth grows with the number
                // of frames in the buffer.
                parseDataBuffer();
            } else if (headIndex > 0) {
                byte[] validData = new byte[headIndex];
                System.arraycopy(bufferBytes, 0, validData, 0, headIndex);
                boolean isValidData = checkValidData(validData);
                BaseSerialPort.printLog("获取到的数据：" + ByteUtils.byteArrayToHexStr(validData));
                if (isValidData) {//符合规则的数据
                    //直接将buffer头部数据移除+2，去掉结尾
                    dataBuffer.replace(0, headIndex + 2, "");
                    //"MDB" 的十六进制
                    if(ByteUtils.byteArrayToHexStr(validData).indexOf("4D4442") >= 0){
                        // Frames containing this marker are removed without being decoded.
                        parseDataBuffer();
                        return;
                    }
                    decode(ByteUtils.assciToByte(validData));
                    parseDataBuffer();
                } else {
                    BaseSerialPort.printLog("无效数据：" + ByteUtils.byteArrayToHexStr(validData));
                    dataBuffer.replace(0, headIndex + 2, "");
                    parseDataBuffer();
                }
            }
        }else {
            // With no terminator, a buffer longer than 500 chars loses its oldest 30 chars per
            // call; 520 chars become 490.
            if (dataBuffer.length() > 500) {
                //字符过长，清除一部分
                dataBuffer.replace(0, 30, "");
                BaseSerialPort.printLog("字符过长进行清除");
            }
        }
    }

    @Override
    public byte getPacketCommand(BasePacket basePacket) {
        // The command byte used for the per-operation timeouts, such as COIN_DISPENSE, is the
        // packet's first data byte.
        return basePacket.data[0];
    }

    @Override
    public void receiverTimeout(BasePacket basePacket) {
        if(mdbDataListener != null){
            // The cast means every packet that times out must be an MDBPacket, or this throws
            // ClassCastException.
            mdbDataListener.responseTimeout((MDBPacket)basePacket);
        }
    }

    @Override
    public String getPacketIdentity(byte[] data) {
        // The identity is the hex of the packet data, so two packets with identical bytes share
        // one identity.
        return ByteUtils.byteArrayToHexStr(data);
    }

    public void setMdbDataListener(MDBDataListener mdbDataListener) {
        this.mdbDataListener = mdbDataListener;
    }

    public void mdbFinishMsg(String identity){
        // Exposes the base class's finishMsg, which ends the message with this identity.
        super.finishMsg(identity);
    }

    public void setPeripheralAddress(byte peripheralAddress){
        if(!peripheralAddresses.contains(peripheralAddress)){
            peripheralAddresses.add(peripheralAddress);
        }
    }

    public interface MDBDataListener{
        void reply(byte[] data);
        void uplink(byte id, byte[] data);
        void responseTimeout(MDBPacket packet);
    }


}
