package com.dorletro.pointme.sdk.bleconnect;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device seen by the gateway scan. The name is the advertised one; it keeps the last name seen,
 * so a result without a name does not clear it.
 */
public class DiscoveredBluetoothDevice {
    private final BluetoothDevice device;
    private String name;

    public DiscoveredBluetoothDevice(@NonNull final ScanResult scanResult) {
        device = scanResult.getDevice();
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void update(@NonNull final ScanResult scanResult) {
        final ScanRecord record = scanResult.getScanRecord();
        if (record != null && record.getDeviceName() != null) {
            name = record.getDeviceName();
        }
    }

    /**
     * Same device means the same address.
     */
    public boolean matches(@NonNull final ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }
}
