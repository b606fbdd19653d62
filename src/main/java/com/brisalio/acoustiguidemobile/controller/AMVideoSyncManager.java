/*
 * Drives beacon-based video sync for audio playback through a lazily created singleton. get()
 * builds a VideoSyncManager from a datastore config file or from defaults. start() checks for
 * Bluetooth hardware, an enabled config and at least one item, then runs the same enable-Bluetooth
 * and request-permission sequence, resumed through result callbacks the hosting activity forwards.
 * While it runs, callers ask it for the sync beacon at a player position and whether audio should
 * loop when it finishes.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.pointme.videosync.VideoSyncBeacon;
import com.brisalio.pointme.videosync.VideoSyncConfig;
import com.brisalio.pointme.videosync.VideoSyncManager;

import java.io.File;

public class AMVideoSyncManager {
    private static final boolean verbose = true;
    private static final String CONFIG_FILE = "assets/json/videosync-config.json";
    private static void log(String msg) { Log.i("AMVideoSyncManager", msg); }

    private static AMVideoSyncManager instance;

    private VideoSyncManager videoSyncManager;

    public static AMVideoSyncManager forceReload() {
        // The old manager is stopped, so only the reloaded one scans.
        if (instance != null) {
            instance.stop();
        }
        // Dropping the instance makes get() read the config file again and build a new
        // VideoSyncManager.
        instance = null;
        return get();
    }

    public static AMVideoSyncManager get() {
        if (instance == null) {
            // Created up front so any failure below leaves the defaults in place.
            VideoSyncConfig config = new VideoSyncConfig();
            File configFile = null;
            // An exception from the datastore lookup is swallowed and treated the same as a
            // missing file.
            try {
                configFile = Datastore.getFile(CONFIG_FILE);
            } catch (Exception e) {}
            if (configFile != null) {
                try {
                    // A non-null file goes straight to load without an existence check; a load
                    // that throws keeps the defaults.
                    config = VideoSyncConfig.load(configFile);
                    if (verbose) log("CONFIG_FILE found and parsed correctly.");
                } catch (Exception e) {
                    if (verbose) log("Error - Could not parse CONFIG_FILE at '" + CONFIG_FILE + "'. Using Defaults.");
                }
            } else {
                if (verbose) log("Warning - Did not find CONFIG_FILE at '" + CONFIG_FILE + ". Using defaults.");
            }
            instance = new AMVideoSyncManager();
            // Assigned before get() returns, so every instance method can dereference
            // videoSyncManager.
            instance.videoSyncManager = new VideoSyncManager(config);
        }
        return instance;
    }

    public VideoSyncConfig getConfig() {
        return this.videoSyncManager.getConfig();
    }

    public void start(Activity activity) {
        // Must precede the later steps because bluetoothIsOn() dereferences the default adapter
        // without a null check.
        if (!deviceHasBluetooth()) {
            log("No Bluetooth available. Not starting.");
            return;
        }
        if (!videoSyncManager.getConfig().isEnabled()) {
            log("start() called but VideoSyncManager is not enabled in the config. Not starting.");
            return;
        }
        if (videoSyncManager.getConfig().getItems().size() == 0) {
            log("start() called but there are no Items configured. Not starting.");
            return;
        }

        ensurePermissionsAndStart(activity, true, true);
    }

    public void stop() { videoSyncManager.stop(); }

    public boolean isEnabled() {
        return videoSyncManager.getConfig().isEnabled();
    }

    public void onActivityResult(Activity activity, int requestCode) {
        // Retries without asking for Bluetooth again, but may still request permissions.
        if (videoSyncManager.getConfig().isEnabled() && requestCode == REQUEST_ENABLE_BT) {
            if (verbose) log("onActivityResult called.");
            ensurePermissionsAndStart(activity, false, true);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode) {
        // Compared against the NearMe permission type's code instead of a local constant, and the
        // retry asks for nothing more, so a denial ends the attempt.
        if (videoSyncManager.getConfig().isEnabled() && requestCode == PermissionUtil.PermissionType.NearMe.getCode()) {
            if (verbose) log("onRequestPermissionsResult called.");
            ensurePermissionsAndStart(activity, false, false);
        }
    }

    public VideoSyncBeacon tryToGetSyncFor(long playerTime) {
        // The cast keeps the low 32 bits: 2147483647 passes unchanged, but 2147483648 becomes
        // -2147483648.
        return videoSyncManager.tryToGetSyncFor((int) playerTime);
    }

    public boolean shouldLoopAudioOnFinish() {
        return videoSyncManager.getConfig().shouldLoopAudioOnFinish();
    }

    /**
     * Identifies the Bluetooth result when the activity forwards onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 5680;

    private boolean deviceHasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
    @SuppressLint("MissingPermission")
    private boolean bluetoothIsOn() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
    @SuppressLint("MissingPermission")
    private void ensurePermissionsAndStart(final Activity activity, boolean askToSwitchBluetoothIfNotOn, boolean askForPermissionsIfNotYetGranted) {
        if (!bluetoothIsOn()) {
            if (askToSwitchBluetoothIfNotOn) {
                log("Bluetooth is off. Turning on.");
                Context context = AutourApplication.getInstance().getApplicationContext();
                // Registered on the application context; it reacts only to STATE_ON and
                // unregisters itself then.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (bluetoothState == BluetoothAdapter.STATE_ON) {
                            log("Bluetooth turned on. Starting VideoSync.");
                            AutourApplication.getInstance().getApplicationContext().unregisterReceiver(this);
                            // With Bluetooth on, this pass goes straight to the permission check.
                            ensurePermissionsAndStart(activity, askToSwitchBluetoothIfNotOn, askForPermissionsIfNotYetGranted);
                        }
                    }
                }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                // enable() returns before the adapter is on; the receiver continues the sequence.
                BluetoothAdapter.getDefaultAdapter().enable();
            } else {
                log("Bluetooth is off. Won't ask again. Not starting.");
            }
        } else {
            if (PermissionUtil.checkSelfPermissions(activity, PermissionUtil.PermissionType.NearMe)) {
                log("Have permissions. Starting VideoSync Manager.");
                // No config is passed here because the manager received it in its constructor.
                videoSyncManager.start(activity.getApplicationContext(), AutourApplication.getInstance().getApp().getConfig().getVideoSyncPointMeAPIKey());
            } else {
                if (askForPermissionsIfNotYetGranted) {
                    log("Missing permissions, asking for them.");
                    PermissionUtil.requestPermissions(activity, PermissionUtil.PermissionType.NearMe, false);
                } else {
                    log("Permissions not granted, won't ask again. Not starting.");
                }
            }
        }
    }
}
