/*
 * Sounds the anti-theft alarm. A singleton created on first get() reads the anti-theft config to
 * decide whether to vibrate, and finds an optional external audio file on a background thread.
 * startAlarm and stopAlarm switch vibration and a looping MediaPlayer on and off under the
 * instance lock. Starting saves the music-stream volume, turns on speakerphone and applies the
 * configured volume percentage; stopping releases the player and restores the normal mode and the
 * saved volume.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AntiTheftConfig;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileInputStream;

public class AlarmManager {

    private static AlarmManager instance;
    /**
     * Lazily creates the instance on first call, and that first call also starts the background
     * file lookup.
     */
    public static AlarmManager get() {
        if (instance == null) {
            instance = new AlarmManager();
        }
        return instance;
    }

    /**
     * Wait 0 ms, vibrate 500 ms, pause 1000 ms. With repeat index 0 the whole pattern loops until
     * cancel().
     */
    private final long[] vibratorPattern = new long[]{ 0, 500, 1000 };

    private final Vibrator vibrator;
    private final AudioManager audioManager;

    private int oldVolume;

    /**
     * Stays null until the background lookup finds the file, so an alarm started before then plays
     * the built-in siren.
     */
    private File externalAudioFile = null;
    private MediaPlayer mediaPlayer;

    private AlarmManager() {
        Context context = AutourApplication.getInstance().getApplicationContext();

        // Vibrator is only used if vibration is enabled in the config
        this.vibrator = AntiTheftConfig.get().enableVibration ?
                (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) : null;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // In case audio file is specified in config
        HandlerThread handlerThread = new HandlerThread("alarmManagerHT");
        // The file lookup runs on this dedicated thread, so construction does not wait for the
        // datastore.
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadAudioFile();
            }
        });
    }

    private void loadAudioFile() {
        String audioFileName = AntiTheftConfig.get().alarmAudioFileName;
        // A null name skips the lookup and leaves the built-in siren in use.
        if (audioFileName != null) {
            TristanLogger.log("Anti-Theft: External audio file specified in config. Trying to load '"+audioFileName+"'");
            externalAudioFile = Datastore.getFile(audioFileName);
            if (externalAudioFile != null) {
                TristanLogger.log("Anti-Theft: External audio file loaded.");
                return;
            }
        }
        TristanLogger.log("Anti-Theft: External audio file not specified in config or it failed to load. Using internal one.");
    }

    public void startAlarm() {
        // Start the alarm after a 100ms delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.internalStartAlarm();
            }
        }, 100);
    }

    @SuppressLint("MissingPermission")
    private void internalStartAlarm() {
        synchronized (this) {
            TristanLogger.log("Anti-Theft: Playing alarm.");
            if (vibrator != null) {
                // Repeat index 0 keeps vibrating until stopAlarm cancels it.
                vibrator.vibrate(vibratorPattern, 0);
            }
            // Saved so stopAlarm can restore the user's music volume; an alarm already sounding
            // keeps the volume saved before it.
            if (mediaPlayer == null) {
                oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            // Communication mode with speakerphone on routes the alarm to the loudspeaker even
            // when a headset is attached.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The percentage scales the stream maximum and the result is truncated. With a maximum
            // of 15 and 50 percent, 15 × 0.5 = 7.5 gives volume 7.
            int desiredVolume = (int)(streamMaxVolume * (AntiTheftConfig.get().alarmVolumePercent / 100.0f));
            // This flag suppresses the sound and vibration that normally accompany a volume
            // change.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            internalPrepareAndStartMediaPlayer();
        }
    }

    /**
     * Any earlier player is released first, so only one is ever held. A configured file that
     * cannot be used as the data source is logged and dropped for the built-in siren; playback
     * starts only in onPrepared.
     */
    private void internalPrepareAndStartMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    mp.start();
                    mp.setOnPreparedListener(null);
                } catch (Exception e) {
                    TristanLogger.error(e);
                }
            }
        });

        if (externalAudioFile != null) {
            // try-with-resources closes the stream after setDataSource. MediaPlayer lets the
            // caller close the descriptor once that call returns.
            try (FileInputStream fileInputStream = new FileInputStream(externalAudioFile)) {
                mediaPlayer.setDataSource(fileInputStream.getFD());
            } catch (Exception e) {
                TristanLogger.error(e);
                // Clearing the field makes this and every later alarm use the built-in siren.
                externalAudioFile = null;
            }
        }
        if (externalAudioFile == null) {
            try {
                Context context = AutourApplication.getInstance().getApplicationContext();
                // Builds an android.resource URI pointing at the packaged siren resource.
                Uri mediaPath = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.siren);
                mediaPlayer.setDataSource(context, mediaPath);
            } catch (Exception e) {
                TristanLogger.error(e);
            }
        }

        try {
            mediaPlayer.setLooping(true);
            // prepareAsync returns at once, and the listener above starts playback when
            // preparation completes.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            TristanLogger.error(e);
        }
    }

    @SuppressLint("MissingPermission")
    public void stopAlarm() {
        TristanLogger.log("Anti-Theft: Stopping alarm.");
        synchronized (this) {
            if (vibrator != null) {
                vibrator.cancel();
            }
            // Mode and volume are restored only when a player exists, so a stop without a running
            // alarm only cancels vibration.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception e) {
                    // Errors from stopping or releasing are logged, and the mode and volume
                    // restore below still runs.
                    TristanLogger.error(e);
                }
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // Puts back the music volume saved when this alarm first started.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }
}
