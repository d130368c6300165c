/*
 * Configures a jSerialComm port from the constructor's settings, treating zero data bits as 8, any
 * stop-bit count but 2 as one and any parity letter but E or O as none, then opens it; both stream
 * getters throw IOException if opening failed.
 */
package android.serialport;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the vendor's native serial-port class, which no registry serves. It opens the
 * device through jSerialComm with the given settings, so the SDK's own threads read and write a
 * real tty or pty. A system property "serialport.&lt;path&gt;" names another device to open in place
 * of that path.
 */
public class YySerialPort {
    private static String suPath;

    private final SerialPort port;
    private final boolean opened;

    public YySerialPort(File device, int baudrate, int flags, boolean flowControl, int dataBits, int stopBits, char parity) {
        String path = System.getProperty("serialport." + device.getPath(), device.getPath());
        port = SerialPort.getCommPort(path);
        int parityValue;
        switch (parity) {
            case 'E':
            case 'e':
                parityValue = SerialPort.EVEN_PARITY;
                break;
            case 'O':
            case 'o':
                parityValue = SerialPort.ODD_PARITY;
                break;
            default:
                parityValue = SerialPort.NO_PARITY;
                break;
        }
        port.setComPortParameters(baudrate, dataBits == 0 ? 8 : dataBits,
                stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parityValue);
        port.setFlowControl(flowControl
                ? SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED
                : SerialPort.FLOW_CONTROL_DISABLED);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0);
        opened = port.openPort();
    }

    public InputStream getInputStream() throws IOException {
        if (!opened)
            throw new IOException("cannot open " + port.getSystemPortPath());
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (!opened)
            throw new IOException("cannot open " + port.getSystemPortPath());
        return port.getOutputStream();
    }

    public void release() {
        port.closePort();
    }

    public static void setSuPath(String path) {
        suPath = path;
    }
}
