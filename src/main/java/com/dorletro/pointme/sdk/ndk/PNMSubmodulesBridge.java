package com.dorletro.pointme.sdk.ndk;

import com.dorletro.pointme.sdk.api.dto.PNMBleConfiguration;
import com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle;
import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultDeviceLocation;
import com.dorletro.pointme.sdk.data.PNMBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The scanner's calculations: BLE packets buffered per interval and turned into beacons, beacons
 * matched against the heading, the device location from the strongest beacon, and the geo math
 * for POIs. Everything is static and synchronized, because packets and the BLE timer arrive on the
 * main thread while bleSearch also runs on the sensor worker threads.
 */
public final class PNMSubmodulesBridge {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private static double azimuthDeviation = 0;
    private static int rssiThreshold = 0;
    /**
     * Scan angles by id; the beam id of a package is a scan-angle id.
     */
    private static final Map<Integer, PNMBleScanAngle> scanAngles = new HashMap<>();

    /**
     * Packets since the last bleCalculateV2, summed per logical pair: uuid -> beam -> {rssi sum, count}.
     */
    private static final Map<Integer, Map<Integer, long[]>> packets = new TreeMap<>();

    /**
     * The beacons of the last bleCalculateV2, read by bleSearch and bleDeviceLocation.
     */
    private static PNMBeacon[] currentBeacons = new PNMBeacon[0];

    private PNMSubmodulesBridge() {
    }

    // region - BLE

    /**
     * Stores the heading tolerance and drops everything buffered or calculated so far.
     */
    public static synchronized void init(int azimuthDeviation) {
        PNMSubmodulesBridge.azimuthDeviation = azimuthDeviation;
        packets.clear();
        currentBeacons = new PNMBeacon[0];
    }

    /**
     * Keeps the RSSI threshold of the logical pair, the heading tolerance and the scan angles
     * (null entries skipped). The interval itself is kept by the scanner's timer.
     */
    public static synchronized void setBleConfiguration(PNMBleConfiguration bleConfiguration, int azimuthDeviation, PNMBleScanAngle[] bleScanAngles) {
        rssiThreshold = bleConfiguration.rssiThreshold;
        PNMSubmodulesBridge.azimuthDeviation = azimuthDeviation;
        scanAngles.clear();
        for (PNMBleScanAngle angle : bleScanAngles) {
            if (angle != null) {
                scanAngles.put(angle.id, angle);
            }
        }
    }

    public static synchronized void bleAddPackage(int uuid, int beam, int rssi) {
        Map<Integer, long[]> beams = packets.get(uuid);
        if (beams == null) {
            beams = new TreeMap<>();
            packets.put(uuid, beams);
        }
        long[] sumAndCount = beams.get(beam);
        if (sumAndCount == null) {
            sumAndCount = new long[2];
            beams.put(beam, sumAndCount);
        }
        sumAndCount[0] += rssi;
        sumAndCount[1]++;
    }

