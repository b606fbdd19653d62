package com.dorletro.pointme.sdk.blepackage.parser;

import com.dorletro.pointme.sdk.blepackage.data.PNMBlePackageDefault;
import com.dorletro.pointme.sdk.ndk.PNMSubmodulesBridge;

/**
 * Beam packages: [4] is the beam id. Each package is also buffered in the bridge for the beacon
 * calculation, and reported to the listener at once.
 */
public class PNMBlePackageManagerDefault extends PNMBlePackageManager<PNMBlePackageDefault, PNMBlePackageDefault> {

    public PNMBlePackageManagerDefault(Listener<PNMBlePackageDefault> listener) {
        super(listener);
    }

    @Override
    public PNMBlePackageDefault addBlePackage(byte[] data, int rssi) {
        return parseAndBuffer(data, rssi);
    }

    /**
     * Shared with the device-location manager, which reads the same layout.
     */
    static PNMBlePackageDefault parseAndBuffer(byte[] data, int rssi) {
        if (data.length < 5) {
            return null;
        }
        PNMBlePackageDefault blePackage = new PNMBlePackageDefault(readUuid(data), data[4] & 0xFF, rssi);
        PNMSubmodulesBridge.bleAddPackage(blePackage.uuid, blePackage.beam, blePackage.rssi);
        return blePackage;
    }
}
