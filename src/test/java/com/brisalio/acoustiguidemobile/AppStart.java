/*
 * Runs as a single JUnit test under Robolectric, so the usual test runner can drive a full app
 * start. The host's setup in AppHost.prepare must come before the application and the home screen
 * are used, because the screen reads the content and devices that prepare puts in place. After the
 * main looper is idled, the state is read back through AppHost's reflection helpers and printed.
 * AppHost.reset is not called, because each run starts in a fresh JVM.
 */
package com.brisalio.acoustiguidemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;
import com.brisalio.autour.AutourApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/**
 * The start of the app under Robolectric, its host here: the host's part (AppHost), then the
 * application and the launcher screen from the manifest, created, started and resumed. Prints
 * what started. Not a test (the README gives the command that runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Set first, so that log lines written during the start also reach standard output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.prepare();
        AutourApplication application = AutourApplication.getInstance();
        Activity home = Robolectric.buildActivity(HomeActivity.class).create().start().resume().get();
        // Runs the work the start posted to the main looper, so the printed state includes it.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== started ==");
        System.out.println("application:        " + application.getClass().getName());
        System.out.println("resumed screen:     " + application.getForegroundActivity());
        System.out.println("NFC tags:           " + describeTags());
        // This is the activity that enabled NFC foreground dispatch, or null if no activity did.
        System.out.println("NFC dispatch on:    " + shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(home)).getEnabledActivity());
        // The second argument names the manager's field that holds the beacon SDK interface. It is
        // not a display label.
        System.out.println("wayfinding started: " + AppHost.scanning(AMBackgroundWayfindingManager.get(), "wayfindingManager"));
        System.out.println("video sync started: " + AppHost.scanning(AMVideoSyncManager.get(), "videoSyncManager"));
        System.out.println("beacon backend:     " + AppHost.backend.getBaseUrl());
    }

    private static String describeTags() throws Exception {
        StringBuilder tags = new StringBuilder();
        // registeredTags is private and is read by reflection, so the cast is unchecked.
        for (NFCTag tag : (Set<NFCTag>) AppHost.field(ForegroundNFCManager.get(), "registeredTags")) {
            tags.append("\n    am://").append(tag.getUriHost()).append('/').append(tag.getUriPath());
        }
        return tags.toString();
    }
}
