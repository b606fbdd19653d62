package com.dorletro.pointme.sdk.api.dto;

/**
 * BLE settings of the server configuration. Public fields, read from Java and Kotlin alike.
 */
public class PNMBleConfiguration {
    // Milliseconds between two beacon calculations
    public int logicalPairCalculationInterval = 1000;
    // dB; two beams closer than this count as one direction
    public int rssiThreshold = 5;

    @Override
    public String toString() {
        return "PNMBleConfiguration{" +
                "logicalPairCalculationInterval=" + logicalPairCalculationInterval +
                ", rssiThreshold=" + rssiThreshold +
                '}';
    }
}
