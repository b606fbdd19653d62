package com.dorletro.pointme.sdk.blepackage.data;

/**
 * One parsed advertisement of a beacon: its uuid, the beam (scan-angle id) it was sent on and the
 * RSSI it was received with.
 */
public class PNMBlePackageDefault {
    public int uuid;
    public int beam;
    public int rssi;

    public PNMBlePackageDefault(int uuid, int beam, int rssi) {
        this.uuid = uuid;
        this.beam = beam;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "PNMBlePackageDefault{" +
                "uuid=" + uuid +
                ", beam=" + beam +
                ", rssi=" + rssi +
                '}';
    }
}
