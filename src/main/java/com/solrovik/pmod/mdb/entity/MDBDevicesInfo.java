/*
 * Plain holder for a device's identity strings, software version and state, all printed by
 * toString for logging.
 */
package com.solrovik.pmod.mdb.entity;

public class MDBDevicesInfo {
    public String manufacturerCode;     //3
    public String serialNumber;         //12
    public String modelNumber;          //12
    /**
     * Four decimal digits decoded from two BCD bytes by RVM920MDevicesManager.
     */
    public int softwareVersion;         //2
    public long state;

    @Override
    public String toString() {
        return "MDBDevicesInfo{" +
                "manufacturerCode='" + manufacturerCode + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", modelNumber='" + modelNumber + '\'' +
                ", softwareVersion=" + softwareVersion +
                ", state=" + state +
                '}';
    }
}