    /**
     * Turns the packets buffered since the last call into beacons (ordered by uuid), each with the
     * average RSSI of every beam heard, strongest first. The result becomes the current set and
     * the buffer starts again empty. Never null.
     */
    public static synchronized PNMBeacon[] bleCalculateV2() {
        List<PNMBeacon> beacons = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, long[]>> beacon : packets.entrySet()) {
            List<PNMBeacon.BeamAndAvgRssi> beams = new ArrayList<>();
            for (Map.Entry<Integer, long[]> beam : beacon.getValue().entrySet()) {
                long[] sumAndCount = beam.getValue();
                beams.add(new PNMBeacon.BeamAndAvgRssi(beam.getKey(), (float) sumAndCount[0] / sumAndCount[1]));
            }
            // Stable sort, so equal averages keep the lower beam id first.
            beams.sort((a, b) -> Float.compare(b.averageRssi, a.averageRssi));
            beacons.add(new PNMBeacon(beacon.getKey(), beams.toArray(new PNMBeacon.BeamAndAvgRssi[0])));
        }
        packets.clear();
        currentBeacons = beacons.toArray(new PNMBeacon[0]);
        return currentBeacons.clone();
    }

    /**
     * The current beacons whose strongest beam points within azimuthDeviation of the heading (the
     * mid of that beam's scan angle, compared with wrap-around). Beams without a known scan angle
     * never match. Never null.
     */
    public static synchronized PNMBeacon[] bleSearch(double azimuth) {
        List<PNMBeacon> found = new ArrayList<>();
        for (PNMBeacon beacon : currentBeacons) {
            PNMBleScanAngle angle = scanAngles.get(beacon.beamAndAvgRssiList[0].beam);
            if (angle != null && Math.abs(normalizeAngle(azimuth - angle.mid)) <= azimuthDeviation) {
                found.add(beacon);
            }
        }
        return found.toArray(new PNMBeacon[0]);
    }

    /**
     * From the strongest current beacon (first one on a tie). Its strongest beam and the other
     * beam of the same band ([start, end]) form the logical pair: when their averages differ by
     * less than rssiThreshold dB the device is taken to be at the centre of the band, otherwise at
     * the mid of the strongest beam. The angle is NaN when the beam has no scan angle. Null when
     * no beacon was heard in the last interval.
     */
    public static synchronized PNMBleResultDeviceLocation bleDeviceLocation() {
        if (currentBeacons.length == 0) {
            return null;
        }
        PNMBeacon best = currentBeacons[0];
        for (PNMBeacon beacon : currentBeacons) {
            if (beacon.beamAndAvgRssiList[0].averageRssi > best.beamAndAvgRssiList[0].averageRssi) {
                best = beacon;
            }
        }
        PNMBeacon.BeamAndAvgRssi bestBeam = best.beamAndAvgRssiList[0];
        PNMBleScanAngle angle = scanAngles.get(bestBeam.beam);
        double location = Double.NaN;
        if (angle != null) {
            location = angle.mid;
            for (PNMBeacon.BeamAndAvgRssi other : best.beamAndAvgRssiList) {
                PNMBleScanAngle otherAngle = scanAngles.get(other.beam);
                if (other.beam != bestBeam.beam && otherAngle != null
                        && otherAngle.start == angle.start && otherAngle.end == angle.end
                        && bestBeam.averageRssi - other.averageRssi < rssiThreshold) {
                    location = (angle.start + angle.end) / 2.0;
                    break;
                }
            }
        }
        return new PNMBleResultDeviceLocation(best.uuid, bestBeam.beam, location, bestBeam.averageRssi);
    }

    // endregion

    // region - Geo

    /**
     * Distance to the point minus rangeFrom, in metres (>= 0 when not too close).
     */
    public static synchronized double getRangeFromDif(double lat, double lon, double pLat, double pLon, double rangeFrom, double rangeTo) {
        return distance(lat, lon, pLat, pLon) - rangeFrom;
    }

    /**
     * rangeTo minus the distance to the point, in metres (>= 0 when not too far).
     */
    public static synchronized double getRangeToDif(double lat, double lon, double pLat, double pLon, double rangeFrom, double rangeTo) {
        return rangeTo - distance(lat, lon, pLat, pLon);
    }

    /**
     * Initial great-circle bearing from the device to the point, degrees in [0, 360).
     */
    public static synchronized double getAbsoluteBearing(double lat, double lon, double pLat, double pLon) {
        double phi1 = Math.toRadians(lat);
        double phi2 = Math.toRadians(pLat);
        double deltaLambda = Math.toRadians(pLon - lon);
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /**
     * Bearing of the point relative to the heading, degrees in (-180, 180]; 0 is straight ahead.
     */
    public static synchronized double getRelativeBearing(double lat, double lon, double azimuth, double pLat, double pLon) {
        return normalizeAngle(getAbsoluteBearing(lat, lon, pLat, pLon) - azimuth);
    }

    /**
     * Inside the ring [rangeFrom, rangeTo] and within azimuthDeviation of the heading.
     */
    public static synchronized boolean match(double lat, double lon, double azimuth, double pLat, double pLon, double rangeFrom, double rangeTo) {
        double distance = distance(lat, lon, pLat, pLon);
        return rangeFrom <= distance && distance <= rangeTo
                && Math.abs(getRelativeBearing(lat, lon, azimuth, pLat, pLon)) <= azimuthDeviation;
    }

    // endregion

    /**
     * Haversine distance in metres.
     */
    private static double distance(double lat, double lon, double pLat, double pLon) {
        double deltaPhi = Math.toRadians(pLat - lat);
        double deltaLambda = Math.toRadians(pLon - lon);
        double a = Math.sin(deltaPhi / 2) * Math.sin(deltaPhi / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(pLat))
                * Math.sin(deltaLambda / 2) * Math.sin(deltaLambda / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Any angle in degrees to (-180, 180].
     */
    private static double normalizeAngle(double angle) {
        double normalized = angle % 360.0;
        if (normalized <= -180.0) {
            normalized += 360.0;
        } else if (normalized > 180.0) {
            normalized -= 360.0;
        }
        return normalized;
    }
}
