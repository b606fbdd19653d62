/*
 * Deserializes an Area through AreaDeserializer and checks satisfiesEveryConstraintIn against
 * lists of seen beacons. The cases cover minRSSI bounds, unseen beacons, the AND and OR modes and
 * empty constraint sets. Only the beacons and the inside flag vary, and the other arguments stay
 * at false, 0 and -1.
 */
package com.brisalio.pointme.model.area;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisalio.pointme.json.AreaDeserializer;
import com.brisalio.pointme.model.CalculatedBeaconData;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AreaTest {

    /**
     * Values come in uuid and RSSI pairs, so the count must be even, or the read at i + 1 runs
     * past the end.
     */
    private static boolean holds(String area, boolean inside, int... uuidAndRssi) {
        List<CalculatedBeaconData> seen = new ArrayList<>();
        for (int i = 0; i < uuidAndRssi.length; i += 2) {
            seen.add(new CalculatedBeaconData(uuidAndRssi[i], uuidAndRssi[i + 1]));
        }
        return new GsonBuilder().registerTypeAdapter(Area.class, new AreaDeserializer()).create()
                .fromJson(area, Area.class).satisfiesEveryConstraintIn(seen, false, 0, -1, inside);
    }

    @Test
    public void modesFallbackAndEmptySets() {
        String both = "{id: 1, beaconConstraints: [{beaconUUID: 1, minRSSI: -70}, {beaconUUID: 2}]}";
        // Beacon 1 at -60 meets its -70 floor, and beacon 2 has no minRSSI, so any reading of it
        // counts.
        assertTrue(holds(both, false, 1, -60, 2, -90));
        // In AND mode, a listed beacon that was not seen fails the area.
        assertFalse(holds(both, false, 1, -60));
        assertFalse(holds(both, false, 1, -80, 2, -50));
        // Without an inside-area set, the outside set holds inside too.
        assertFalse(holds(both, true, 1, -80, 2, -50));
        // Any mode but OR (any case) is AND.
        assertFalse(holds("{id: 2, beaconConstraintsMode: XOR, beaconConstraints: [{beaconUUID: 1}, {beaconUUID: 2}]}", false, 1, -60));
        assertTrue(holds("{id: 3, beaconConstraintsMode: or, beaconConstraints: [{beaconUUID: 1}, {beaconUUID: 2}]}", false, 2, -60));
        // OR still needs one listed beacon to be seen, and beacon 3 is in no constraint.
        assertFalse(holds("{id: 3, beaconConstraintsMode: OR, beaconConstraints: [{beaconUUID: 1}, {beaconUUID: 2}]}", false, 3, -60));
        // Empty sets: AND passes, OR does not.
        assertTrue(holds("{id: 4}", false));
        assertFalse(holds("{id: 5, beaconConstraintsMode: OR}", false));
    }
}
