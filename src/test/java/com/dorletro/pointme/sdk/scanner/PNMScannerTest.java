/*
 * Drives a PNMScanner end to end under Robolectric, with this class as its delegate: each
 * didFindPoints call replaces the recorded list and bumps a counter, and each progress change is
 * appended. The first test sets location and heading through SdkHost helpers, feeds BLE adverts,
 * and checks several behaviours: which point or beacon is picked, how navigate opens a URL and
 * reports a click, and how the second heading value switches standby on and off. The second test
 * stops or restarts the scanner while downloads are pending and checks how much the timer
 * calculates afterwards.
 */
package com.dorletro.pointme.sdk.scanner;

import static com.dorletro.pointme.sdk.SdkHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.dorletro.pointme.sdk.SdkHost;
import com.dorletro.pointme.sdk.blepackage.data.PNMBlePackageDefault;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerDefault;
import com.dorletro.pointme.sdk.data.PNMPublicPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PNMScannerTest implements PNMScannerDelegate {
    /**
     * Volatile so the await polls see the latest list assigned by didFindPoints; the list is
     * replaced whole, never changed in place.
     */
    private volatile List<PNMPublicPoint> found = List.of();
    /**
     * Counts didFindPoints calls; the second test zeroes it and then bounds how often the scanner
     * calculated.
     */
    private final AtomicInteger calculations = new AtomicInteger();
    /**
     * Compared against exact sequences, so each progress change must be reported once, in order:
     * [true, false] on standby, then true again on leaving it.
     */
    private final List<Boolean> progress = new ArrayList<>();
    private PNMScanner<PNMBlePackageDefault, PNMBlePackageDefault> scanner;

    @After
    public void tearDown() throws Exception {
        // Both tests assign scanner before any assertion, so it is set here; stopping first keeps
        // a running scanner from outliving the reset below.
        scanner.stopScanning();
        SdkHost.reset();
    }

    @Override
    public void didFindPoints(List<PNMPublicPoint> points) {
        // Copied so later changes the scanner makes to its own list cannot alter what the test
        // compares.
        found = new ArrayList<>(points);
        calculations.incrementAndGet();
    }

    @Override
    public void didScanningProgressChange(boolean scanning) {
        progress.add(scanning);
    }

    @Test
    public void findsPointsAndBeaconsInTheHeadingsDirection() throws Exception {
        Application app = SdkHost.prepare();
        List<String> packages = new ArrayList<>();
        scanner = new PNMScanner<>(app, new PNMScannerConfiguration("key", true, true), this);
        // Records each raw package as uuid/beam/rssi before any averaging, to set against the
        // averaged beacons below.
        scanner.subscribe(new PNMBlePackageManagerDefault(p -> packages.add(p.uuid + "/" + p.beam + "/" + p.rssi)));
        scanner.startScanning();
        SdkHost.location(48.8582, 2.2945);
        // The second argument is 0 here; at 70 further down, the scanner goes into standby.
        heading(0, 0);
        // Facing north: the entrance 11 m ahead; the garden (bearing 51) is beside, the tower out of the region.
        await(() -> found().equals("POI poi-entrance https://guide.example/stops/entrance"));
        // 20 is the backend's threshold; the networking test shows 30 when only defaults are
        // known, so this proves the configuration was downloaded.
        assertEquals(20, scanner.getServerConfiguration().getPositionChangeThreshold());
        assertEquals(List.of("poi-entrance", "poi-garden"),
                scanner.getAllPOIs().stream().map(p -> p.getUuid()).collect(Collectors.toList()));

        // Two packages for beacon 2 beam 9 and one for beacon 258 beam 16; all three reach the
        // package manager unchanged.
        receive(advert("00:00:00:00:00:02", null, 2, 9, -60));
        receive(advert("00:00:00:00:00:02", null, 2, 9, -62));
        receive(advert("00:00:00:00:01:02", null, 258, 16, -70));
        assertEquals(List.of("2/9/-60", "2/9/-62", "258/16/-70"), packages);
        // After a simulated second the readings are averaged per beacon: (-60 + -62) / 2 = -61.0
        // for beacon 2, and -70.0 for the single reading of beacon 258.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("2/9/-61.0", "258/16/-70.0"), scanner.getAllBeacons().stream()
                .map(b -> b.uuid + "/" + b.beamAndAvgRssiList[0].beam + "/" + b.beamAndAvgRssiList[0].averageRssi).collect(Collectors.toList()));

        // Facing east: beam 9 of beacon 2 points at 90 degrees; its URL comes from the backend.
        heading(90, 0);
        await(() -> found().equals("Beacon 2 https://guide.example/beacons/2"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/beacons/2"));
        // Gives the VIEW intent a resolvable handler, so navigate can start an activity; the test
        // expects the click for beacon 2 to reach the backend and the started intent to carry the
        // same URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo()); // a browser
        scanner.navigate(found.get(0), true);
        await(() -> AppHost.backend.getClicks().contains("2"));
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());

        // Beside it, a beacon the backend does not know (404): asked for again by the next calculation, not without end.
        receive(advert("00:00:00:00:00:02", null, 2, 9, -60));
        // Beacon 7 gets a 404 for its URL; fewer than 20 requests in a second show the lookup is
        // repeated per calculation rather than in a tight loop, and the chosen point stays beacon
        // 2.
        receive(advert("00:00:00:00:00:07", null, 7, 9, -65));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> AppHost.backend.getRequestCount("url/7") > 0);
        Thread.sleep(1000);
        assertTrue(AppHost.backend.getRequestCount("url/7") < 20);
        assertEquals("Beacon 2 https://guide.example/beacons/2", found());

        // Second heading value 70 sends the scanner to standby and reports progress false;
        // returning to 0 resumes scanning, reports true and finds the entrance again.
        heading(90, 70);
        await(() -> scanner.isInStandby() && progress.equals(List.of(true, false)));
        heading(0, 0);
        await(() -> !scanner.isInStandby() && progress.equals(List.of(true, false, true))
                && found().equals("POI poi-entrance https://guide.example/stops/entrance"));
    }

    @Test
    public void aConfigurationArrivingAfterAStopOrRestartRunsOneBleTimerOnlyWhileRunning() throws Exception {
        Application app = SdkHost.prepare();
        scanner = new PNMScanner<>(app, new PNMScannerConfiguration("key", false, true), this);
        // Started and stopped before the configuration download finishes: once it arrives and
        // three seconds pass, getAllBeacons still returns the same list instance, so nothing
        // rebuilt it while stopped.
        scanner.startScanning();
        scanner.stopScanning();
        List<?> beacons = scanner.getAllBeacons();
        await(() -> scanner.getServerConfiguration() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertSame(beacons, scanner.getAllBeacons());

        // Restarted while both downloads are under way: the timer calculates once a second.
        scanner = new PNMScanner<>(app, new PNMScannerConfiguration("key", false, true), this);
        scanner.startScanning();
        scanner.stopScanning();
        // Start, stop, start while both downloads are under way; afterwards a single timer should
        // tick once a second.
        scanner.startScanning();
        heading(0, 0);
        await(() -> scanner.getServerConfiguration() != null);
        // The pause lets the download callbacks land, and idle runs what they posted, before the
        // counter is zeroed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        calculations.set(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Five simulated seconds allow about five calculations, and the bound of 6 leaves one of
        // slack; two timers would give about ten.
        assertTrue(String.valueOf(calculations), calculations.get() <= 6);
    }

    /**
     * Formats each non-null point as "type uuid url" joined by ", ", so a single expected match
     * compares as one string.
     */
    private String found() {
        return found.stream().filter(Objects::nonNull).map(p -> p.getType() + " " + p.getUuid() + " " + p.getUrl())
                .collect(Collectors.joining(", "));
    }
}
