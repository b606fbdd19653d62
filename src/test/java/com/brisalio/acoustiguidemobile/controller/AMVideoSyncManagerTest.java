package com.brisalio.acoustiguidemobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.pointme.core.Beacons;
import com.brisalio.pointme.videosync.VideoSyncBeacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AMVideoSyncManagerTest {

    @Before
    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    /** Sample config: item 1001 plays with beacon 201, item 1002 with 202; 25 fps, 10 s timeout. */
    @Test
    public void syncBeaconGivesItsItemPositionUntilStale() throws Exception {
        AppHost.prepare();
        Robolectric.buildActivity(HomeActivity.class).setup();
        AMVideoSyncManager sync = AMVideoSyncManager.get();

        Beacons.send(-60, 203, 0, 1, 2, 12);
        assertNull(sync.tryToGetSyncFor(1001));
        Beacons.send(-60, 201, 0, 1, 2, 12);
        VideoSyncBeacon beacon = sync.tryToGetSyncFor(1001);
        assertEquals(201, beacon.getBeaconUUID());
        assertEquals(62480, beacon.getVideoPositionMillis());
        idle(500);
        assertEquals(62980, beacon.getVideoPositionMillis());
        assertNull(sync.tryToGetSyncFor(1002));

        // Silent past the timeout: the once-a-second sweep (its own thread) drops it.
        idle(10000);
        long deadline = System.currentTimeMillis() + 3000;
        while (sync.tryToGetSyncFor(1001) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNull(sync.tryToGetSyncFor(1001));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
