/*
 * Implements the device and bill-receiver interfaces with bodies that do nothing. The control
 * methods (init, start and stop receiving, reject, receive, release) have no effect, and the
 * listener setters keep nothing. The queries return fixed values: false for isInitDevices, null
 * for getDevicesName and 0 for getCashTheAmount.
 */
package com.solrovik.pmod.itcbillvalidator;

import android.os.Handler;
import android.os.Message;

import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.IReceiverDevice;
import com.solrovik.pmod.cash.ReceiveEvenListener;
import com.solrovik.serialportsdk.SerialportEventListener;

public class LX7Devices implements Handler.Callback,
        IDevices,
        IReceiverDevice {

    @Override
    public void initDevice() {

    }

    @Override
    public boolean isInitDevices() {
        return false;
    }

    @Override
    public void startReceive() {
        
    }

    @Override
    public void stopReceive() {
        
    }

    @Override
    public void checkConnected() {
        
    }

    @Override
    public void setInitParse(String serialPort, int baudRate) {
        
    }

    @Override
    public void rejectionMoney(int billType, double money) {
        
    }

    @Override
    public void receiveMoney() {
        
    }

    @Override
    public void releaseDevice() {
        
    }

    @Override
    public String getDevicesName() {
        return null;
    }

    @Override
    public void setDevicesInitListener(DevicesInitListener l) {
        
    }

    @Override
    public void setSerialportEventListener(SerialportEventListener l) {
        
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false from a Handler.Callback lets the Handler go on to its own handleMessage.
        return false;
    }

    @Override
    public void setReceiveEvenListener(ReceiveEvenListener l) {
        
    }

    @Override
    public double getCashTheAmount() {
        return 0;
    }

}
