package com.dorletro.pointme.sdk.blepackage.parser;

import com.dorletro.pointme.sdk.blepackage.data.PNMBlePackageDefault;
import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultDeviceLocation;

/**
 * Same packages as the default manager, only buffered in the bridge. The result is the device
 * location the scanner's BLE timer asks the bridge for on every interval.
 */
public class PNMBlePackageManagerDeviceLocation extends PNMBlePackageManager<PNMBlePackageDefault, PNMBleResultDeviceLocation> {

    public PNMBlePackageManagerDeviceLocation(Listener<PNMBleResultDeviceLocation> listener) {
        super(listener);
    }

    @Override
    public PNMBlePackageDefault addBlePackage(byte[] data, int rssi) {
        return PNMBlePackageManagerDefault.parseAndBuffer(data, rssi);
    }
}
