/*
 * Loads the bundled sample wayfinding config and checks that its first three areas decode to their
 * area and action types. It then checks that two of those areas decide their constraints as
 * configured. Last, it checks that accessibility and launched-area settings written through one
 * loaded config are read back by a fresh load of the same file and key. AppHost.reset runs before
 * and after the test so that these settings start cleared.
 */
package com.brisalio.pointme.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.model.action.LaunchStopAction;
import com.brisalio.pointme.model.area.ActionArea;
import com.brisalio.pointme.model.area.WayfindingArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WayfindingConfigTest {
    /**
     * The relative path is resolved against the working directory, so the test reads the app's own
     * asset file.
     */
    private static final File SAMPLE = new File("src/main/datastore/assets/json/background-wayfinding-config.json");

    @Before
    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    @Test
    public void sampleAreasDecideAndSettingsPersist() throws Exception {
        WayfindingConfig config = WayfindingConfig.load(RuntimeEnvironment.getApplication(), SAMPLE, "test");
        assertTrue(config.isEnabled());
        ActionArea gallery = (ActionArea) config.getAreas().get(0);
        ActionArea hall = (ActionArea) config.getAreas().get(1);
        WayfindingArea stairs = (WayfindingArea) config.getAreas().get(2);
        LaunchStopAction stop = (LaunchStopAction) gallery.getAction();
        assertEquals(12, stop.getStopId());
        assertTrue(stop.isAutoplay());
        assertEquals(13, ((LaunchStopAction) hall.getAction()).getStopId());
        assertEquals("Turn left to the stairs", stairs.getInstructionText());

        // AND, entering at -65 but staying down to -75 (the inside-area set).
        List<CalculatedBeaconData> at70 = List.of(new CalculatedBeaconData(101, -70));
        // The same -70 reading fails when the last argument is false and passes when it is true,
        // so that argument selects the inside-area set.
        assertFalse(gallery.satisfiesEveryConstraintIn(at70, false, 0, -1, false));
        assertTrue(gallery.satisfiesEveryConstraintIn(at70, false, 0, -1, true));
        // OR: one of 102/103 is enough; the filters (not moving, heading 300..60) still decide.
        List<CalculatedBeaconData> at103 = List.of(new CalculatedBeaconData(102, -90), new CalculatedBeaconData(103, -50));
        // In OR mode, beacon 102 at -90 does not matter once 103 at -50 passes, and heading 10
        // lies inside 300..60, which wraps through 0.
        assertTrue(hall.satisfiesEveryConstraintIn(at103, false, 10, -1, false));
        // Setting the second argument to true fails the not-moving filter even though the beacons
        // still pass.
        assertFalse(hall.satisfiesEveryConstraintIn(at103, true, 10, -1, false));
        // Heading 90 lies outside 300..60, so the area fails even with the same beacons.
        assertFalse(hall.satisfiesEveryConstraintIn(at103, false, 90, -1, false));
        assertFalse(hall.satisfiesEveryConstraintIn(List.of(new CalculatedBeaconData(103, -30)), false, 10, -1, false));

        config.setAccessibility(true);
        config.areaHasBeenLaunched(2);
        // The reload goes through load again with the same file and key, so the values checked
        // below must come from what the setters stored, not from the first object.
        WayfindingConfig reloaded = WayfindingConfig.load(RuntimeEnvironment.getApplication(), SAMPLE, "test");
        assertTrue(reloaded.isAccessibility());
        assertTrue(reloaded.getAreaHasBeenLaunched(2));
        assertFalse(reloaded.getAreaHasBeenLaunched(1));
        // The last launched id is the one given to areaHasBeenLaunched, and only area 2 reads as
        // launched.
        assertEquals(2, reloaded.getLastAreaLaunched());
        reloaded.toggleAccessibility();
        assertFalse(reloaded.isAccessibility());
    }
}
