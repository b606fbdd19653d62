/*
 * Value holder for checking one beacon constraint: the constructor sets the beacon id and three
 * flags, the getters read them back, and allConstraintsSatisfied folds the flags into one answer.
 */
package com.brisalio.pointme.model.satisfactionresult;

/**
 * Outcome of one BeaconConstraint against one beacon's data: detection and each RSSI bound.
 */
public class BeaconConstraintSatisfactionResult {

    /**
     * The beacon this result belongs to, as given to the constructor; nothing here checks it
     * against the flags.
     */
    protected int beaconUUID;
    protected boolean beaconDetected;
    protected boolean minRSSISatisfied;
    protected boolean maxRSSISatisfied;


    // Getters

    public int getBeaconUUID() {
        return beaconUUID;
    }

    public boolean isBeaconDetected() {
        return beaconDetected;
    }

    public boolean isMinRSSISatisfied() {
        return minRSSISatisfied;
    }

    public boolean isMaxRSSISatisfied() {
        return maxRSSISatisfied;
    }

    /**
     * True only when all three flags are true; for example a beacon that is detected but above its
     * maximum RSSI gives true, true, false and so false.
     */
    public boolean allConstraintsSatisfied() {
        return beaconDetected && minRSSISatisfied && maxRSSISatisfied;
    }


    // Constructors

    public BeaconConstraintSatisfactionResult(int beaconUUID, boolean beaconDetected,
                                              boolean minRSSISatisfied, boolean maxRSSISatisfied) {
        this.beaconUUID = beaconUUID;
        this.beaconDetected = beaconDetected;
        this.minRSSISatisfied = minRSSISatisfied;
        this.maxRSSISatisfied = maxRSSISatisfied;
    }

}
