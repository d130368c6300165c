/*
 * Opens a single serial device through YySerialPort with the given line settings and holds it
 * until closeSerialPort releases it. The port is opened in the constructor, so a holder normally
 * owns an open port from creation.
 */
package com.solrovik.serialportsdk.base;

import android.serialport.YySerialPort;
import android.text.TextUtils;

import java.io.File;
import java.security.InvalidParameterException;

public class SerialPortHolder {
    private String serialPortPath;
    private int baudrate;
    private YySerialPort serialPort = null;

    private boolean flowControl;
    private int dataBits;
    private int stopBits;
    private char parity;

    public SerialPortHolder(String serialPortPath, int baudrate) {
        // Defaults are no flow control, 0 data bits, 0 stop bits and parity '0'.
        this(serialPortPath, baudrate, false, 0, 0, '0');
    }

    public SerialPortHolder(String serialPortPath, int baudrate, boolean flowControl, int dataBits, int stopBits, char parity) {
        this.serialPortPath = serialPortPath;
        this.baudrate = baudrate;
        this.flowControl = flowControl;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;

        if (!hasDevice())
            new IllegalArgumentException("serialPortPath can't is null or empty");
        serialPort = createSerialPort();
    }

    public YySerialPort getSerialPort() {
        return serialPort;
    }


    /**
     * Synchronized, and reuses an already open port, so repeated calls never reopen the device. An
     * empty path or a baudrate of -1 throws InvalidParameterException, which escapes the
     * constructor.
     */
    protected synchronized YySerialPort createSerialPort() {
        if (serialPort == null) {
            if (serialPortPath.length() == 0 || baudrate == -1)
                throw new InvalidParameterException();
            serialPort = new YySerialPort(new File(serialPortPath), baudrate, 0, flowControl, dataBits, stopBits, parity);
            BaseSerialPort.printLog("create serialport  path : " + serialPortPath + "   baudrate : " + baudrate);
        }
        return serialPort;
    }

    /**
     * After release the field is nulled, so a second call does nothing and getSerialPort returns
     * null.
     */
    public void closeSerialPort() {
        if (serialPort != null) {
            BaseSerialPort.printLog("close serialport  path : " + serialPortPath + "   baudrate : " + baudrate);
            serialPort.release();
            serialPort = null;
        }
    }

    /**
     * True only for a non-empty path that exists on the file system; it does not check that the
     * path is readable or is a serial device.
     */
    protected boolean hasDevice() {
        if (TextUtils.isEmpty(serialPortPath))
            return false;
        File file = new File(serialPortPath);
        if (!file.exists()) {
            return false;
        }
        return true;
    }


}
