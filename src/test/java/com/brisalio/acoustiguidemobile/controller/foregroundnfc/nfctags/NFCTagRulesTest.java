package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.activity.AdminOptionsActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorHomeActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** The tag handlers' own checks, called as the manager calls them once a tag matched. */
@RunWith(RobolectricTestRunner.class)
public class NFCTagRulesTest {
    private Application app;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = AppHost.prepare();
        // Home is only created, not taken through its lifecycle. The handlers get it just as the
        // screen the tag was read on.
        home = Robolectric.buildActivity(HomeActivity.class).get();
    }

    @Test
    public void rentalResetNeedsARentalDeviceAndTheExactPasscode() throws Exception {
        SharedPreferences visitor = app.getSharedPreferences("visitor", 0);
        // commit writes at once, so the language is stored before any reset attempt.
        visitor.edit().putString("language", "fr").commit();
        NFCTag reset = new RentalDeviceResetNFCTag();
        String tag = "am://rental.device/reset";

        // A wrong passcode and a missing passcode are both refused.
        assertFalse(reset.handleRequest(Uri.parse(tag + "?passcode=1357"), home));
        assertFalse(reset.handleRequest(Uri.parse(tag), home));
        // The right passcode is still refused when the tag is read on the admin options screen.
        assertFalse(reset.handleRequest(Uri.parse(tag + "?passcode=2468"),
                Robolectric.buildActivity(AdminOptionsActivity.class).get()));
        // The device file decides rental status: a file saying rental false is refused, and so is
        // no file at all.
        Path device = app.getFilesDir().toPath().resolve("assets/json/active-device.json");
        Files.write(device, "{\"rental\": false}".getBytes());
        assertFalse(reset.handleRequest(Uri.parse(tag + "?passcode=2468"), home));
        Files.delete(device);
        assertFalse(reset.handleRequest(Uri.parse(tag + "?passcode=2468"), home));
        // None of the refusals started a screen or cleared the visitor language.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("fr", visitor.getString("language", null));

        // Success needs a rental device, the exact passcode and an accepted screen together; the
        // guided visitor home is accepted.
        Files.write(device, "{\"rental\": true}".getBytes());
        assertTrue(reset.handleRequest(Uri.parse(tag + "?passcode=2468"),
                Robolectric.buildActivity(EnhancedExperienceGuidedVisitorHomeActivity.class).get()));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());
        // A successful reset removes the stored visitor language.
        assertNull(visitor.getString("language", null));
    }

    @Test
    public void channelAndAutomaticComeFromTheQueryWithDefaults() {
        NFCTag[] tags = {new EnhancedExperienceLaunchGuideNFCTag(), new EnhancedExperienceLaunchGuidedVisitorNFCTag(),
                new GroupGuideLaunchReceiverNFCTag()};
        // query, channel, automatic
        Object[][] cases = {{"", 1, false}, {"?channel=9&automatic=TRUE", 9, true}, {"?channel=nine&automatic=yes", 1, false}};
        // No query gives channel 1 and automatic false. automatic=TRUE matches whatever its case.
        // A non-numeric channel, or any value other than true, falls back to the defaults.
        for (NFCTag tag : tags) {
            for (Object[] c : cases) {
                // The URI is built from the handler's own host and path, so it always matches that
                // handler.
                String uri = "am://" + tag.getUriHost() + "/" + tag.getUriPath() + c[0];
                assertTrue(uri, tag.handleRequest(Uri.parse(uri), home));
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(uri, c[1], started.getIntExtra("channel", 0));
                // The default passed to getBooleanExtra is the opposite of the expected value, so
                // a missing extra fails the check.
                assertEquals(uri, c[2], started.getBooleanExtra("automatic", !(Boolean) c[2]));
            }
        }
    }

    @Test
    public void featureTagsRefuseWhileTheirFeatureIsUnavailable() throws Exception {
        Path config = app.getFilesDir().toPath().resolve("assets/json/am-config.json");
        // This text replacement changes the flag only when the config writes it exactly as quoted,
        // with one space after the colon.
        Files.write(config, new String(Files.readAllBytes(config))
                .replace("\"enhancedExperienceEnabled\": true", "\"enhancedExperienceEnabled\": false").getBytes());
        // Deleting this package leaves the device without the RTX service app.
        shadowOf(app.getPackageManager()).deletePackage("com.ixlano.smartguide.sgmanager");
        Activity guided = Robolectric.buildActivity(EnhancedExperienceGuidedVisitorHomeActivity.class).get();

        // With both changes in place, every enhanced experience tag refuses on home and on the
        // guided visitor home, and neither group guide tag acts.
        for (NFCTag tag : new NFCTag[] {new EnhancedExperienceLaunchGuideNFCTag(),
                new EnhancedExperienceLaunchGuidedVisitorNFCTag(), new EnhancedExperienceStopGuidedVisitorNFCTag()}) {
            assertFalse(tag.getUriPath(), tag.handleRequest(Uri.parse("am://enhanced.experience/" + tag.getUriPath()), home));
            assertFalse(tag.getUriPath(), tag.handleRequest(Uri.parse("am://enhanced.experience/" + tag.getUriPath()), guided));
        }
        assertFalse(new GroupGuideLaunchReceiverNFCTag().handleRequest(Uri.parse("am://group.guide/receiver"), home));
        assertFalse(new GroupGuideLaunchTransmitterNFCTag().handleRequest(Uri.parse("am://group.guide/transmitter"), home));
        // No refusal started a screen, and the guided screen was not finished.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(guided.isFinishing());
    }
}
