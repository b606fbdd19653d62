package com.dorletro.pointme.sdk.blepackage.parser;

import com.dorletro.pointme.sdk.blepackage.data.PNMBlePackageAudioSync;

/**
 * Timecode packages: [4..7] are hour, minute, second and frame (unsigned bytes). They are not
 * buffered in the bridge; each is reported to the listener at once.
 */
public class PNMBlePackageManagerAudioSync extends PNMBlePackageManager<PNMBlePackageAudioSync, PNMBlePackageAudioSync> {

    public PNMBlePackageManagerAudioSync(Listener<PNMBlePackageAudioSync> listener) {
        super(listener);
    }

    @Override
    public PNMBlePackageAudioSync addBlePackage(byte[] data, int rssi) {
        if (data.length < 8) {
            return null;
        }
        return new PNMBlePackageAudioSync(
                readUuid(data),
                data[4] & 0xFF,
                data[5] & 0xFF,
                data[6] & 0xFF,
                data[7] & 0xFF,
                rssi
        );
    }
}
