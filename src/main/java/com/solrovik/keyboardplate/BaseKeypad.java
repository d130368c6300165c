/*
 * Serial-port base for a keypad board: it reassembles incoming bytes into frames and switches
 * between frame parsing and a firmware-upgrade mode. Incoming chunks go through joinPacket into
 * dataBuffer. parseBuffer first asks the upgrade controller whether the buffered hex shows the
 * upgrade condition, and from then on hands data to that controller instead of parsing frames.
 * Outside upgrade mode, parseHeadPacket cuts out frames that start with the reply head, checks
 * them and passes each to decode, which subclasses override. isOpenUpgradeModel is set back to
 * false only by init.
 */
package com.solrovik.keyboardplate;

import com.solrovik.serialportsdk.UpgradeListener;
import com.solrovik.serialportsdk.VendingMachineLowerComputerUpgrade;
import com.solrovik.serialportsdk.VendingMachineUtils;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * 键盘板的基础类，没有对上层提供接口，主要用于维护键盘板与售货机之间的相同的逻辑
 * 或通用如串口的打开等逻辑
 */

public class BaseKeypad extends BaseSerialPort implements VendingMachineLowerComputerUpgrade.CountDownListener {
    /**
     * Holds received data as text between reads, so a frame split across reads is completed by
     * later chunks; each consumed frame or skipped junk is cut from its front.
     */
    protected StringBuffer dataBuffer;
    protected int upgradeModelCount = 0, noUpgradeModelCount = 0;
    protected int MAX_UPGRADE_MODEL_COUNT = 2;
    protected int MAX_CANNOT_UPGRADE_MODEL_COUNT = 4;
    //是否打开升级模式
    protected boolean isOpenUpgradeModel = false;
    //键盘是否存在
    protected boolean isKBNormal = false;
    private VendingMachineLowerComputerUpgrade upgradeController;
    protected UpgradeListener upgradeListener;

    public BaseKeypad() {
        super();
        dataBuffer = new StringBuffer();
        // Passes this instance for both constructor arguments; it is also the CountDownListener
        // whose countdownFinish returns the keypad to normal mode.
        upgradeController = new VendingMachineLowerComputerUpgrade(this, this);
    }

    @Override
    public boolean checkValidData(byte[] buffer) {
        //添加数据校验
        return KeypadUtils.checkPacket(buffer);
    }

    @Override
    public void init(String serialPortPath, int baudrate,
                     boolean parity, int busits, int stopbits, char event) {
        super.init(serialPortPath, baudrate, parity, busits, stopbits, event);
        // Reopening the port, as the subclass does on each baud-rate change, starts again with the
        // keypad unconfirmed and outside upgrade mode.
        isKBNormal = false;
        isOpenUpgradeModel = false;
    }

    @Override
    public void decode(byte[] data) {
    }

