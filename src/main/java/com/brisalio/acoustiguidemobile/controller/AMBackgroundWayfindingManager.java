/*
 * Reacts to the visitor reaching configured areas by opening or playing a tour stop. A singleton,
 * created on first get(), loads a wayfinding config from the datastore or falls back to defaults.
 * start() checks for Bluetooth hardware, an enabled config and at least one area, then runs an
 * enable-Bluetooth and request-permission sequence. That sequence resumes from a broadcast
 * receiver or from the result callbacks the hosting activity must forward. Once running, this
 * object listens to the WayfindingManager, and onAreaReached either lets a registered delegate
 * showing the stop play its audio or navigates to that stop.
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

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.pointme.model.action.Action;
import com.brisalio.pointme.model.action.LaunchStopAction;
import com.brisalio.pointme.model.area.ActionArea;
import com.brisalio.pointme.model.area.Area;
import com.brisalio.pointme.wayfinding.WayfindingConfig;
import com.brisalio.pointme.wayfinding.WayfindingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AMBackgroundWayfindingManager implements WayfindingManager.Listener {
    /**
     * Gates only the informational log lines; gate failures and permission outcomes are logged
     * regardless.
     */
    private static final boolean verbose = true;

    /**
     * Implemented by screens that show a stop. Because matching uses Objects.equals, the default
     * null stopUID matches only a stop action whose stop id is also null.
     */
    public interface Delegate {
        default Integer stopUID() { return null; }
        default void playStopAudio() {}
    }

    private static final String CONFIG_FILE = "assets/json/background-wayfinding-config.json";
    private static void log(String msg) { Log.i("AMBackgroundWayfinding", msg); }

    private static AMBackgroundWayfindingManager instance;
    /**
     * Static and assigned in get() before the instance is constructed, so every instance method
     * sees a non-null config.
     */
    private static WayfindingConfig wayfindingConfig;

    /**
     * Holds delegates only while the config is enabled; register and remove do nothing otherwise,
     * and onAreaReached scans this list in insertion order.
     */
    private List<Delegate> delegates = new ArrayList<>();

    /**
     * Each instance owns its own manager, so forceReload discards the stopped one and a later
     * start() uses a fresh one.
     */
    private WayfindingManager wayfindingManager = new WayfindingManager();

    /**
     * Stops and drops the cached instance so the next get() rereads the config file and creates a
     * fresh WayfindingManager.
     */
    public static AMBackgroundWayfindingManager forceReload() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
        return get();
    }

    public static AMBackgroundWayfindingManager get() {
        if (instance == null) {
            File configFile = Datastore.getFile(CONFIG_FILE);
            // A missing file and a parse failure both end in a default WayfindingConfig, so the
            // enabled flag and areas then come from those defaults.
            if (configFile != null && configFile.exists()) {
                try {
                    Context context = AutourApplication.getInstance().getApplicationContext();
                    wayfindingConfig = WayfindingConfig.load(context, configFile, "am-background-wayfinding");
                    if (verbose) log("CONFIG_FILE found and parsed correctly.");
                } catch (Exception e) {
                    if (verbose) log("Error - Could not parse CONFIG_FILE at '" + CONFIG_FILE + "'. Using Defaults.");
                    wayfindingConfig = new WayfindingConfig();
                }
            } else {
                if (verbose) log("Warning - Did not find CONFIG_FILE at '" + CONFIG_FILE + ". Using defaults.");
                wayfindingConfig = new WayfindingConfig();
            }
            instance = new AMBackgroundWayfindingManager();
        }
        return instance;
    }

    public void start(Activity activity) {
        // This check must come first because bluetoothIsOn() dereferences the default adapter
        // without a null check.
        if (!deviceHasBluetooth()) {
            log("No Bluetooth available. Not starting.");
            return;
        }
        if (!isEnabled()) {
            log("start() called but WayfindingConfig is not enabled. Not starting.");
            return;
        }
        if (wayfindingConfig.getAreas().size() == 0) {
            log("start() called but there are no Areas configured. Not starting.");
            return;
        }

        // The first attempt may both ask to turn Bluetooth on and request permissions; the resumed
        // attempts narrow this.
        ensurePermissionsAndStart(activity, true, true);
    }

    public void stop() { wayfindingManager.stop(); }

    public void removeDelegate(Delegate delegate) {
        if (isEnabled())
            delegates.remove(delegate);
    }

    public void registerDelegate(Delegate delegate) {
        if (isEnabled())
            delegates.add(delegate);
    }


    public boolean isEnabled() {
        return wayfindingConfig.isEnabled();
    }

    /**
     * Retries with Bluetooth prompting off, so if Bluetooth is still off the attempt ends instead
     * of asking again, while missing permissions may still be requested.
     */
    public void onActivityResult(Activity activity, int requestCode) {
        if (isEnabled() && requestCode == REQUEST_ENABLE_BT) {
            if (verbose) log("onActivityResult called.");
            ensurePermissionsAndStart(activity, false, true);
        }
    }

    /**
     * Retries with both prompts off, so a denied permission dialog ends the attempt rather than
     * reopening it in a loop.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode) {
        if (isEnabled() && requestCode == PERMISSION_REQUEST_CODE) {
            if (verbose) log("onRequestPermissionsResult called.");
            ensurePermissionsAndStart(activity, false, false);
        }
    }

    /**
     * These codes let the forwarded activity results be told apart from other requests that reach
     * the same activity.
     */
    private static final int REQUEST_ENABLE_BT = 8271;
    private static final int PERMISSION_REQUEST_CODE = 32993;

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
                // Registered on the application context so it outlives the activity. It ignores
                // every state except STATE_ON and unregisters itself only then.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (bluetoothState == BluetoothAdapter.STATE_ON) {
                            log("Bluetooth turned on. Starting Wayfinding.");
                            AutourApplication.getInstance().getApplicationContext().unregisterReceiver(this);
                            // Bluetooth is now on, so this pass goes straight to the permission
                            // check with the same flags.
                            ensurePermissionsAndStart(activity, askToSwitchBluetoothIfNotOn, askForPermissionsIfNotYetGranted);
                        }
                    }
                }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                // The request returns before the adapter is on; the receiver above carries the
                // sequence forward.
                BluetoothAdapter.getDefaultAdapter().enable();
            } else {
                log("Bluetooth is off. Won't ask again. Not starting.");
            }
        } else {
            if (PermissionUtil.checkSelfPermissions(activity, PermissionUtil.PermissionType.Wayfinding)) {
                log("Have permissions. Starting Wayfinding.");
                wayfindingManager.start(activity.getApplicationContext(), AutourApplication.getInstance().getApp().getConfig().getVideoSyncPointMeAPIKey(), wayfindingConfig);
                // Registers the singleton, so area events reach onAreaReached only after a start
                // that got past both checks.
                wayfindingManager.addListener(instance);
            } else {
                if (askForPermissionsIfNotYetGranted) {
                    log("Missing permissions, asking for them.");
                    PermissionUtil.requestPermissions(activity, PermissionUtil.PermissionType.Wayfinding, false, PERMISSION_REQUEST_CODE);
                } else {
                    log("Permissions not granted, won't ask again. Not starting.");
                }
            }
        }
    }

    @Override
    public void onAreaReached(Area area, boolean entered, Area prevArea) {
        log("Reached area " + area.getId());
        try {
                // Navigation needs a foreground activity. With none, or for areas without an
                // action, the event is only logged.
                Activity activity = AutourApplication.getInstance().getForegroundActivity();
                if (activity != null && area instanceof ActionArea) {
                    ActionArea actionArea = (ActionArea) area;
                    Action action = actionArea.getAction();
                    if (action instanceof LaunchStopAction) {
                        LaunchStopAction launchStopAction = (LaunchStopAction) action;
                        // The first delegate whose stop matches handles the event and the return
                        // skips navigation. It plays audio only for autoplay actions, so a
                        // non-autoplay match does nothing further.
                        for (Delegate delegate : delegates) {
                            if (Objects.equals(delegate.stopUID(), launchStopAction.getStopId())) {
                                if (launchStopAction.isAutoplay()) {
                                    delegate.playStopAudio();
                                }
                                return;
                            }
                        }
                        // Reached only when no delegate shows the stop; autoplay is passed on so
                        // the opened stop can start its audio.
                        HomeActivity.goToStop(activity, launchStopAction.getStopId(), null, launchStopAction.isAutoplay());
                    }
                }
        } catch (Exception ex) {
            // Any exception from the action lookup, the delegates or navigation is caught here and
            // logged with the area, so it does not propagate out of the listener callback.
            log("Error running action from Area (" + area+ ")");
        }
    }
}
