/*
 * Callback that receives each serial port event as one string.
 */
package com.solrovik.serialportsdk;

public interface SerialportEventListener {
    void serialportEvent(String event);
}
