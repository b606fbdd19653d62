package com.dorletro.pointme.sdk.blepackage.data;

/**
 * Where the device stands relative to the strongest beacon: the scan angle chosen for it, the
 * angle in degrees and the average RSSI of its strongest beam.
 */
public class PNMBleResultDeviceLocation {
    public int uuid;
    public int scanAngleId;
    public double angle;
    public float averageRssi;

    public PNMBleResultDeviceLocation(int uuid, int scanAngleId, double angle, float averageRssi) {
        this.uuid = uuid;
        this.scanAngleId = scanAngleId;
        this.angle = angle;
        this.averageRssi = averageRssi;
    }

    @Override
    public String toString() {
        return "PNMBleResultDeviceLocation{" +
                "uuid=" + uuid +
                ", scanAngleId=" + scanAngleId +
                ", angle=" + angle +
                ", averageRssi=" + averageRssi +
                '}';
    }
}
