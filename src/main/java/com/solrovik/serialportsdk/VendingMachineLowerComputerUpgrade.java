/*
 * Runs a text-based upgrade exchange over a serial port. Each incoming reply is matched by prefix
 * against a fixed table of expected lines, and the packet at the same table index is sent back, so
 * the table order defines the conversation. Index 13 captures a file path from the reply. Index 14
 * downloads that file and sends only its length, and index 15 sends the length header followed by
 * the file bytes, so 15 relies on 14 having run first. Two CountdownThread timers report to the
 * same listener: a short one that every matched reply resets, and an overall one that nothing
 * resets; startUpgrade arms both and stopUpgrade disarms them.
 */
package com.solrovik.serialportsdk;

import com.solrovik.serialportsdk.base.BasePacket;
import com.solrovik.serialportsdk.base.BaseSerialPort;
import com.solrovik.serialportsdk.utils.ByteUtils;
import com.solrovik.serialportsdk.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class VendingMachineLowerComputerUpgrade {

    /**
     * The short per-reply timer created in startUpgrade passes true here, and the overall timer
     * passes false.
     */
    public interface CountDownListener {
        public void countdownFinish(boolean isFinishedUpgrade);
    }

    private BaseSerialPort serialPort;
    private CountDownListener countdownListener;
    /**
     * Holds the size of lines, taken once at the end of the constructor, so entries added to lines
     * later would never be scanned.
     */
    private int lineCount = 0;
    /**
     * Holds the expected reply prefixes; position i here pairs with position i in packets, so the
     * two lists must keep the same length and order.
     */
    private List<String> lines = new ArrayList<String>();
    /**
     * Holds the replies to send back, indexed like lines; entries 14 and 15 are never sent because
     * those steps build their packets from the downloaded file.
     */
    private List<byte[]> packets = new ArrayList<byte[]>();
    private Pattern pattern = Pattern.compile("");
    /**
     * Set when a reply matches index 13 and read when a reply matches index 14.
     */
    private String filePath;
    /**
     * Downloaded at index 14 and reused at index 15 for the combined header and body.
     */
    private byte[] fileContent;

    private static int firstTimeoutSeconds = 30;        //第一阶段超时时间，无任何反应也算超时
    private static int secondTimeoutSeconds = 300;      //整体升级超时时间
    /**
     * Reset by every matched reply, so it fires only after a full period with no recognised reply.
     */
    private CountdownThread firstTimer;
    /**
     * Never reset, so it limits the whole upgrade no matter how much traffic arrives.
     */
    private CountdownThread secondTimer;

    public VendingMachineLowerComputerUpgrade(BaseSerialPort serialPort, CountDownListener countdownListener) {
        this.serialPort = serialPort;
        this.countdownListener = countdownListener;
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");
        lines.add("");


        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});
        packets.add(new byte[] {});


        lineCount = lines.size();
    }

    /**
     * Scans every table entry without stopping at the first match, so one reply can trigger more
     * than one send; returns true when at least one entry matched. For each match it resets the
     * short timer, sends, then clears the port's receive cache. The early returns at indices 13
     * and 14 skip the cache clear and every later entry.
     */
    public boolean parseReceiverPacket(byte[] data, String lowLevelReturnStr) {
        BaseSerialPort.printLog("");

        boolean isExist = false;
        for(int i=0; i<lineCount; i++) {
            // only replies that start with a known line are handled
            if(lowLevelReturnStr.indexOf(lines.get(i)) != 0) {
                continue;
            }
            isExist = true;
            if(firstTimer != null) {
                firstTimer.resetCountdown();
            }

            if(i==14) {
                // If the download yields null, the method returns before sending anything or
                // clearing the cache, and fileContent stays null.
                fileContent = FileUtils.getUrlFile(filePath);
                if(fileContent == null) {
                    return isExist;
                }

                BaseSerialPort.printLog(""+fileContent.length+""+new String(fileContent));
    
                // The header is the decimal byte count plus CRLF; a 1024-byte file gives the six
                // ASCII bytes "1024\r\n".
                byte[] packet = (""+fileContent.length+"\r\n").getBytes();
                serialPort.sendImmediatelyMsg(new BasePacket(packet));
                BaseSerialPort.printLog(""+hexToText(lowLevelReturnStr)+""+i+"   "+hexToText(ByteUtils.byteArrayToHexStr(packet)));
            } else if(i==15) {
                BaseSerialPort.printLog(""+hexToText(lowLevelReturnStr)+""+i+"   ");

                // length header followed by the file content
                byte[] packet = (""+fileContent.length+"\r\n").getBytes();
                // For that 1024-byte file the buffer is 6 + 1024 = 1030 bytes, with the header at
                // offsets 0 to 5 and the file starting at offset 6.
                byte[] gudingPacket = new byte[packet.length+fileContent.length];
                System.arraycopy(packet, 0, gudingPacket, 0, packet.length);
                System.arraycopy(fileContent, 0, gudingPacket, packet.length, fileContent.length);

                serialPort.sendImmediatelyMsg(new BasePacket(gudingPacket));
                // Only the header part goes to the log, not the file body.
                BaseSerialPort.printLog(""+hexToText(lowLevelReturnStr)+""+i+"   "+hexToText(ByteUtils.byteArrayToHexStr(packet)));
            }
            else {
                if(i==13) {
                    if(lowLevelReturnStr.indexOf("") <= 0) return isExist;
                    String input = new String(data);
                    // Drops the first 19 and the last 3 characters of the raw reply; a
                    // 40-character reply yields characters 19 to 36, an 18-character path. The
                    // reply must be at least 22 characters long or substring throws.
                    filePath = input.substring(19, input.length() - 3);
                }
                byte[] packet = packets.get(i);
                serialPort.sendImmediatelyMsg(new BasePacket(packet));
                BaseSerialPort.printLog(""+hexToText(lowLevelReturnStr)+""+i+"   "+hexToText(ByteUtils.byteArrayToHexStr(packet)));
            }

            serialPort.clearReceivedCacheData();
        }

        return isExist;
    }

    /**
     * Reads the string as consecutive two-digit hex pairs and turns each pair into one char for
     * the log, so "4F4B" becomes "OK". A lone trailing digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    private static String hexToText(String output) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < output.length() - 1; i += 2) {
            String result = output.substring(i, (i + 2));
            char outputChar = (char) Integer.parseInt(result, 16);
            text.append(outputChar);
        }
        return text.toString();
    }

    /**
     * Returns true when the reply ends with any of three markers or starts with a fourth.
     */
    public boolean checkUpgradeCondition(String lowLevelReturnStr) {
        if(endsWithMarker(lowLevelReturnStr, "") ||
                endsWithMarker(lowLevelReturnStr, "") ||
                endsWithMarker(lowLevelReturnStr, "") ||
                startsWithMarker(lowLevelReturnStr, "")) {
            return true;
        }
        return false;
    }

    // a blank marker matches nothing
    public static boolean endsWithMarker(String str, String marker) {
        return !marker.isEmpty() && str.endsWith(marker);
    }

    private static boolean startsWithMarker(String str, String marker) {
        return !marker.isEmpty() && str.startsWith(marker);
    }

    /**
     * Any running timers are stopped before new ones are created, because a finished Thread cannot
     * be started again and an old timer left running would still call the listener.
     */
    public void startUpgrade() {
        if(firstTimer != null) firstTimer.setStop(true);
        firstTimer = new CountdownThread(firstTimeoutSeconds, countdownListener, true);
        firstTimer.start();

        if(secondTimer != null) secondTimer.setStop(true);
        secondTimer = new CountdownThread(secondTimeoutSeconds, countdownListener);
        secondTimer.start();
    }
    
    /**
     * Stopping also drops each timer's listener, so neither will report after this call, though
     * each thread may run up to about one more second before it exits.
     */
    public void stopUpgrade() {
        if(firstTimer != null) firstTimer.setStop(true);
        if(secondTimer != null) secondTimer.setStop(true);
    }

    /**
     * Counts down in one-second sleeps on its own thread. Unless stopped, it calls the listener
     * once with notifyFlag when the count reaches zero. countdown and isStop are volatile so the
     * serial thread can reset or stop it while it sleeps.
     */
    static class CountdownThread extends Thread {
        private final int initialValue;
        private volatile int countdown;
        private volatile boolean isStop = false;
        private CountDownListener listener;
        private boolean notifyFlag;

        public CountdownThread(int countdownValue, CountDownListener listener) {
            this(countdownValue, listener, false);
        }

        public CountdownThread(int countdownValue, CountDownListener listener, boolean notifyFlag) {
            this.countdown = countdownValue;
            this.listener = listener;
            this.initialValue = countdownValue;

            this.notifyFlag = notifyFlag;
        }

        /**
         * Puts the count back to its start, for example from 5 back to 30 on the short timer, so
         * the loop runs a full period again.
         */
        public void resetCountdown() {
            countdown = initialValue;
        }

        @Override
        public void run() {
            // A start of 30 runs the loop 30 times, about 30 seconds; a start of 0 or less skips
            // the loop and notifies at once.
            while(countdown > 0) {
                countdown--;
             
     
                if (isStop == true) {
                    return;
                }


                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                System.out.println(""+countdown+""+initialValue);
            }
            
            // Catches a stop that arrives during the last sleep, after the loop condition has
            // already failed.
            if (isStop == true) {
                return;               
            }

            // The listener is read into a local because setStop may null the field from another
            // thread; clearing it afterwards prevents a second callback.
            CountDownListener current = listener;
            if(current != null) {
                current.countdownFinish(notifyFlag);
                listener = null;
            }
        }

        /**
         * Passing true also clears the listener, so a thread that has not yet reached the callback
         * finds nothing to notify.
         */
        public void setStop(boolean isStop) {
            this.isStop = isStop;
            if(isStop == true) {
                this.listener = null;
            }
        }

        /**
         * Overwrites the remaining count without touching initialValue, so a later resetCountdown
         * still returns to the original start.
         */
        public void setCountDown(int countdown) {
            this.countdown = countdown;
        }
    }
}
