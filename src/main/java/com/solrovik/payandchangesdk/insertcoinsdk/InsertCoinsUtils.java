/*
 * Regex and length helpers for the serial framing. They count and locate a header pattern in a hex
 * dump and give the fixed packet length.
 */
package com.solrovik.payandchangesdk.insertcoinsdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsertCoinsUtils {

    public static int getHeadCount(String packetData,String headRegexStr){
        int count = 0;

        // The header text is compiled as a regex on every call, and find counts non-overlapping
        // matches.
        Pattern pattern = Pattern.compile(headRegexStr);
        Matcher matcher = pattern.matcher(packetData);

        while (matcher.find()){
            count++;
        }

        return count;
    }

    public static int getHeadIndex(String packetData, String headRegexStr, int headIndex) {
        int startNum = -1;

        Pattern pattern = Pattern.compile(headRegexStr);
        Matcher matcher = pattern.matcher(packetData);

        while (matcher.find()){
            // Takes the first match at or after hex index headIndex; returns -1 when there is
            // none.
            if (matcher.start()>=headIndex){
                startNum = matcher.start();
                break;
            }
        }

        // convert hex-string position to byte position
        if (startNum >-1){
            // Hex index 4 maps to byte 2. An odd index such as 3 marks a match spanning two bytes
            // and rounds up to byte 2.
            if (startNum%2>0){
                return (startNum/2)+1;
            }else{
                return  (startNum/2);
            }
        }else{
            return -1;
        }
    }


    public static int getPacketLength(byte[] buf) {
        // Returns 5 once at least five bytes are present, otherwise -1, which parseBuffer treats
        // as incomplete.
        if (buf!=null && buf.length>=ProtocolConstants.INT_FIVE){
            return ProtocolConstants.INT_FIVE;
        }else{
            return - 1;
        }
    }

}
