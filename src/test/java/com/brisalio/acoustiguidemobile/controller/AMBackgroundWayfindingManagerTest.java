/*
 * Drives the background wayfinding manager end to end on Robolectric. Fake beacon advertisements
 * from Beacons.send reach the manager's BLE scan, and the paused main looper is advanced by hand
 * so its timers run. The test then reads which screen was started, what HomeActivity logged, and
 * whether the manager still scans after a forced reload.
 */
package com.brisalio.acoustiguidemobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.pointme.core.Beacons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AMBackgroundWayfindingManagerTest {

    /**
     * The same reset runs before and after each test, so each test begins and ends from the state
     * AppHost.reset sets up.
     */
    @Before
    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    /** Sample area 1 (beacon 101 at -65 dBm or more) launches stop 12 with autoplay. */
    @Test
    public void reachedAreaOpensItsStopOrPlaysTheOpenOne() throws Exception {
        AppHost.prepare();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowActivity screen = shadowOf(home.get());

        // At -70 dBm the reading is below the area's -65 floor, so after 1.1 s of looper time
        // nothing has been started.
        Beacons.send(-70, 101, 1);
        idle(1100);
        assertNull(screen.getNextStartedActivity());

        idle(2000);
        Beacons.send(-60, 101, 1);
        idle(1100);
        // A -60 dBm reading is inside the area, and the intent it starts targets HomeActivity
        // itself with stopId 12.
        Intent stop = screen.getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(12, stop.getIntExtra("stopId", 0));

        // The screen now holds stop 12; once the area times out and is reached again, it plays.
        home.newIntent(stop);
        // Eleven seconds of looper time with no readings let the area time out, so the next -60
        // reading counts as reaching it again.
        idle(11000);
        Beacons.send(-60, 101, 1);
        idle(1100);
        // Reaching the area while its stop is already shown starts nothing. The log count of two
        // means this re-reach played the audio once more, on top of the play from the delivered
        // autoplay intent.
        assertNull(screen.getNextStartedActivity());
        assertEquals(2, ShadowLog.getLogsForTag("HomeActivity").stream()
                .filter(l -> l.msg.equals("Playing audio of stop 12")).count());

        // Reloaded, the running manager stops scanning.
        AMBackgroundWayfindingManager running = AMBackgroundWayfindingManager.get();
        // The instance is taken before forceReload, so the check after the reload looks at the old
        // manager, not at whatever get returns afterwards.
        assertTrue(AppHost.scanning(running, "wayfindingManager"));
        AMBackgroundWayfindingManager.forceReload();
        assertFalse(AppHost.scanning(running, "wayfindingManager"));
    }

    private static void idle(long millis) {
        // Moves Robolectric's paused main looper clock forward by the given milliseconds and runs
        // every task that falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
