/*
 * Turns replies to extension commands (lift queries and resets, temperature control, lift-unit
 * actions, lift coordinate moves and the upgrade request) into VendingMachineReturn results for
 * the machine object held by the base class. isCanParseCommand decides from the inner head and
 * operation byte whether a packet belongs here. parseReceiverPacket then reads the sequence label,
 * operation, second-order command, port and inner head relative to getCoreDataStartPosition and
 * picks one branch. Each data branch reports a STATE_SUCCESS Result through
 * mVendingMachine.sendFinishMsg and then closes the pending message with finishMsg(seq).
 * parsePacketOfTimeout maps the same codes to a STATE_FAIL Result, and the upgrade reply switches
 * the manager into upgrade mode instead.
 */
package com.solrovik.serialportsdk;

import android.util.Log;

import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.Arrays;

public class VendingMachineParseCommon extends BaseVendingMachineParse {
    
        public VendingMachineParseCommon(BaseVendingMachineParse.IVendingMachineParseListener listener) {
            super(listener);
        }

        /**
         * Returns true for the extension operations in isSpecialCommand, or for the upgrade
         * operation under either the send head or the first reply head; every other combination
         * returns false.
         */
        @Override
        public boolean isCanParseCommand(int innerHead, int cmd, byte[] data) {
            if(isSpecialCommand(innerHead, cmd) == true) {
                return true;
            }
    
            if(((innerHead == VendingMachineKey.SEND_HEAD_SECOND || innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE) && cmd == VendingMachineKey.OP_COMMAND_UPGRADE)) {
                return true;
            }
            return false;
        }

        /**
         * Groups the extension operation codes. Only temperature control also accepts the second
         * reply head REPLY_HEAD1_SECOND_TWO, which parseReceiverPacket handles as its own
         * setting-params case.
         */
        private boolean isSpecialCommand(int innerHead, int cmd) {
            if((innerHead == VendingMachineKey.SEND_HEAD_SECOND || innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE) && cmd == VendingMachineKey.OP_COMMAND_EXTRA) {
                return true;
            }
            if((innerHead == VendingMachineKey.SEND_HEAD_SECOND || innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE || innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO)  && cmd == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL) {
                return true;
            }
            if((innerHead == VendingMachineKey.SEND_HEAD_SECOND || innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE) && cmd == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA) {
                return true;
            }
            if((innerHead == VendingMachineKey.SEND_HEAD_SECOND || innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE) && cmd == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA) {
                return true;
            }
            if((innerHead == VendingMachineKey.SEND_HEAD_SECOND || innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE) && cmd == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA) {
                return true;
            }
            return false;
        }
    
