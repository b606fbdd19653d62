/*
 * Drives WayfindingManager with beacon reports and one-second ticks of the main looper, and
 * records each listener call as "id in|at from previous id". The cases cover keeping the current
 * area while it holds and switching when it fails. They also cover the 3000 ms area timeout with
 * allowNavigatingToPreviousArea set to false, and a forced start area. manager.stop and
 * AppHost.reset run before and after each test so that neither scanning nor stored state carries
 * over.
 */
package com.brisalio.pointme.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.pointme.core.Beacons;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WayfindingManagerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final WayfindingManager manager = new WayfindingManager();
    private final List<String> reached = new ArrayList<>();

    @Before
    @After
    public void reset() throws Exception {
        manager.stop();
        AppHost.reset();
    }

    /** Areas 1 and 2 need their beacon at -60 dBm or more, area 3 its beacon at all. */
    private void start(String settings) throws Exception {
        Context app = AppHost.prepare();
        File file = dir.newFile();
        // The settings text is spliced into the JSON object ahead of the areas, so it must be a
        // complete name: value member.
        Files.writeString(file.toPath(), "{enabled: true, areaTimeoutInMillis: 3000, " + settings + ", areas: ["
                + "{id: 1, beaconConstraints: [{beaconUUID: 1, minRSSI: -60}]},"
                + "{id: 2, beaconConstraints: [{beaconUUID: 2, minRSSI: -60}]}, {id: 3, beaconConstraints: [{beaconUUID: 3}]}]}");
        manager.start(app, "key", WayfindingConfig.load(app, file, "test"));
        manager.addListener((area, entered, prev) ->
                reached.add(area.getId() + (entered ? " in" : " at") + " from " + (prev == null ? "-" : prev.getId())));
    }

    /** Each second, every beacon named reports once at -50 dBm, then the tick runs. */
    private static void seconds(int count, int... beacons) {
        for (int i = 0; i < count; i++) {
            for (int beacon : beacons) {
                Beacons.send(-50, beacon, 1);
            }
            // idleFor moves the paused main-looper clock by one second, so delayed work posted by
            // the manager comes due without any real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void currentAreaHoldsThenSwitchesAndTimesOutWithoutGoingBack() throws Exception {
        start("allowNavigatingToPreviousArea: false");
        seconds(1, 1);
        // With areas 1 and 2 both satisfied, the current area 1 is kept, so area 2 raises no call.
        seconds(2, 1, 2);
        assertEquals(List.of("1 in from -"), reached);
        seconds(1, 2);
        assertEquals(List.of("1 in from -", "2 in from 1"), reached);
        // Area 1 was just left, so it waits until area 2 has failed for over 3 s.
        seconds(4, 1);
        assertEquals(2, reached.size());
        seconds(1, 1);
        assertEquals(List.of("1 in from -", "2 in from 1", "1 in from 2"), reached);
    }

    @Test
    public void forcedStartAreaAndGoingBack() throws Exception {
        start("forceStartAreaId: 2");
        // A single weak report of beacon 3, which area 3 accepts at any RSSI, does not displace
        // the forced area 2, which is reported with entered false.
        Beacons.send(-85, 3, 1);
        seconds(1);
        assertEquals(List.of("2 at from -"), reached);
        seconds(1, 1);
        // Going straight back to area 2 works here because allowNavigatingToPreviousArea is not
        // set to false.
        seconds(1, 2);
        assertEquals(List.of("2 at from -", "1 in from 2", "2 in from 1"), reached);
    }
}
