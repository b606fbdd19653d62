package com.dorletro.pointme.sdk.scanner;

/**
 * What the host asks of the scanner: the API key sent with every request, and which of GPS and
 * Bluetooth must be available for scanning.
 */
public class PNMScannerConfiguration {
    private final String apiToken;
    private final boolean requireGPS;
    private final boolean requireBluetooth;

    public PNMScannerConfiguration(String apiToken, boolean requireGPS, boolean requireBluetooth) {
        this.apiToken = apiToken;
        this.requireGPS = requireGPS;
        this.requireBluetooth = requireBluetooth;
    }

    public String getApiToken() {
        return apiToken;
    }

    public boolean requireGPS() {
        return requireGPS;
    }

    public boolean requireBluetooth() {
        return requireBluetooth;
    }
}
