/*
 * Reads one field of the current local date or time per call, each from a new Calendar, so values
 * from separate calls come from separate instants.
 */
package com.solrovik.serialportsdk.utils;

import java.util.Calendar;

public class DateUtils {

    public static int getDoubleDigitOfYear() {
        return Calendar.getInstance().get(Calendar.YEAR) % 100;
    }

    public static int getMonth() {
        // Calendar months count from 0, so the +1 gives 1 to 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getSecond() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }
}
