package com.solrovik.serialportsdk;

import android.util.Log;

import com.solrovik.serialportsdk.utils.ByteUtils;

import java.util.Arrays;

public class VendingMachineParseCommon extends BaseVendingMachineParse {
    
        public VendingMachineParseCommon(BaseVendingMachineParse.IVendingMachineParseListener listener) {
            super(listener);
        }

        @Override
        public boolean isCanParseCommand(int innerHead, int cmd, byte[] data) {
            if(isSpecialCommand(innerHead, cmd) == true) {
                return true;
            }
    
            if(((innerHead == (byte)0xAA || innerHead == (byte)0xEE) && cmd == 0x03)) {
                return true;
            }
            return false;
        }

        private boolean isSpecialCommand(int innerHead, int cmd) {
            if((innerHead == (byte)0xAA || innerHead == (byte)0xEE) && cmd == 0x22) {
                return true;
            }
            if((innerHead == (byte)0xAA || innerHead == (byte)0xEE || innerHead == 0x55)  && cmd == 0x23) {
                return true;
            }
            if((innerHead == (byte)0xAA || innerHead == (byte)0xEE) && cmd == (byte)0xF8) {
                return true;
            }
            if((innerHead == (byte)0xAA || innerHead == (byte)0xEE) && cmd == (byte)0xF8) {
                return true;
            }
            if((innerHead == (byte)0xAA || innerHead == (byte)0xEE) && cmd == 0x1f) {
                return true;
            }
            return false;
        }
    
