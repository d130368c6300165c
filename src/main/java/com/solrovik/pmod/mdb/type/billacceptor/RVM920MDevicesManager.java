/*
 * Drives a bill validator by queuing command packets through the shared MDBDevices and handling
 * three inputs: reply for the answer to the packet currently in the send queue, uplink for status
 * and bill frames, and responseTimeout for unanswered packets. While the bus status is INIT,
 * replies chain initialization: RESET, then POLL until the validator answers ACK or the disabled
 * status, then SETUP, the identity query and the level 2 feature request. The SETUP answer fills
 * billAcceptorDeviceInfo, whose credit table prices the bills uplink reports.
 */
package com.solrovik.pmod.mdb.type.billacceptor;

import android.text.TextUtils;

import com.solrovik.pmod.mdb.MDBDevices;
import com.solrovik.pmod.mdb.MDBDevicesHandler;
import com.solrovik.pmod.mdb.MDBItemInitState;
import com.solrovik.pmod.mdb.MDBKey;
import com.solrovik.pmod.mdb.MDBStatus;
import com.solrovik.pmod.mdb.entity.MDBDevicesInfo;
import com.solrovik.pmod.mdb.listener.MDBDevicesInitListener;
import com.solrovik.pmod.mdb.listener.MDBReceiveEvenListener;
import com.solrovik.pmod.mdb.utils.MDBUtils;
import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ArraysUtils;
import com.solrovik.serialportsdk.utils.ByteUtils;

public class RVM920MDevicesManager extends MDBDevicesHandler {
    /**
     * Told the init outcome: initFinish after a parsed SETUP, initFail after a RESET NAK or
     * timeout, a bad SETUP length or a SETUP timeout.
     */
    protected MDBDevicesInitListener devicesInitListener;
    private MDBReceiveEvenListener receiveEvenListener;
    /**
     * Filled by reply from the SETUP and stacker answers and read by uplink for bill credits.
     */
    private BillAcceptorDeviceInfo billAcceptorDeviceInfo = new BillAcceptorDeviceInfo();
    private MDBDevicesInfo devicesInfo = new MDBDevicesInfo();

    public RVM920MDevicesManager(MDBDevices mdbDevices) {
        super(mdbDevices);
        setDevicesId(MDBKey.ADDRESS_ID_BILL_VALIDATOR);
    }

