/*
 * Mutable bean holding one machine's mcuid, port byte, version and type, with plain getters and
 * setters and a toString for logs.
 */
package com.solrovik.serialportsdk.entity;

public class LCMachineInfo {
    private String mcuid;
    private byte port;
    private int version;
    private int machineType;

    public String getMcuid() {
        return mcuid;
    }

    public void setMcuid(String mcuid) {
        this.mcuid = mcuid;
    }

    public byte getPort() {
        return port;
    }

    public void setPort(byte port) {
        this.port = port;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getMachineType() {
        return machineType;
    }

    public void setMachineType(int machineType) {
        this.machineType = machineType;
    }

    @Override
    public String toString() {
        // The port byte is printed unsigned, so a stored (byte) 0xC8 shows as 200 instead of -56.
        return "LCMachineInfo{mcuid='" + mcuid + "', port=" + (port & 0xFF) + ", version=" + version + ", machineType=" + machineType + '}';
    }
}
