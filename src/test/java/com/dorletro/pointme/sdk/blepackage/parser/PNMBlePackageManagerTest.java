/*
 * Feeds raw manufacturer data to the three package managers. The default and device-location
 * managers read a company id, a little-endian uuid and an unsigned beam. The audio-sync manager
 * reads a uuid, an hour, a minute, a second and a frame. Data that is too short yields no package,
 * and the beam packages of both beam managers are buffered in PNMSubmodulesBridge, which init(0)
 * empties first.
 */
package com.dorletro.pointme.sdk.blepackage.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorletro.pointme.sdk.ndk.PNMSubmodulesBridge;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PNMBlePackageManagerTest {
    /**
     * The cast keeps the low 8 bits, so 0xF0 becomes the byte -16, and the parser must read it
     * unsigned to get 240.
     */
    private static byte[] data(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return data;
    }

    @Test
    public void parsesTheManufacturerDataOfEachLayout() {
        PNMSubmodulesBridge.init(0);
        List<Object> results = new ArrayList<>();
        PNMBlePackageManagerDefault beams = new PNMBlePackageManagerDefault(results::add);
        PNMBlePackageManagerAudioSync timecodes = new PNMBlePackageManagerAudioSync(results::add);
        PNMBlePackageManagerDeviceLocation locations = new PNMBlePackageManagerDeviceLocation(results::add);

        // Company id, uuid 0x0102 little-endian, beam 0xF0 unsigned.
        beams.onReceived(beams.addBlePackage(data(0x59, 0x00, 0x02, 0x01, 0xF0), -61));
        // Four bytes leave out the beam, so results gains nothing.
        beams.onReceived(beams.addBlePackage(data(0x59, 0x00, 0x02, 0x01), -61));
        assertEquals("[PNMBlePackageDefault{uuid=258, beam=240, rssi=-61}]", results.toString());
        assertEquals("PNMBlePackageAudioSync{uuid=5, hour=1, minute=59, second=30, frame=200, rssi=-70}",
                timecodes.addBlePackage(data(0, 0, 5, 0, 1, 59, 30, 200), -70).toString());
        assertNull(timecodes.addBlePackage(data(0, 0, 5, 0, 1, 59, 30), -70));
        assertEquals("PNMBlePackageDefault{uuid=258, beam=240, rssi=-65}",
                locations.addBlePackage(data(0x59, 0x00, 0x02, 0x01, 0xF0), -65).toString());

        // Beam packages of both managers are buffered for the next beacon calculation; timecodes are not.
        assertEquals("[PNMBeacon{uuid=258, beamAndAvgRssiList=[BeamAndAvgRssi{beam=240, averageRssi=-63.0}]}]",
                java.util.Arrays.toString(PNMSubmodulesBridge.bleCalculateV2()));
    }
}
