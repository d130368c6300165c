/*
 * Holds identification data for the connected device: manufacturer, serial and model strings, a
 * software version and a state value. toString prints every field for logging, showing null or 0
 * for any field never set.
 */
package com.solrovik.pmod.nayax;

/**
 * 设备信息
 */
public class NayaxDevicesInfo {
    public String manufacturerCode;
    public String serialNumber;
    public String modelNumber;
    public int softwareVersion;
    public long state;

    @Override
    public String toString() {
        return "NayaxDevicesInfo{" +
                "manufacturerCode='" + manufacturerCode + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", modelNumber='" + modelNumber + '\'' +
                ", softwareVersion=" + softwareVersion +
                ", state=" + state +
                '}';
    }
}