    /**
     * Matches the answer to the command that was sent, taken from the packet currently in the send
     * queue, then marks that packet finished.
     */
    @Override
    public void reply(byte[] receiveData) {
        // Never set false, so only cmd and packetIdentity gate the completion step at the end.
        boolean isFinish = true;
        BaseSerialPort.printLog("" + ByteUtils.byteArrayToHexStrLabel(receiveData));
        if (mdbDevices == null) {
            return;
        }
        String packetIdentity = null;
        // Stays 0 when no packet is current, and cmd 0 skips the completion step.
        byte cmd = 0x00;
        BasePacket packet = mdbDevices.getCurrentSendQueuePacket();
        if (packet != null) {
            packetIdentity = mdbDevices.getMdbSerialport().getPacketIdentity(packet.data);
            cmd = packet.data[0];
        }

        // RESET: during INIT an ACK moves the chain on to POLL and a NAK marks the item NOT_EXIST
        // and reports initFail; outside INIT any answer only completes the packet.
        if (cmd == MDBKey.BILL_RESET) {
            if (MDBKey.ACK == receiveData[0]) {
                if (mdbDevices.getStatus() == MDBStatus.INIT) {
                    sendPoll();
                }
            } else if (MDBKey.NAK == receiveData[0]) {
                if (mdbDevices.getStatus() == MDBStatus.INIT) {
                    setMdbItemInitState(MDBItemInitState.NOT_EXIST);
                    if (devicesInitListener != null) {
                        devicesInitListener.initFail(getDevicesId());
                    }
                }
            }

        } else if (cmd == MDBKey.BILL_POLL) {
            if (mdbDevices.getStatus() == MDBStatus.INIT) {

                // Any first byte other than ACK or the validator-disabled status queues another
                // POLL, so polling repeats until one of those two arrives.
                if (MDBKey.ACK != receiveData[0] &&
                        receiveData[0] != MDBKey.BILL_STATUS_VALIDATOR_DISABLED) {
                    sendPoll();
                } else {
                    // Queued in this order, so their answers reach the SETUP and expansion
                    // branches in turn; init is reported finished from SETUP without waiting for
                    // the other two.
                    sendSetup();
                    sendQueryDeviceInfo();
                    sendSetLevel2Feature();
                }
            }

        } else if (cmd == MDBKey.BILL_SETUP) {
            // A SETUP answer of any length other than 28 marks INIT_FAIL whatever the bus status,
            // and the return skips the completion step.
            if (receiveData.length != 28) {
                setMdbItemInitState(MDBItemInitState.INIT_FAIL);
                if (devicesInitListener != null) {
                    devicesInitListener.initFail(devicesId);
                }
                return;
            }
            billAcceptorDeviceInfo.mdbVersion = receiveData[0];
            billAcceptorDeviceInfo.currencyCode[0] = receiveData[1];
            billAcceptorDeviceInfo.currencyCode[1] = receiveData[2];
            // Two-byte fields are unsigned big-endian: bytes 0x01 0xF4 give (1 << 8) + 244 = 500.
            billAcceptorDeviceInfo.billScalingFactor = (ByteUtils.byteToPositive(receiveData[3]) << 8) + ByteUtils.byteToPositive(receiveData[4]);
            billAcceptorDeviceInfo.decimalPlaces = ByteUtils.byteToPositive(receiveData[5]);
            billAcceptorDeviceInfo.stackerCapacity = (ByteUtils.byteToPositive(receiveData[6]) << 8) + ByteUtils.byteToPositive(receiveData[7]);
            billAcceptorDeviceInfo.billSecurityLevels = (ByteUtils.byteToPositive(receiveData[8]) << 8) + ByteUtils.byteToPositive(receiveData[9]);
            billAcceptorDeviceInfo.escrowState = ByteUtils.byteToPositive(receiveData[10]);
            // Sixteen bytes, indexes 11 to 26, go through MDBUtils.decimalConversion with the
            // decimal places and scaling factor; the returned array replaces the whole credit
            // table that uplink indexes by bill type.
            int[] billTypeCreditHexDatas = new int[16];
            ArraysUtils.copyArryas(receiveData, 11, billTypeCreditHexDatas, 0, billTypeCreditHexDatas.length);
            billAcceptorDeviceInfo.billTypeCredit = MDBUtils.decimalConversion(billTypeCreditHexDatas, billAcceptorDeviceInfo.decimalPlaces, billAcceptorDeviceInfo.billScalingFactor);
            BaseSerialPort.printLog("" + billAcceptorDeviceInfo);
            setMdbItemInitState(MDBItemInitState.INIT_SUCCESS);
            if (devicesInitListener != null) {
                devicesInitListener.initFinish(devicesId);
            }
        } else if (cmd == MDBKey.BILL_EXPANSION_COMMAND) {
            //query manufacturer ID or Serial Number or Model Number
            if (packet.data[1] == MDBKey.BILL_EXPANSION_COMMAND_QUERY_DEVICES_INFO) {
                //query manufacturer ID
                devicesInfo.manufacturerCode = "" + (char) receiveData[1] + (char) receiveData[2] + (char) receiveData[3];
                //查询 Serial Number
                devicesInfo.serialNumber = "" + (char) receiveData[4] + (char) receiveData[5] +
                        (char) receiveData[6] + (char) receiveData[7] + (char) receiveData[8] + (char) receiveData[9] +
                        (char) receiveData[10] + (char) receiveData[11] + (char) receiveData[12] + (char) receiveData[13] +
                        (char) receiveData[14] + (char) receiveData[15];
                //查询 Model Number
                devicesInfo.modelNumber = "" + (char) receiveData[16] + (char) receiveData[17] +
                        (char) receiveData[18] + (char) receiveData[19] + (char) receiveData[20] + (char) receiveData[21] +
                        (char) receiveData[22] + (char) receiveData[23] + (char) receiveData[24] + (char) receiveData[25] +
                        (char) receiveData[26] + (char) receiveData[27];
                //查询 Software Version
                devicesInfo.softwareVersion =
                        ((receiveData[28] >> 4) & 0x0f) * 1000 + (receiveData[28] & 0x0f) * 100 +
                                ((receiveData[29] >> 4) & 0x0f) * 10 + (receiveData[29] & 0x0f);
                // Logs the identity read from fixed offsets after an unread first byte: 1 to 3
                // manufacturer, 4 to 15 serial, 16 to 27 model, and 28 to 29 as BCD digits, so
                // 0x01 0x23 gives 123; this needs an answer of at least 30 bytes.
                BaseSerialPort.printLog(
                        "" + devicesInfo + "  \n" + ByteUtils.byteArrayToHexStrLabel(receiveData));

            } else if (packet.data[1] == MDBKey.BILL_EXPANSION_COMMAND_SET_FEATURE) {

                // The feature answer is only logged; nothing is stored from it.
                BaseSerialPort.printLog("" + ByteUtils.byteArrayToHexStrLabel(receiveData));

            }

        } else if (cmd == MDBKey.BILL_STACKER) {
            // The low 7 bits are the count, so 0x85 gives 5; the top bit is tested on the signed
            // byte, where a set bit shifts to -1 rather than 1 and takes the else branch.
            billAcceptorDeviceInfo.stackerNumber = receiveData[0] & 0x7F;
            if ((receiveData[0] >> 7) == 0x00) {
                BaseSerialPort.printLog("" + ByteUtils.byteArrayToHexStrLabel(receiveData) + "   " + billAcceptorDeviceInfo.stackerNumber);
            } else {
                BaseSerialPort.printLog("" + ByteUtils.byteArrayToHexStrLabel(receiveData) + "   " + billAcceptorDeviceInfo.stackerNumber);
            }
        }

        // Reports the sent packet finished through its identity, even for commands no branch
        // handled; skipped when no packet was current or its identity is empty.
        if (cmd != 0 && !TextUtils.isEmpty(packetIdentity) && isFinish) {
            mdbDevices.getMdbSerialport().mdbFinishMsg(packetIdentity);
        }
    }

