/*
 * Tests the anti-theft alarm screen. Opening the screen starts the siren on a loop, raises the
 * music volume, switches audio to communication mode on the speaker and starts vibrating. An NFC
 * deactivate tag read on that screen undoes each of these and closes the screen. The second test
 * shows that a configured alarm file which is not audio gives way to the built-in siren. Both
 * tests register the siren with the shadow media player and start the home screen before the alarm
 * screen, as the app's own start would.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Vibrator;

import com.brisalio.acoustiguidemobile.AppHost;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AlarmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftAlarmActivityTest {

    @Test
    public void alarmSoundsUntilTheDeactivateTagIsReadOnItsScreen() throws Exception {
        AppHost.reset();
        Application app = AppHost.prepare();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Set to 5 first, so the check after the tag read can show that the volume went back to
        // its earlier level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Uri siren = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.siren);
        // Registers the siren with the shadow player: 1000 ms long, with no preparation delay.
        // This lets the alarm's player load it and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, siren), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildActivity(HomeActivity.class).setup();

        ActivityController<AntiTheftAlarmActivity> alarm = Robolectric.buildActivity(AntiTheftAlarmActivity.class).setup();
        // Lets main-looper work due within the next 200 ms run, so the player has been prepared
        // and started before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        MediaPlayer player = (MediaPlayer) AppHost.field(AlarmManager.get(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // 80 % of 15
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        // The vibration pattern means no initial delay, then 500 ms on and 1000 ms off. The
        // pattern repeats.
        assertArrayEquals(new long[] {0, 500, 1000}, vibrator.getPattern());

        // Delivers the deactivate tag to the alarm screen as an NDEF intent. After it, the player
        // is released (END), the volume is back at 5, the mode is normal, the vibration is
        // cancelled and the screen is finishing.
        alarm.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("am://anti.theft/deactivate")));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(vibrator.isCancelled());
        assertTrue(alarm.get().isFinishing());
    }

    @Test
    public void anUnusableAlarmFileFallsBackToTheSiren() throws Exception {
        AppHost.reset();
        Application app = AppHost.prepare();
        // Points the alarm file at a JSON config file, which the player cannot play as audio. The
        // file is written before the home screen starts.
        Files.writeString(app.getFilesDir().toPath().resolve("assets/json/anti-theft-config.json"),
                "{\"alarmAudioFileName\": \"assets/json/am-config.json\"}");
        Uri siren = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.siren);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, siren), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlarmManager alarmManager = AlarmManager.get();
        // Waits in real time, up to 100 polls 10 ms apart, for externalAudioFile to be set. After
        // about one second it goes on regardless.
        for (int i = 0; i < 100 && AppHost.field(alarmManager, "externalAudioFile") == null; i++) {
            Thread.sleep(10);
        }

        Robolectric.buildActivity(AntiTheftAlarmActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        MediaPlayer player = (MediaPlayer) AppHost.field(alarmManager, "mediaPlayer");
        // The player's source is the siren and not the configured file, which shows the fallback
        // took place.
        assertEquals(DataSource.toDataSource(app, siren), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