    @Override
    public void joinPacket(byte[] buffer) {
        // An exception is printed and not rethrown, so it never reaches the caller; if it comes
        // from parsing, the chunk stays appended.
        try {
            String str = new String(buffer, charset);
            dataBuffer.append(str);
            parseBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseBuffer() throws
            UnsupportedEncodingException {
        // Works on a snapshot of the whole buffer; data and packetHex are not refreshed when the
        // buffer is cut later in this call, which is why the frame path calls parseBuffer again
        // after each cut.
        final byte[] data = (dataBuffer.toString()).getBytes(charset);
        String packetHex = ByteUtils.byteArrayToHexStr(data);
        /*1、确定升级模式*/
        if (!isOpenUpgradeModel && upgradeController.checkUpgradeCondition(packetHex)) {
            // Once the upgrade controller recognises the condition in the buffered hex, the buffer
            // is emptied and upgrade mode stays on until the next init.
            isOpenUpgradeModel = true;
            dataBuffer.setLength(0);
            upgradeController.startUpgrade();
        }
        /*当未打开升级模式，进入协议解析模式*/
        if (isOpenUpgradeModel) {
            if (VendingMachineLowerComputerUpgrade.endsWithMarker(packetHex, "")
                    || "".equals(packetHex)) {
                boolean isContinue = false;
                if (upgradeController.parseReceiverPacket(data, packetHex)) {
                    isContinue = true;
                }
                // If the controller does not accept the packet and the marker check holds, the
                // buffered data is discarded.
                if (!isContinue && VendingMachineLowerComputerUpgrade.endsWithMarker(packetHex, "")) {
                    clearReceivedCacheData();
                }
            }
        } else {
            parseHeadPacket(data, packetHex);
        }
    }

    /**
     * Handles at most one frame or one piece of junk, then recurses through parseBuffer, so one
     * call drains every complete frame in the buffer. Each recursion first removes at least one
     * character: the junk before a head, a whole frame, or three characters of a bad frame. This
     * keeps the recursion finite.
     */
    private void parseHeadPacket(byte[] data, String packetHex) throws
            UnsupportedEncodingException {
        //1、提取数据得到包的头部
        int packetIndex = VendingMachineUtils.getHeadCount(
                packetHex, getHeadRegexStr());
        //2、从缓冲区到头部完整的包对其进行解析
        if (packetIndex > 0) {
            // Searches from position 0 for the first head; a positive index means there are
            // leading bytes that belong to no frame.
            int headIndex = VendingMachineUtils.getHeadIndex(packetHex, getHeadRegexStr(), 0);
            //3、数据帧从缓冲区清除掉
            if (headIndex > 0) {
                dataBuffer.replace(0, headIndex, "");
                //4、再调用解析该包
                parseBuffer();
            } else if (headIndex == 0) {
                //5、取得包长度
                int packetLen = KeypadUtils.checkDataLength(data);
                //6、包长度有效且缓冲区数据足够
                if (packetLen > 0 && data.length >= packetLen) {
                    // Copies exactly packetLen bytes; any following bytes stay buffered for the
                    // next recursion. If packetLen is not positive, or more bytes are needed than
                    // are buffered, nothing is removed and the frame waits for later chunks.
                    byte[] packetData = new byte[packetLen];
                    System.arraycopy(data, 0, packetData, 0, packetLen);
                    //7、检测是否是正常的数据
                    if (checkValidData(packetData)) {
                        //9、清除该帧数据
                        dataBuffer.replace(0, packetLen, "");
                        //10、对此帧数据开始解析
                        decode(packetData);
                        //11、再调用解析
                        parseBuffer();
                    } else {
                        //12、差错处理提取有效数据
                        printLog("" + ByteUtils.byteArrayToHexStr(packetData));
                        // Drops three characters from the front so the next search starts beyond
                        // this false head, then retries on what remains.
                        dataBuffer.replace(0, 3, "");
                        parseBuffer();
                    }
                }
            }
        } else {
            //13、差错处：理头数据非完整包或不在缓冲区有效范围内
            if (dataBuffer.length() > 200) {
                // With no head found, the buffer is trimmed by 30 characters once it exceeds 200,
                // which bounds growth from noise; for example, 201 characters leave 171.
                dataBuffer.replace(0, 30, "");
            }
        }
    }

    public String getHeadRegexStr() {
        // Hex text of the two reply-head bytes from KeypadKey, the pattern VendingMachineUtils
        // searches for in packetHex.
        return ByteUtils.byteArrayToHexStr(new byte[]{KeypadKey.REPLY_HEAD0_FIRST, KeypadKey.REPLY_HEAD_SECOND_ONE});
    }

    @Override
    public byte getPacketCommand(BasePacket packet) {
        // Returns a placeholder: 0 here and null in getPacketIdentity. ControlKeypadManager
        // overrides getPacketIdentity and receiverTimeout.
        return 0;
    }

    @Override
    public void receiverTimeout(BasePacket packet) {

    }


    @Override
    public String getPacketIdentity(byte[] data) {
        return null;
    }

    @Override
    public void clearReceivedCacheData() {
        // Also called by the subclass on an upgrade opcode, and by parseBuffer in upgrade mode, so
        // leftover bytes are not parsed again.
        this.dataBuffer.setLength(0);
        printLog("" + this.dataBuffer.length());
    }

    /*升级相关操作*/
    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    public boolean isOpenUpgradeModel() {
        return isOpenUpgradeModel;
    }

    @Override
    public void release() {
        super.release();
        // In this class, normalMode and doUpgradeOperation then do nothing until
        // setUpgradeListener is called again.
        if (upgradeListener != null) {
            upgradeListener = null;
        }
    }

    public void normalMode() {
        if (upgradeListener != null) {
            upgradeListener.normalMode();
        }
    }

    public void doUpgradeOperation() {
        if (upgradeListener != null) {
            upgradeListener.doUpgradeOperation();
        }
    }

    @Override
    public void countdownFinish(boolean isNormal) {
        // isNormal is not read; every countdown end calls normalMode, which the subclass overrides
        // to reopen at 57600 and test the link.
        normalMode();
    }
}
