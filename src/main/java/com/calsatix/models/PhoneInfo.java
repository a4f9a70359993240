/*
 * Reads a phone's manufacturer, model number, version and build number from a map once into final
 * fields. The string getters turn a missing value into an empty string.
 */
package com.calsatix.models;

import java.util.HashMap;

/**
 * PhoneInfo represents the specifications of the Client's phone.
 */
public class PhoneInfo {
    private final String manufacturer;
    private final String modelNumber;
    private final int version;
    private final String buildNumber;

    public PhoneInfo(HashMap<String, Object> phoneInfo) {
        manufacturer = (String) phoneInfo.get("manufacturer");
        modelNumber = (String) phoneInfo.get("modelNumber");
        // Unlike the strings, version has no fallback. The Integer is unboxed here, so a missing
        // key throws NullPointerException.
        version = (Integer) phoneInfo.get("version");
        buildNumber = (String) phoneInfo.get("buildNumber");
    }

    public String getManufacturer() {
        return manufacturer == null ? "" : manufacturer;
    }

    public String getModelNumber() {
        return modelNumber == null ? "" : modelNumber;
    }

    public int getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber == null ? "" : buildNumber;
    }
}
