/*
 * Read-only device details built from a map of values, with string getters that return an empty
 * string when a value was absent.
 */
package com.calsatix.models;

import java.util.HashMap;

public class DeviceInfo {
    private final double batteryChargeV;
    private final String firmwareVersion;
    private final String serialNumber;
    private final String macAddress;
    private final String appBuildNumber;
    private final int batteryChargeRemainingPercent;

    /**
     * The numeric entries must be present and boxed as Double and Integer respectively. A missing
     * one fails on unboxing with NullPointerException, and an Integer under batteryChargeV, for
     * example, throws ClassCastException. String entries may be absent.
     */
    public DeviceInfo(final HashMap<String, Object> deviceInfoHashMap) {
        macAddress = (String) deviceInfoHashMap.get("macAddress");
        firmwareVersion = (String) deviceInfoHashMap.get("firmwareVersion");
        serialNumber = (String) deviceInfoHashMap.get("serialNumber");
        appBuildNumber = (String) deviceInfoHashMap.get("appBuildNumber");
        batteryChargeV = (double) deviceInfoHashMap.get("batteryChargeV");
        batteryChargeRemainingPercent = (int) deviceInfoHashMap.get("batteryChargeRemainingPercent");
    }

    public String getMacAddress() {
        return macAddress == null ? "" : macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion == null ? "" : firmwareVersion;
    }

    public double getBatteryChargeV() {
        return batteryChargeV;
    }

    public int getBatteryChargeRemainingPercent() {
        return batteryChargeRemainingPercent;
    }

    public String getSerialNumber() {
        return serialNumber == null ? "" : serialNumber;
    }

}
