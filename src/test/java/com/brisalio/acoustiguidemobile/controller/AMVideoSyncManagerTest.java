/*
 * Checks that the video sync manager turns a sync beacon's timecode into a running video position
 * for the item tied to that beacon, and forgets the beacon once it goes silent past the timeout.
 * Readings come from Beacons.send with an hour, minute, second and frame payload. The position
 * follows the main looper clock, but the staleness sweep runs on its own thread. So the test
 * advances the looper and then polls in real time for the listener events.
 */
package com.brisalio.acoustiguidemobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.pointme.core.Beacons;
import com.brisalio.pointme.videosync.VideoSyncBeacon;
import com.brisalio.pointme.videosync.VideoSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // A thread-safe list is used because the sweep thread appends events while the test thread
        // reads the size. The listener below is attached to the wrapped VideoSyncManager, fetched
        // by field name, and records each callback as text.
        List<String> heard = new CopyOnWriteArrayList<>();
        ((VideoSyncManager) AppHost.field(sync, "videoSyncManager")).addListener(new VideoSyncManager.VideoSyncListener() {
            public void videoSyncStarted() { heard.add("started"); }
            public void videoSyncStopped() { heard.add("stopped"); }
            public void beaconsChanged(List<VideoSyncBeacon> beacons) { heard.add("changed " + beacons.size()); }
            public void beaconAppeared(VideoSyncBeacon beacon) { heard.add("appeared " + beacon.getBeaconUUID()); }
            public void beaconDisappeared(VideoSyncBeacon beacon) { heard.add("disappeared " + beacon.getBeaconUUID()); }
        });

        // Beacon 203 belongs to no item in the sample config, so item 1001 still has no sync.
        Beacons.send(-60, 203, 0, 1, 2, 12);
        assertNull(sync.tryToGetSyncFor(1001));
        Beacons.send(-60, 201, 0, 1, 2, 12);
        // Payload 0 h, 1 min, 2 s, frame 12 at 25 fps gives 62 000 ms plus 12 × 40 ms, which is 62
        // 480 ms.
        VideoSyncBeacon beacon = sync.tryToGetSyncFor(1001);
        assertEquals(201, beacon.getBeaconUUID());
        assertEquals(62480, beacon.getVideoPositionMillis());
        idle(500);
        // Half a second of looper time later the position has grown by exactly 500 ms, so it runs
        // on from the moment of the reading.
        assertEquals(62980, beacon.getVideoPositionMillis());
        // Item 1002 waits on beacon 202, which was never heard.
        assertNull(sync.tryToGetSyncFor(1002));

        // Silent past the timeout: the once-a-second sweep (its own thread) drops it.
        idle(10000);
        long deadline = System.currentTimeMillis() + 3000;
        while (heard.size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNull(sync.tryToGetSyncFor(1001));
        assertEquals(List.of("appeared 201", "changed 1", "disappeared 201", "changed 0"), heard);

        // Reloaded, the running manager stops scanning.
        assertTrue(AppHost.scanning(sync, "videoSyncManager"));
        AMVideoSyncManager.forceReload();
        assertFalse(AppHost.scanning(sync, "videoSyncManager"));
    }

    private static void idle(long millis) {
        // Advances the main looper clock so that position reads and due tasks see the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
