/*
 * Plain holder for device identity strings and a software version, with no state field.
 */
package com.solrovik.pmod.nayax;

/**
 * 设备信息
 */
public class NayaxVposMachineInfo {
    public String manufacturerCode;
    public String serialNumber;
    public String modelNumber;
    public int softwareVersion;
}
