package com.dorletro.pointme.sdk.data;

import java.util.Arrays;

/**
 * A beacon heard during the last BLE interval, with the average RSSI of each beam it was heard on.
 * The list always has at least one entry and is sorted strongest first.
 */
public class PNMBeacon {

    public static class BeamAndAvgRssi {
        public int beam;
        public float averageRssi;

        public BeamAndAvgRssi(int beam, float averageRssi) {
            this.beam = beam;
            this.averageRssi = averageRssi;
        }

        @Override
        public String toString() {
            return "BeamAndAvgRssi{" +
                    "beam=" + beam +
                    ", averageRssi=" + averageRssi +
                    '}';
        }
    }

    public int uuid;
    public BeamAndAvgRssi[] beamAndAvgRssiList;

    public PNMBeacon(int uuid, BeamAndAvgRssi[] beamAndAvgRssiList) {
        this.uuid = uuid;
        this.beamAndAvgRssiList = beamAndAvgRssiList;
    }

    @Override
    public String toString() {
        return "PNMBeacon{" +
                "uuid=" + uuid +
                ", beamAndAvgRssiList=" + Arrays.toString(beamAndAvgRssiList) +
                '}';
    }
}
