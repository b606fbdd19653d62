package com.brisalio.acoustiguidemobile.controller.foregroundnfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.activity.AdminOptionsActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuideHomeActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuideSetupActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorHomeActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorSetupActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.mederrtxservice.activity.GroupGuideReceiverActivity;
import com.brisalio.mederrtxservice.activity.GroupGuideTransmitterActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundNFCManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh AppHost and keeps the prepared application for broadcasts
        // and queue reads.
        AppHost.reset();
        app = AppHost.prepare();
    }

    @Test
    public void eachTagActsOnlyFromItsScreens() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // On the home screen the anti-theft and guided-visitor-stop tags start nothing and do not
        // finish home.
        assertNull(read(home, "am://anti.theft/deactivate"));
        assertNull(read(home, "am://enhanced.experience/guided-visitor-stop"));
        assertFalse(home.get().isFinishing());

        assertStarted(AdminOptionsActivity.class, read(home, "am://admin.options/launch"));
        // The guide tag carries its query values into the setup screen's extras.
        Intent guide = read(home, "am://enhanced.experience/guide?channel=4&automatic=true");
        assertStarted(EnhancedExperienceGuideSetupActivity.class, guide);
        assertEquals(4, guide.getIntExtra("channel", 0));
        // Building the setup screen from that intent, with automatic=true, makes it go straight on
        // to the guide home keeping channel 4, and then finish itself.
        ActivityController<EnhancedExperienceGuideSetupActivity> setup = Robolectric.buildActivity(
                EnhancedExperienceGuideSetupActivity.class, guide).setup();
        Intent guideHome = next();
        assertStarted(EnhancedExperienceGuideHomeActivity.class, guideHome);
        assertEquals(4, guideHome.getIntExtra("channel", 0));
        assertTrue(setup.get().isFinishing());
        Intent visitor = read(home, "am://enhanced.experience/guided-visitor?channel=6");
        assertStarted(EnhancedExperienceGuidedVisitorSetupActivity.class, visitor);
        assertEquals(6, visitor.getIntExtra("channel", 0));
        // Without automatic in the query the extra is still set, to false. Otherwise the default
        // of true passed to getBooleanExtra would make this check fail.
        assertFalse(visitor.getBooleanExtra("automatic", true));

        // The receiver and transmitter tags only start the group guide screens. The RTX channel
        // and mode are set once those screens are built and the looper is idled.
        Robolectric.buildActivity(GroupGuideReceiverActivity.class,
                read(home, "am://group.guide/receiver?channel=7&automatic=true")).setup();
        idle();
        assertEquals(7, AppHost.rtxService.getChannel());
        assertEquals(RTXMode.LISTEN_HEADPHONES.getValue(), AppHost.rtxService.getMode());
        Robolectric.buildActivity(GroupGuideTransmitterActivity.class, read(home, "am://group.guide/transmitter")).setup();
        idle();
        assertEquals(RTXMode.GUIDE.getValue(), AppHost.rtxService.getMode());

        // The reset tag with passcode 2468 relaunches home with CLEAR_TASK set.
        Intent reset = read(home, "am://rental.device/reset?passcode=2468");
        assertStarted(HomeActivity.class, reset);
        assertTrue((reset.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // In lock task mode, the single-app-mode tag leaves lock task and starts nothing.
        home.get().startLockTask();
        assertNull(read(home, "am://single.app.mode/deactivate"));
        assertFalse(shadowOf(home.get()).isLockTask());

        ActivityController<EnhancedExperienceGuidedVisitorHomeActivity> guided =
                Robolectric.buildActivity(EnhancedExperienceGuidedVisitorHomeActivity.class).setup();
        // On the guided visitor home only the guided-visitor-stop tag acts: it returns to home and
        // finishes the guided screen, while the admin and transmitter tags do nothing.
        assertNull(read(guided, "am://admin.options/launch"));
        assertNull(read(guided, "am://group.guide/transmitter"));
        assertStarted(HomeActivity.class, read(guided, "am://enhanced.experience/guided-visitor-stop"));
        assertTrue(guided.get().isFinishing());
    }

    @Test
    public void dispatchIsOnWhileUnpluggedAndOffWhilePluggedIn() {
        // A sticky battery broadcast reporting USB power makes the first resume disable dispatch
        // for home.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(nfc.getEnabledActivity());
        assertSame(home, nfc.getDisabledActivity());

        power(Intent.ACTION_POWER_DISCONNECTED);
        assertSame(home, nfc.getEnabledActivity());
        // Dispatch is registered for NDEF_DISCOVERED on the am scheme.
        assertTrue(nfc.getFilters()[0].hasAction(NfcAdapter.ACTION_NDEF_DISCOVERED));
        assertTrue(nfc.getFilters()[0].hasDataScheme("am"));

        // Plugging in acts at the next resume.
        power(Intent.ACTION_POWER_CONNECTED);
        // Home stays enabled right after plugging in. The resume of the guided screen is what
        // applies the change, disabling dispatch there while the shadow still records home as the
        // last enabled screen.
        assertSame(home, nfc.getEnabledActivity());
        Activity guided = Robolectric.buildActivity(EnhancedExperienceGuidedVisitorHomeActivity.class).setup().get();
        assertSame(guided, nfc.getDisabledActivity());
        assertSame(home, nfc.getEnabledActivity());

        power(Intent.ACTION_POWER_DISCONNECTED);
        // Unplugging again enables dispatch on the guided screen, which is the one now resumed.
        assertSame(guided, nfc.getEnabledActivity());
        // A screen that no tag lists gets no dispatch.
        Robolectric.buildActivity(AdminOptionsActivity.class).setup();
        assertSame(guided, nfc.getEnabledActivity());
    }

    @Test
    public void homeMenuOnlyModeSwitchesNfcOffAndOnInsteadOfDispatch() throws Exception {
        // Switches the manager to the mode in which NFC itself is toggled, by editing the config
        // copy under the app's files dir before any screen is built.
        Path config = app.getFilesDir().toPath().resolve("assets/json/am-config.json");
        JsonObject values = JsonParser.parseString(new String(Files.readAllBytes(config))).getAsJsonObject();
        values.addProperty("nfcReadTagsOnlyWhenHomeMenuIsOpen", true);
        Files.write(config, values.toString().getBytes());
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Resuming home still enables dispatch in this mode.
        assertSame(home.get(), nfc.getEnabledActivity());
        home.pause();
        // Pausing disables no dispatch; instead it sends one SYSTEM_SETTINGS broadcast asking for
        // NFC off.
        assertNull(nfc.getDisabledActivity());
        assertEquals(List.of("disable"), nfcRequests());

        // With the adapter off and power unplugged, no new request goes out until home resumes,
        // which then asks for NFC on.
        nfc.setEnabled(false);
        power(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(List.of("disable"), nfcRequests());
        home.resume();
        assertEquals(List.of("disable", "enable"), nfcRequests());
    }

    /** What the app asked the RTX service app to do with NFC, in order. */
    private List<String> nfcRequests() {
        // Keeps only the settings broadcasts and reads each one's nfc extra, such as disable or
        // enable, in the order sent.
        List<String> requests = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixlano.smartguide.sgmanager.SYSTEM_SETTINGS".equals(sent.getAction())) {
                requests.add(sent.getStringExtra("nfc"));
            }
        }
        return requests;
    }

    /** Reads a tag on the screen, as foreground dispatch delivers it; returns the screen it started, if any. */
    private Intent read(ActivityController<? extends Activity> screen, String uri) {
        // Delivers the tag through the screen's onNewIntent, then idles so any work it posted runs
        // before the queue is read.
        screen.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri)));
        idle();
        return next();
    }

    private Intent next() {
        // Pops from the application-wide queue, so it also returns intents started by other
        // screens or left over from earlier steps.
        return shadowOf(app).getNextStartedActivity();
    }

    private void power(String action) {
        // Idles after sending so the registered receivers run before the test asserts.
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private static void assertStarted(Class<? extends Activity> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