        @Override
        public void parseReceiverPacket(byte[] data) {
            String seq = getSeqLabel(data);
            byte controlType = VendingMachineUtils.getSecondOrderCommand(data, getCoreDataStartPosition());
            byte operationType = VendingMachineUtils.getOperation(data, getCoreDataStartPosition());
            byte channelNo = VendingMachineUtils.getMachinePortOfPacket(data, getCoreDataStartPosition());
            byte innerHead = VendingMachineUtils.getInnerHeadIndexTwo(data,getCoreDataStartPosition());
            String machineNo = mVendingMachine.getMachineNumberByPort(channelNo);
            int[] datas = null;
            if(operationType == 0x22 && controlType == 0x00) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition());
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(5, new Result(machineNo, 1001, seq, datas[1])));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == 0x22 && controlType == 0x01) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition());
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(6, new Result(machineNo, 1001, seq, datas[1])));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == 0x22 && controlType == 0x02) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition());
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(7, new Result(machineNo, 1001, seq, datas[1])));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == 0x23 && controlType == 0x00) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(101, new Result(machineNo, 1001, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(innerHead == (byte)0xee && operationType == 0x23 && controlType == 0x01) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                // the high bit marks a negative value
                if(datas[0] != 0xff && (datas[0]&0x80) > 0) {
                    datas[0] = -(datas[0] ^ (0x80));
                }
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(102, new Result(machineNo, 1001, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(innerHead == (byte)0x55 && operationType == 0x23 && controlType == 0x01) {
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(103, new Result(machineNo, 1001, seq, null)));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == 0x23 && controlType == 0x02) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                if(datas[0] != 0xff && (datas[0]&0x80) > 0) {
                    datas[0] = -(datas[0] ^ (0x80));
                }
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(104, new Result(machineNo, 1001, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == 0x23 && controlType == 0x03) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(105, new Result(machineNo, 1001, seq, datas)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == (byte)0xF8 && controlType == 0x01) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];
                int[] datas1=new int[2];
                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(201, new Result(machineNo, 1001, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == (byte)0xF8 && controlType == 0x02) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(202, new Result(machineNo, 1001, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == (byte)0xF8 && controlType == 0x03) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(203, new Result(machineNo, 1001, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == (byte)0xF8 && controlType == 0x04) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;
                Log.d("taglog", "data "+Arrays.toString(datas));
                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(204, new Result(machineNo, 1001, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            }
            else if(operationType == (byte)0xF8 && controlType == 0x05) {
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);
                int status1=datas[0];
                int status2=datas[2];

                int[] datas1=new int[2];

                datas1[0]=status1;
                datas1[1]=status2;

                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(205, new Result(machineNo, 1001, seq, datas1)));
                mVendingMachine.finishMsg(seq);
            } else if(innerHead == (byte)0xee && operationType == 0x03 ) {
                if(mVendingMachine != null && mVendingMachine instanceof VendingMachineMananger) {
                    ((VendingMachineMananger)mVendingMachine).enterUpgradeMode();
                }
            } else if(operationType == (byte)0xF8 ){
                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 1);

                byte status1 = data[4+getCoreDataStartPosition()];
                byte status2 = data[5+getCoreDataStartPosition()];
                int status = 200;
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
                    status += status1;
                    datas = new int[] {datas[0], datas[2]};
                }

                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(status, new Result(machineNo, 1001, seq, datas)));
                mVendingMachine.finishMsg(seq);
            } else if(operationType == (byte)0x1F) {
                int result = data[5+getCoreDataStartPosition()];
                int responseResult = data[4+getCoreDataStartPosition()];

                datas = VendingMachineUtils.getCommandValFromPacket(data, getCoreDataStartPosition(), 2);
                int status = 200;
                if(result == 1) {
                    status = 150;
                    int step = ByteUtils.doubleByteConvertInt(datas);
                    datas = new int[] {responseResult, step};
                } else if(result == 2) {
                    status = 151;
                    int stepStatus = ByteUtils.doubleByteConvertInt(datas);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == 3) {
                    status = 152;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == 4) {
                    status = 153;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == 5) {
                    status = 154;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else if(result == 6) {
                    status = 155;
                    int stepStatus = VendingMachineUtils.byteToIntOfstoreyHeight(datas[0], datas[1], datas[2]);
                    datas = new int[] {responseResult, stepStatus};
                } else {
                    datas = null;
                }

                mVendingMachine.sendFinishMsg(
                        new VendingMachineReturn(status, new Result(machineNo, 1001, seq, datas)));
                mVendingMachine.finishMsg(seq);
            }
        }

        @Override
        public void parsePacketOfTimeout(byte[] data) {
            String seq = getSeqLabel(data);
            byte controlType = VendingMachineUtils.getSecondOrderCommand(data, getCoreDataStartPosition());
            byte operationType = VendingMachineUtils.getOperation(data, getCoreDataStartPosition());
            byte channelNo = VendingMachineUtils.getMachinePortOfPacket(data, getCoreDataStartPosition());
            String machineNo = mVendingMachine.getMachineNumberByPort(channelNo);

            int status = 100;
            int[] datas = null;
            if(operationType == 0x22) {
                status = 100;
                if(controlType == 0x00) {
                    status = 5;
                } else if(controlType == 0x01){
                    status = 6;
                } else if(controlType == 0x02) {
                    status = 7;
                }
            } else if(operationType == 0x23) {
                status = 100;
                if(controlType == 0x00) {
                    status = 101;
                } else if(controlType == 0x01){
                    status = 102;
                } else if(controlType == 0x02) {
                    status = 104;
                } else if(controlType == 0x03) {
                    status = 105;
                }
            }else if(operationType == (byte)0xF8 ){
                byte type = data[5+getCoreDataStartPosition()];
                status = 200 + controlType;
                datas = new int[] {type};
            } else if(operationType == 0x1F) {
                int result = data[5+getCoreDataStartPosition()];

                status = 200;
                datas = new int[] {controlType};
                if(result == 1) {
                    status = 150;
                } else if(result == 2) {
                    status = 151;
                } else if(result == 3) {
                    status = 152;
                } else if(result == 4) {
                    status = 153;
                } else if(result == 5) {
                    status = 154;
                } else if(result == 6) {
                    status = 155;
                }
            } else if(operationType == (byte)0xF8 ){
                if(controlType == 0x01) {
                    status = 201;
                } else if(controlType == 0x02){
                    status = 202;
                } else if(controlType == 0x03) {
                    status = 203;
                } else if(controlType == 0x04) {
                    status = 204;
                } else if(controlType == 0x05){
                    status = 205;
                }

            }

            mVendingMachine.sendFinishMsg(
                    new VendingMachineReturn(status, new Result(machineNo, 1002, seq, datas)));
        }

        @Override
        public String getSeqLabel(byte[] data) {
            return VendingMachineUtils.getSeqLabelOfGeneral(data, getCoreDataStartPosition());
        }
    
    }
