/*
 * Turns a throwable's full printed stack trace, including its cause chain, into a string by
 * writing it to an in-memory writer.
 */
package com.solrovik.serialportsdk.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    public static String getThrowableMsg(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