        @Override
        public void parseReceiverPacket(byte[] data) {
            // All five header values are read relative to getCoreDataStartPosition; the seq label
            // is what later ties the result to the pending request in finishMsg.
            String seq = getSeqLabel(data);
            byte controlType = VendingMachineUtils.getSecondOrderCommand(data, getCoreDataStartPosition());
            byte operationType = VendingMachineUtils.getOperation(data, getCoreDataStartPosition());
            byte channelNo = VendingMachineUtils.getMachinePortOfPacket(data, getCoreDataStartPosition());
            byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(data,getCoreDataStartPosition());
            // The port byte is mapped to the machine number that goes into every Result.
            String machineNo = mVendingMachine.getMachineNumberByPort(channelNo);
            // Stays null for the upgrade branch; a packet that matches no branch sends nothing at
            // all.
            int[] datas = null;
            // The three plain extension replies use the two-argument value reader and report only
            // datas[1] as a single int, so values {0, 3} report 3.
            if(operationType == VendingMachineKey.OP_COMMAND_EXTRA && controlType == VendingMachineKey.OP_COMMAND_EXTRA_QUERY_LIFT_STATE) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition());
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_QUERY_LIFT_STATE, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas[1])));
                // The result is reported before the pending message is closed by seq, and every
                // data branch below keeps this order.
                mVendingMachine.finishMsg(seq);
            } else if(operationType == VendingMachineKey.OP_COMMAND_EXTRA && controlType == VendingMachineKey.OP_COMMAND_EXTRA_RESET_LIFT) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition());
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_LIFT_RESET, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas[1])));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == VendingMachineKey.OP_COMMAND_EXTRA && controlType == VendingMachineKey.OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_WAREHOUSE) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition());
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_WAREHOUSE_STATUS, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas[1])));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL && controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS) {
                // The temperature parameter query reports the whole value array exactly as read.
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operationType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL && controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                // the high bit marks a negative value
                if(datas[0] != 0xff && (datas[0]&0x80) > 0) {
                    // Worked example: raw 0x85 (133) has the high bit set, 133 ^ 0x80 = 5, so it
                    // becomes -5. 0xff is excluded and passed on as 255, and only datas[0] is
                    // converted.
                    datas[0] = -(datas[0] ^ (0x80));
                }
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(innerHead == VendingMachineKey.REPLY_HEAD1_SECOND_TWO && operationType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL && controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS) {
                // No values are read here; the Result carries null data under the
                // REQUEST_SETTING_PARAMS code.
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_REQUEST_SETTING_PARAMS, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, null)));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL && controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                // Uses the same sign handling as the setting reply: raw 0x8A becomes -10, while
                // 0x0A stays 10.
                if(datas[0] != 0xff && (datas[0]&0x80) > 0) {
                    datas[0] = -(datas[0] ^ (0x80));
                }
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL && controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_ON_OFF) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                // Debug log only; it does not affect the result.
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_ON_OFF, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA && controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_PICKUP_PARTITION) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                // Each named lift-unit action keeps value positions 0 and 2 and drops position 1,
                // so values {1, 9, 4} report {1, 4}. The reply must yield at least three values or
                // the read at index 2 throws.
                int status1=datas[0];
                int status2=datas[2];
                int[] datas1=new int[2];
                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_CONTROL_PICKUP_PARTITION, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA && controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_TAKE_THE_WAREHOUSE_DOOR) {
                // Applies the same position-0-and-2 reduction as the pickup-partition branch,
                // reported under the warehouse-door code.
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_CONTROL_TAKE_THE_WAREHOUSE_DOOR, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA && controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_THERMAL_INSULATING_DOOR) {
                // Applies the same reduction again, reported under the thermal-insulating-door
                // code.
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_CONTROL_THERMAL_INSULATING_DOOR, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA && controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_LIFTING_PLATFORM_CONTROL) {
                // Applies the same reduction, reported under the lifting-platform code.
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_CONTROL_LIFTING_PLATFORM, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA && controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_CONTROL_THE_CONVEYOR_BELT) {
                // Applies the same reduction, reported under the conveyor-belt code, without the
                // debug log.
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;

                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(VendingMachineKey.OP_EXTRA_CONTROL_THE_CONVEYOR_BELT, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            } else if(innerHead == VendingMachineKey.REPLY_HEAD_SECOND_ONE && operationType == VendingMachineKey.OP_COMMAND_UPGRADE ) {
                // Only an upgrade reply under the first reply head switches modes, and only when
                // the machine object is a VendingMachineMananger; no Result is sent and finishMsg
                // is not called.
                if(mVendingMachine != null && mVendingMachine instanceof VendingMachineMananger) {
                    ((VendingMachineMananger)mVendingMachine).enterUpgradeMode();
                }
            } else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA ){
                // Catch-all for any lift-unit command not matched by the five branches above, so
                // those branches must stay ahead of it.
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);

                // The bytes at offsets 4 and 5 past the core start hold the two status values;
                // status1 decides the result code as 200 plus its value.
                byte status1 = data[4+getCoreDataStartPosition()];
                byte status2 = data[5+getCoreDataStartPosition()];
                int status = 200;
                // A zero status1 keeps code 200 with {status2} as data; when status2 is 1 or 2 the
                // data is replaced by an empty array.
                if(status1 == 0) {
                    status += 0;
                    datas = new int[]{status2};
                    if(status2 == 1) {
                        byte routeNo = data[6+getCoreDataStartPosition()];
                        datas = new int[]{};
                    } else if(status2 == 2) {
                        byte routeNo = data[6+getCoreDataStartPosition()];
                        datas = new int[]{};
                    }
                } else {
                    // A non-zero status1 shifts the code, so 3 gives 203, and the data keeps value
                    // positions 0 and 2. status1 is a signed byte, so raw 0x90 adds -112 and gives
                    // 88.
                    status += status1;
                    datas = new int[] {datas[0], datas[2]};
                }

                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(status, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA) {
                // The byte at offset 5 picks which coordinate move this is; the byte at offset 4
                // is the response value placed first in the result.
                int result = data[5+getCoreDataStartPosition()];
                int responseResult = data[4+getCoreDataStartPosition()];

                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 2);
                int status = 200;
                if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_MAX_HEIGHT) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_MAX_HEIGHT;
                    // The two coordinate targets combine the values with doubleByteConvertInt. The
                    // four microwave targets combine the first three values with
                    // byteToIntOfstoreyHeight, so those need at least three values.
                    int step = ByteUtils.doubleByteConvertInt(datas);
                    datas = new int[] {responseResult, step};
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_DELIVERY_LOCATION) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_DELIVERY_LOCATION;
                    int stepStatus = ByteUtils.doubleByteConvertInt(datas);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_TOP_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_SEND_TOP_MICROWAVE_OVEN;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_TOP_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_TAKE_TOP_MICROWAVE_OVEN;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_BOTTOM_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_SEND_BOTTOM_MICROWAVE_OVEN;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_BOTTOM_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_TAKE_BOTTOM_MICROWAVE_OVEN;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else {
                    // An unrecognised move keeps code 200 and sends null data, but the message is
                    // still closed by seq.
                    datas = null;
                }

                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(status, new Result(machineNo, VendingMachineKey.STATE_SUCCESS, seq, datas)));
                mVendingMachine.finishMsg(seq);
            }
        }

        @Override
        public void parsePacketOfTimeout(byte[] data) {
            // Reads the same header fields as parseReceiverPacket except innerHead, so a timed-out
            // setting request reports SETTING_PARAMS and never the REQUEST code.
            String seq = getSeqLabel(data);
            byte controlType = VendingMachineUtils.getSecondOrderCommand(data, getCoreDataStartPosition());
            byte operationType = VendingMachineUtils.getOperation(data, getCoreDataStartPosition());
            byte channelNo = VendingMachineUtils.getMachinePortOfPacket(data, getCoreDataStartPosition());
            String machineNo = mVendingMachine.getMachineNumberByPort(channelNo);

            // 100 is the fallback code for an operation or command not listed below.
            int status = 100;
            int[] datas = null;
            if(operationType == VendingMachineKey.OP_COMMAND_EXTRA) {
                status = 100;
                // These mappings use the same result codes as the matching success branches, so a
                // caller sees one code with either state.
                if(controlType == VendingMachineKey.OP_COMMAND_EXTRA_QUERY_LIFT_STATE) {
                    status = VendingMachineKey.OP_QUERY_LIFT_STATE;
                } else if(controlType == VendingMachineKey.OP_COMMAND_EXTRA_RESET_LIFT){
                    status = VendingMachineKey.OP_LIFT_RESET;
                } else if(controlType == VendingMachineKey.OP_COMMAND_EXTRA_GET_THE_STATUS_OF_THE_WAREHOUSE) {
                    status = VendingMachineKey.OP_WAREHOUSE_STATUS;
                }
            } else if(operationType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL) {
                status = 100;
                if(controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS) {
                    status = VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_QUERY_PARAMS;
                } else if(controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS){
                    status = VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_SETTING_PARAMS;
                } else if(controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE) {
                    status = VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_QUERY_STATE;
                } else if(controlType == VendingMachineKey.OP_COMMAND_EXTRA_TEMPERATURE_CONTROL_ON_OFF) {
                    status = VendingMachineKey.OP_EXTRA_TEMPERATURE_CONTROL_ON_OFF;
                }
            }else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA ){
                // Lift-unit timeouts compute the code as 200 plus the command byte, so command 4
                // gives 204, and carry the byte at offset 5 as the only value.
                byte type = data[5+getCoreDataStartPosition()];
                status = 200 + controlType;
                datas = new int[] {type};
            } else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA) {
                // Uses the same sub-operation byte as the success path; the data carries the
                // command byte, and an unlisted move keeps code 200.
                int result = data[5+getCoreDataStartPosition()];

                status = 200;
                datas = new int[] {controlType};
                if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_MAX_HEIGHT) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_MAX_HEIGHT;
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_UNIT_DELIVERY_LOCATION) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_DELIVERY_LOCATION;
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_TOP_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_SEND_TOP_MICROWAVE_OVEN;
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_TOP_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_TAKE_TOP_MICROWAVE_OVEN;
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_SEND_BOTTOM_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_SEND_BOTTOM_MICROWAVE_OVEN;
                } else if(result == VendingMachineKey.OP_COMMAND_LIFT_MOVE_COORD_EXTRA_TAKE_BOTTOM_MICROWAVE_OVEN) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFT_TAKE_BOTTOM_MICROWAVE_OVEN;
                }
            } else if(operationType == VendingMachineKey.OP_COMMAND_LIFT_UNITS_EXTRA ){
                if(controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_PICKUP_PARTITION) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_PICKUP_PARTITION;
                } else if(controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_TAKE_THE_WAREHOUSE_DOOR){
                    status = VendingMachineKey.OP_EXTRA_CONTROL_TAKE_THE_WAREHOUSE_DOOR;
                } else if(controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_THERMAL_INSULATING_DOOR) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_THERMAL_INSULATING_DOOR;
                } else if(controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_LIFTING_PLATFORM_CONTROL) {
                    status = VendingMachineKey.OP_EXTRA_CONTROL_LIFTING_PLATFORM;
                } else if(controlType == VendingMachineKey.OP_COMMAND_S2_EXTRA_CONTROL_THE_CONVEYOR_BELT){
                    status = VendingMachineKey.OP_EXTRA_CONTROL_THE_CONVEYOR_BELT;
                }

            }

            // Unlike the success paths, only sendFinishMsg is called here; finishMsg(seq) is not.
            mVendingMachine.sendFinishMsg(
                    new VendingMachineReturn(status, new Result(machineNo, VendingMachineKey.STATE_FAIL, seq, datas)));
        }

        @Override
        public String getSeqLabel(byte[] data) {
            return VendingMachineUtils.getSeqLabelOfGeneral(data, getCoreDataStartPosition());
        }
    
    }
