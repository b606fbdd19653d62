/*
 * Tests the home screen: what the launcher start sets up, how location permission answers start
 * the two beacon scanners, and how reaching a wayfinding area opens and plays a stop. setUp clears
 * the app's static singletons and rebuilds the host for each test. Devices are on and permissions
 * are granted unless a test denies them. Scanner state and registered tags are read through
 * AppHost's reflection helpers. Stop playback is counted from the home screen's log lines.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.pointme.model.action.LaunchStopAction;
import com.brisalio.pointme.model.area.ActionArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = AppHost.prepare();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsNfcWayfindingAndVideoSync() throws Exception {
        // This is the launcher entry from the manifest, so the first check confirms that the app
        // starts on this screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A sorted set of host/path strings makes the comparison ignore order.
        Set<String> tags = new TreeSet<>();
        for (NFCTag tag : (Set<NFCTag>) AppHost.field(ForegroundNFCManager.get(), "registeredTags")) {
            tags.add(tag.getUriHost() + "/" + tag.getUriPath());
        }
        // Exactly these nine tags, so a tag that is added or lost fails the test.
        assertEquals(new TreeSet<>(Arrays.asList("admin.options/launch", "anti.theft/deactivate",
                "enhanced.experience/guide", "enhanced.experience/guided-visitor",
                "enhanced.experience/guided-visitor-stop", "group.guide/receiver", "group.guide/transmitter",
                "rental.device/reset", "single.app.mode/deactivate")), tags);
        // Foreground NFC dispatch must be enabled for this very home instance.
        assertSame(home, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        assertTrue(AppHost.scanning(AMBackgroundWayfindingManager.get(), "wayfindingManager"));
        assertTrue(AppHost.scanning(AMVideoSyncManager.get(), "videoSyncManager"));
    }

    @Test
    public void wayfindingsGrantStartsVideoSyncWhoseOwnRequestWasAnsweredEmpty() throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Denied before the screen starts, so neither scanner can start on launch.
        shadowOf(app).denyPermissions(location);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Android answers a second request made while the first is open at once, empty.
        home.onRequestPermissionsResult(PermissionUtil.PermissionType.NearMe.getCode(), new String[0], new int[0]);
        // The empty answer leaves video sync off.
        assertFalse(AppHost.scanning(AMVideoSyncManager.get(), "videoSyncManager"));

        shadowOf(app).grantPermissions(location);
        // Once the grant arrives for wayfinding's request, both scanners start, including video
        // sync, whose own request had only the empty answer.
        home.onRequestPermissionsResult(32993, location, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.scanning(AMBackgroundWayfindingManager.get(), "wayfindingManager"));
        assertTrue(AppHost.scanning(AMVideoSyncManager.get(), "videoSyncManager"));
    }

    @Test
    public void reachedStopOpensOnHomeThenAnotherAreaForItPlaysWithoutNavigating() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        AMBackgroundWayfindingManager wayfinding = AMBackgroundWayfindingManager.get();

        // Area 1 launches stop 12. Reaching it asks for the home screen again instead of playing
        // at once.
        wayfinding.onAreaReached(areaForStop(1, 12), true, null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // Both flags must be set. The mask ignores any other flags on the intent.
        int singleTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(singleTop, open.getFlags() & singleTop);
        // Delivering the intent to the open screen is what a single-top start does. It shows stop
        // 12 and plays it once.
        controller.newIntent(open);
        assertEquals(Integer.valueOf(12), home.stopUID());
        assertEquals(1, plays(12));

        // A second area for the same stop 12, now on screen, starts no activity and only plays the
        // stop again.
        wayfinding.onAreaReached(areaForStop(2, 12), true, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, plays(12));
    }

    /**
     * Builds an area with the given id whose action launches the given stop.
     */
    private static ActionArea areaForStop(int areaId, int stopId) {
        return new ActionArea(areaId, "AND", Collections.emptyList(), null, null,
                new LaunchStopAction(stopId, true), false, false, null, null);
    }

    /**
     * Counts the exact play log lines for the stop. The count grows across the test, so the second
     * check expects 2.
     */
    private static long plays(int stopId) {
        return ShadowLog.getLogsForTag("HomeActivity").stream()
                .filter(log -> log.msg.equals("Playing audio of stop " + stopId)).count();
    }
}
