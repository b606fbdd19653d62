package com.brisalio.pointme.model;

/**
 * One beacon as the wayfinding sees it at a moment: its UUID and the mean RSSI of its recent
 * samples.
 */
public class CalculatedBeaconData {

    protected int beaconUUID;
    protected int rssi;


    // Getters

    public int getBeaconUUID() {
        return beaconUUID;
    }

    public int getRssi() {
        return rssi;
    }


    // Constructors

    public CalculatedBeaconData(int beaconUUID, int rssi) {
        this.beaconUUID = beaconUUID;
        this.rssi = rssi;
    }

}
