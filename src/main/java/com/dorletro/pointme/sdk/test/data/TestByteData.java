package com.dorletro.pointme.sdk.test.data;

/**
 * A sample BLE manufacturer data package as raw bytes, with the RSSI it is received at.
 */
public class TestByteData {
    private final byte[] bytes;
    private final int rssi;

    public TestByteData(byte[] bytes, int rssi) {
        this.bytes = bytes;
        this.rssi = rssi;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getRssi() {
        return rssi;
    }
}
