/*
 * Keeps an insertion-ordered list of peripherals and acts as the single init listener for all of
 * them. addDevices points each new device's init callbacks back at this manager. The manager
 * relays initSuccess, initFinish and initFail to whatever listener setDevicesInitListener holds
 * when the callback arrives, so that listener may be set before or after devices are added.
 * initDevices, releaseAllDevices and the name lookup all walk the same list in insertion order.
 */
package com.solrovik.pmod;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 外设管理类
 */
public class ExternalDevicesManager implements DevicesInitListener, IDevicesManager {

    private List<IDevices> devices = new ArrayList<>();
    private DevicesInitListener initListener;

    @Override
    public void initDevices() {
        if (devices.size() > 0) {
            for (IDevices device : devices) {
                device.initDevice();
            }
        }
    }

    @Override
    public void addDevices(IDevices device) {
        if (device == null) {
            return;
        }

        // contains compares with equals, so adding an equal device again leaves one entry and one
        // listener registration.
        if (devices.contains(device)) {
            return;
        }

        devices.add(device);
        device.setDevicesInitListener(this);
    }

    @Override
    public void releaseAllDevices() {
        if (devices.size() > 0) {
            for (IDevices device : devices) {
                device.releaseDevice();
            }
        }
    }

    @Override
    public IDevices getDevicesByName(String devicesName) {
        // An empty list or a null or empty name returns null without scanning; otherwise the first
        // device in insertion order whose name equals the argument wins.
        if (devices.size() > 0 && !TextUtils.isEmpty(devicesName)) {
            for (IDevices device : devices) {
                if (devicesName.equals(device.getDevicesName())) {
                    return device;
                }
            }
        }
        return null;
    }

    @Override
    public List<IDevices> getAllDevices() {
        // Callers get a copy, so changing it doesn't alter the managed devices.
        return new ArrayList<>(devices);
    }

    @Override
    public void initSuccess(IDevices devices) {
        if (initListener != null) {
            initListener.initSuccess(devices);
        }
    }

    @Override
    public void initFinish(IDevices devices) {
        if (initListener != null) {
            initListener.initFinish(devices);
        }
    }

    @Override
    public void initFail(IDevices devices) {
        if (initListener != null) {
            initListener.initFail(devices);
        }
    }

    public void setDevicesInitListener(DevicesInitListener listener) {
        this.initListener = listener;
    }
}
