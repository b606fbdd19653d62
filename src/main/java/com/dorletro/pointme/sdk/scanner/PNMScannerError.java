package com.dorletro.pointme.sdk.scanner;

/**
 * Reasons the scanner reports through PNMScannerDelegate.scannerError.
 */
public enum PNMScannerError {
    BleNotAuthorized,
    BleUnavailable,
    BleMissing,
    GPSNotAuthorized,
    GPSUnavailable,
    ServerFetchFailed
}