    /**
     * Decodes by length only: 2-byte frames carry a status code in byte 1, 3-byte frames a bill
     * event in byte 1, other lengths are ignored and byte 0 is not read.
     */
    @Override
    public void uplink(byte[] receiveData) {
        if (receiveData.length == 2) {
            // Each recognised status only logs an empty string; none changes state or calls a
            // listener.
            if (receiveData[1] == MDBKey.BILL_STATUS_DEFECTIVE_MOTOR) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_SENSOR_PROBLEM) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_VALIDATOR_BUSY) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_ROM_CHECKSUM_ERROR) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_VALIDATOR_JAMMED) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_VALIDATOR_WAS_RESET) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_BILL_REMOVED) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_CASH_BOX_OUT_OF_POSITION) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_VALIDATOR_DISABLED) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_INVALID_ESCROW_REQUEST) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_BILL_REJECTED) {
                BaseSerialPort.printLog("");
            } else if (receiveData[1] == MDBKey.BILL_STATUS_POSSIBLE_CREDITED_BILL_REMOVAL) {
                BaseSerialPort.printLog("");
            }
        } else if (receiveData.length == 3) {
            // A bill event has the top bit set; bits 6 to 4 are the operation and bits 3 to 0 the
            // bill type index, so 0x83 is operation 0 for type 3 and 0xC2 operation 4 for type 2.
            if ((ByteUtils.byteToPositive(receiveData[1]) >> 7) == 0x01) {
                int operationValue = (ByteUtils.byteToPositive(receiveData[1]) >> 4) & 0x07;      //必须转成正值
                int typeValue = ByteUtils.byteToPositive(receiveData[1]) & 0x0f;
                // Looked up before the operation is checked, from the table SETUP built; before
                // SETUP it reads the default zeros.
                double money = billAcceptorDeviceInfo.billTypeCredit[typeValue];
                BaseSerialPort.printLog("" + operationValue + "" + money);

                // Operations 0 and 3 report the bill as received and 4 as failed, each passing the
                // bill's credit; 1, 2 and 5 to 7 call nothing.
                if (operationValue == 0x00) {
                    if (receiveEvenListener != null) {
                        receiveEvenListener.receivedMoneySuccess(getDevicesId(), money);
                    }
                } else if (operationValue == 0x01) {

                } else if (operationValue == 0x02) {

                } else if (operationValue == 0x03) {
                    if (receiveEvenListener != null) {
                        receiveEvenListener.receivedMoneySuccess(getDevicesId(), money);
                    }
                } else if (operationValue == 0x04) {
                    if (receiveEvenListener != null) {
                        receiveEvenListener.receivedMoneyFail(getDevicesId(), money);
                    }
                }

            }
        }
    }

    /**
     * data[0] is read as the command; only RESET and SETUP timeouts during INIT end
     * initialization, as NOT_EXIST and INIT_FAIL like a RESET NAK and a bad SETUP length, and any
     * other timeout, POLL included, is ignored here.
     */
    @Override
    public void responseTimeout(byte[] data) {
        byte cmd = data[0];

        if (cmd == MDBKey.BILL_RESET) {
            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                setMdbItemInitState(MDBItemInitState.NOT_EXIST);
                if (devicesInitListener != null) {
                    devicesInitListener.initFail(getDevicesId());
                }
            }
        } else if (cmd == MDBKey.BILL_SETUP) {
            if (mdbDevices.getStatus() == MDBStatus.INIT) {
                setMdbItemInitState(MDBItemInitState.INIT_FAIL);
                if (devicesInitListener != null) {
                    devicesInitListener.initFail(getDevicesId());
                }
            }
        }
    }

    /**
     * Every send method only queues a packet from getPacket; the answer is handled later in reply
     * under the branch for the same command byte.
     */
    public void sendReset() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.BILL_RESET}));
    }

    public void sendSetup() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.BILL_SETUP}));
    }

    public void sendPoll() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.BILL_POLL}));
    }

    public void sendQueryDeviceInfo() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.BILL_EXPANSION_COMMAND, MDBKey.BILL_EXPANSION_COMMAND_QUERY_DEVICES_INFO}));
    }

    public void sendSetLevel2Feature() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.BILL_EXPANSION_COMMAND, MDBKey.BILL_EXPANSION_COMMAND_SET_FEATURE}));
    }

    /**
     * Queues the stacker query ahead of the bill type command; money needs at least four bytes and
     * only the first four are sent.
     */
    public void sendStartReceiveMoney(byte[] money) {
        sendQueryStacker();
        sendBillBillType(money);
    }

    public void sendStopReceiveMoney() {
        sendBillBillType(new byte[]{0x00, 0x00, 0x00, 0x00});
    }

    public void sendBillBillType(byte[] money) {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.BILL_BILL_TYPE, money[0], money[1], money[2], money[3]}));
    }

    public void sendQueryStacker() {
        mdbDevices.sendQueueMsg(getPacket(new byte[]{MDBKey.BILL_STACKER}));

    }

    /**
     * 初始化设备
     * devices init
     */
    public void initDevices() {
        // Marks the item WAIT_INIT before queuing RESET; the chain in reply and responseTimeout
        // only advances while mdbDevices.getStatus() is INIT, which this method does not set.
        setMdbItemInitState(MDBItemInitState.WAIT_INIT);
        sendReset();
    }

    /**
     * 初始化回调
     * get the init result callback
     */
    public void setDevicesInitListener(MDBDevicesInitListener devicesInitListener) {
        // Replaces any earlier listener; null is allowed because every call site checks it.
        this.devicesInitListener = devicesInitListener;
    }

    public void setReceiveEvenListener(MDBReceiveEvenListener receiveEvenListener) {
        this.receiveEvenListener = receiveEvenListener;
    }

    public BillAcceptorDeviceInfo getBillAcceptorDeviceInfo() {
        // Returns the live object that reply keeps updating, not a copy.
        return billAcceptorDeviceInfo;
    }
}
