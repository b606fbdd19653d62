/*
 * Checks the bounds rules of beacon and device constraints by parsing them from JSON with plain
 * Gson and evaluating them against given readings.
 */
package com.brisalio.pointme.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class ConstraintEvaluationTest {
    private static final Gson GSON = new Gson();

    /**
     * Builds beacon data for UUID 1 at the given RSSI, or passes null when no RSSI is given.
     */
    private static boolean rssi(String constraint, Integer rssi) {
        return GSON.fromJson(constraint, BeaconConstraint.class)
                .evaluateFor(rssi == null ? null : new CalculatedBeaconData(1, rssi)).allConstraintsSatisfied();
    }

    /**
     * Gives the filters an empty int array and null, so that only motion, heading and venue vary.
     */
    private static boolean device(String filters, boolean moving, float heading, int venue) {
        return GSON.fromJson(filters, ConstraintFilters.class)
                .evaluateFor(new int[0], null, moving, heading, venue).allConstraintsSatisfied();
    }

    @Test
    public void rssiBoundsAreInclusiveAndUnsetOnesPass() {
        String band = "{beaconUUID: 1, minRSSI: -70, maxRSSI: -40}";
        // Both bounds are inclusive: -70 and -40 pass, and one dBm outside either bound fails.
        assertTrue(rssi(band, -70) && rssi(band, -40));
        assertFalse(rssi(band, -71) || rssi(band, -39));
        // With no bounds any RSSI passes, but a missing reading still fails.
        assertTrue(rssi("{beaconUUID: 1}", -100) && rssi("{beaconUUID: 1}", 0));
        assertFalse(rssi("{beaconUUID: 1}", null));
    }

    @Test
    public void headingRangeWrapsThroughZeroAndUnsetFiltersPass() {
        String north = "{minCompassHeading: 300, maxCompassHeading: 60}";
        // A minimum above the maximum wraps through 0, so 300 to 60 covers 300, 359.5, 0 and 60,
        // while NaN fails.
        assertTrue(device(north, false, 300, 0) && device(north, false, 359.5f, 0)
                && device(north, false, 0, 0) && device(north, false, 60, 0));
        assertFalse(device(north, false, 61, 0) || device(north, false, 299, 0) || device(north, false, Float.NaN, 0));
        String south = "{minCompassHeading: 90, maxCompassHeading: 180}";
        assertTrue(device(south, false, 135, 0));
        assertFalse(device(south, false, 45, 0) || device(south, false, 200, 0));
        // A lone minimum heading sets no range, so even a NaN heading passes.
        assertTrue(device("{minCompassHeading: 90}", true, Float.NaN, 7));

        String movingInVenue3 = "{deviceIsMoving: true, venueId: 3}";
        // deviceIsMoving and venueId must both match.
        assertTrue(device(movingInVenue3, true, 0, 3));
        assertFalse(device(movingInVenue3, false, 0, 3) || device(movingInVenue3, true, 0, 4));
    }
}
