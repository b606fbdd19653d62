/*
 * Checks the bridge's geometry helpers against points 0.001 degree north, east, south and west of
 * a base position. It also checks the beacon pipeline: bleAddPackage buffers readings, and
 * bleCalculateV2 averages them per beam and empties the buffer. bleSearch keeps the beacons whose
 * scan-angle bands suit a heading, and bleDeviceLocation picks an angle from the last calculation.
 */
package com.dorletro.pointme.sdk.ndk;

import static com.dorletro.pointme.sdk.ndk.PNMSubmodulesBridge.*;
import static org.junit.Assert.*;

import com.dorletro.pointme.sdk.api.dto.PNMBleConfiguration;
import com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle;
import com.dorletro.pointme.sdk.data.PNMBeacon;

import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

public class PNMSubmodulesBridgeTest {
    private static final double LAT = 48.8582, LON = 2.2945, NORTH = LAT + 0.001, EAST = LON + 0.001;

    @Test
    public void rangesAndBearingsFromTheDevice() {
        PNMSubmodulesBridge.init(30);
        // 0.001 degree of latitude is 111.19 m.
        assertEquals(111.19 - 100, getRangeFromDif(LAT, LON, NORTH, LON, 100, 200), 0.01);
        assertEquals(200 - 111.19, getRangeToDif(LAT, LON, NORTH, LON, 100, 200), 0.01);
        assertEquals(0, getAbsoluteBearing(LAT, LON, NORTH, LON), 1e-9);
        assertEquals(90, getAbsoluteBearing(LAT, LON, LAT, EAST), 0.001);
        // 2 * LAT - NORTH lies 0.001 degree south of the base.
        assertEquals(180, getAbsoluteBearing(LAT, LON, 2 * LAT - NORTH, LON), 1e-9);
        assertEquals(270, getAbsoluteBearing(LAT, LON, LAT, 2 * LON - EAST), 0.001);
        // Relative to the heading, in (-180, 180].
        assertEquals(-90, getRelativeBearing(LAT, LON, 90, NORTH, LON), 1e-9);
        // Facing 350, a point due north lies 10 degrees to the right.
        assertEquals(10, getRelativeBearing(LAT, LON, 350, NORTH, LON), 1e-9);
        assertEquals(180, getRelativeBearing(LAT, LON, 0, 2 * LAT - NORTH, LON), 1e-9);
        // A match is inside the ring and within the deviation of the heading.
        assertTrue(match(LAT, LON, 30, NORTH, LON, 100, 120));
        assertFalse(match(LAT, LON, 31, NORTH, LON, 100, 120));
        // A 112 m lower bound exceeds the 111.19 m distance, so the point lies inside the ring's
        // hole.
        assertFalse(match(LAT, LON, 0, NORTH, LON, 112, 120));
        // A 111 m upper bound falls short of the 111.19 m distance, so the point lies beyond the
        // ring.
        assertFalse(match(LAT, LON, 0, NORTH, LON, 0, 111));
    }

    private static PNMBleScanAngle angle(int id, int start, int end, int mid) {
        PNMBleScanAngle angle = new PNMBleScanAngle();
        angle.id = id;
        angle.start = start;
        angle.end = end;
        angle.mid = mid;
        return angle;
    }

    private static String beacons(PNMBeacon[] beacons) {
        return Arrays.stream(beacons).map(b -> b.uuid + ":" + Arrays.stream(b.beamAndAvgRssiList)
                .map(beam -> beam.beam + "@" + beam.averageRssi).collect(Collectors.joining(","))).collect(Collectors.joining(" "));
    }

    @Test
    public void averagesEachIntervalPerBeamAndSearchesByHeading() {
        PNMBleConfiguration config = new PNMBleConfiguration();
        config.rssiThreshold = 5;
        PNMSubmodulesBridge.init(30);
        PNMSubmodulesBridge.setBleConfiguration(config, 30, new PNMBleScanAngle[] {
                angle(1, 40, 55, 40), angle(2, 40, 55, 55), null, angle(9, 90, 100, 90)});
        bleAddPackage(7, 2, -70);
        bleAddPackage(7, 1, -60);
        bleAddPackage(7, 1, -65);
        bleAddPackage(3, 9, -80);
        bleAddPackage(3, 4, -90);
        // Beam 1 of uuid 7 averages -60 and -65 to -62.5, and each beacon lists its beams
        // strongest first.
        assertEquals("3:9@-80.0,4@-90.0 7:1@-62.5,2@-70.0", beacons(bleCalculateV2()));
        // Heading 15 is 25 degrees short of beacon 7's 40..55 band, and 120 is 20 degrees past
        // beacon 3's 90..100 band, while 200 is far from every band.
        assertEquals("7", beacons(bleSearch(15)).split(":")[0]);
        assertEquals("3", beacons(bleSearch(120)).split(":")[0]);
        assertEquals("", beacons(bleSearch(200)));
        // Beam 1 is 7.5 dB above its pair, beam 2: at beam 1's mid.
        assertEquals("PNMBleResultDeviceLocation{uuid=7, scanAngleId=1, angle=40.0, averageRssi=-62.5}",
                bleDeviceLocation().toString());

        bleAddPackage(7, 1, -60);
        bleAddPackage(7, 2, -64);
        bleCalculateV2();
        // Within 5 dB: the centre of the band.
        assertEquals(47.5, bleDeviceLocation().angle, 0);

        // The previous calculation emptied the buffer, so nothing comes back and no location
        // remains.
        assertEquals("", beacons(bleCalculateV2()));
        assertNull(bleDeviceLocation());
    }
}
