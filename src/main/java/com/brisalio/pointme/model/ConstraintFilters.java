package com.brisalio.pointme.model;

import com.brisalio.pointme.model.satisfactionresult.ConstraintFiltersSatisfactionResult;

import java.util.List;

/**
 * Conditions on the device rather than on beacons. A null field is not checked. Filled by Gson;
 * the JSON keys are the field names.
 */
public class ConstraintFilters {

    protected Boolean deviceIsMoving = null;
    /**
     * Heading range in degrees, both ends inclusive. When min is greater than max the range wraps
     * through 0, so 300..60 holds 330 and 10. It is checked only when both ends are set.
     */
    protected Integer minCompassHeading = null;
    protected Integer maxCompassHeading = null;
    protected Integer venueId = null;


    // Main functions

    /**
     * The beacon UUIDs and data are passed along with the device state but not used by these
     * filters. A NaN heading fails a set heading range.
     */
    public ConstraintFiltersSatisfactionResult evaluateFor(int[] uuids, List<CalculatedBeaconData> beaconData,
                                                           boolean deviceIsMoving, float deviceCompassHeading, int venueId) {
        boolean deviceMovingSatisfied = this.deviceIsMoving == null || this.deviceIsMoving == deviceIsMoving;

        boolean compassHeadingSatisfied = true;
        if (minCompassHeading != null && maxCompassHeading != null) {
            if (Float.isNaN(deviceCompassHeading)) {
                compassHeadingSatisfied = false;
            } else if (minCompassHeading <= maxCompassHeading) {
                compassHeadingSatisfied = deviceCompassHeading >= minCompassHeading && deviceCompassHeading <= maxCompassHeading;
            } else {
                compassHeadingSatisfied = deviceCompassHeading >= minCompassHeading || deviceCompassHeading <= maxCompassHeading;
            }
        }

        boolean venueSatisfied = this.venueId == null || this.venueId == venueId;

        return new ConstraintFiltersSatisfactionResult(deviceMovingSatisfied, compassHeadingSatisfied, venueSatisfied);
    }


    // User info

    @Override
    public String toString() {
        return "ConstraintFilters{deviceIsMoving=" + deviceIsMoving
                + ", minCompassHeading=" + minCompassHeading
                + ", maxCompassHeading=" + maxCompassHeading
                + ", venueId=" + venueId + "}";
    }


    // Constructors

    public ConstraintFilters() { }

}
