package com.brisalio.pointme.model;

import com.brisalio.pointme.model.satisfactionresult.BeaconConstraintSatisfactionResult;

/**
 * RSSI bounds for one beacon. A null bound is not checked. Filled by Gson; the JSON keys are the
 * field names.
 */
public class BeaconConstraint {

    protected int beaconUUID;
    protected Integer minRSSI = null;
    protected Integer maxRSSI = null;


    // Getters

    public int getBeaconUUID() {
        return beaconUUID;
    }


    // Main functions

    /**
     * Both bounds are inclusive. Null data means the beacon was not detected, and then every
     * check fails.
     */
    public BeaconConstraintSatisfactionResult evaluateFor(CalculatedBeaconData data) {
        boolean beaconDetected = data != null;
        boolean minRSSISatisfied = beaconDetected && (minRSSI == null || data.getRssi() >= minRSSI);
        boolean maxRSSISatisfied = beaconDetected && (maxRSSI == null || data.getRssi() <= maxRSSI);
        return new BeaconConstraintSatisfactionResult(beaconUUID, beaconDetected, minRSSISatisfied, maxRSSISatisfied);
    }


    // User info

    @Override
    public String toString() {
        return "BeaconConstraint{beaconUUID=" + beaconUUID + ", minRSSI=" + minRSSI + ", maxRSSI=" + maxRSSI + "}";
    }


    // Constructors

    public BeaconConstraint() { }

}
