package com.dorletro.pointme.sdk.test.data;

/**
 * A sample BLE manufacturer data package as an even-length hex string, with the RSSI it is
 * received at.
 */
public class TestHexData {
    private final String hex;
    private final int rssi;

    public TestHexData(String hex, int rssi) {
        this.hex = hex;
        this.rssi = rssi;
    }

    public String getHex() {
        return hex;
    }

    public int getRssi() {
        return rssi;
    }
}
