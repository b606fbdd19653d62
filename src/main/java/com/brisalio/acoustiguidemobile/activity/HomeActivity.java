package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;

import javax.annotation.Nullable;

/**
 * The launcher screen. It starts foreground NFC, background wayfinding and video sync, hands them
 * its activity results, and holds open the stop that goToStop asks for. While resumed it is the
 * wayfinding delegate for that stop.
 */
public class HomeActivity extends Activity implements AMBackgroundWayfindingManager.Delegate {
    private static final String TAG = "HomeActivity";

    private static final String EXTRA_STOP_ID = "stopId";
    private static final String EXTRA_TOUR_ID = "tourId";
    private static final String EXTRA_AUTOPLAY = "autoplay";

    /**
     * The stop held open, or null while none is.
     */
    @Nullable
    private Integer openStopId;
    @Nullable
    private Integer openTourId;

    /**
     * Opens a stop on HomeActivity, brought to the front over the screens above it.
     *
     * @param activity the activity to start from, any screen of the app
     * @param tourId the tour the stop is opened within, or null for a standalone stop
     * @param autoplay true to play the stop's audio at once
     */
    public static void goToStop(Activity activity, int stopId, @Nullable Integer tourId, boolean autoplay) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_STOP_ID, stopId);
        if (tourId != null) {
            intent.putExtra(EXTRA_TOUR_ID, tourId.intValue());
        }
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ForegroundNFCManager.get().start();
        AMBackgroundWayfindingManager.get().start(this);
        AMVideoSyncManager.get().start(this);

        openStopFrom(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!ForegroundNFCManager.get().processNFCIntent(intent, this)) {
            openStopFrom(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AMBackgroundWayfindingManager.get().registerDelegate(this);
    }

    @Override
    protected void onPause() {
        AMBackgroundWayfindingManager.get().removeDelegate(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each manager reacts only to its own request code.
        AMBackgroundWayfindingManager.get().onActivityResult(this, requestCode);
        AMVideoSyncManager.get().onActivityResult(this, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AMBackgroundWayfindingManager.get().onRequestPermissionsResult(this, requestCode);
        AMVideoSyncManager.get().onRequestPermissionsResult(this, requestCode);
        // Android takes one permission request at a time, so video sync's request, made while
        // wayfinding's was open, was answered empty; wayfinding's grant covers video sync too.
        if (requestCode != PermissionUtil.PermissionType.NearMe.getCode()
                && PermissionUtil.checkSelfPermissions(this, PermissionUtil.PermissionType.NearMe)) {
            AMVideoSyncManager.get().start(this);
        }
    }

    /**
     * Opens the stop an intent from goToStop names; other intents leave the open stop as it is.
     */
    private void openStopFrom(@Nullable Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_STOP_ID)) {
            return;
        }
        openStopId = intent.getIntExtra(EXTRA_STOP_ID, 0);
        openTourId = intent.hasExtra(EXTRA_TOUR_ID) ? intent.getIntExtra(EXTRA_TOUR_ID, 0) : null;
        Log.i(TAG, "Opened stop " + openStopId + (openTourId != null ? " of tour " + openTourId : ""));

        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            playStopAudio();
        }
    }

    @Override
    public Integer stopUID() {
        return openStopId;
    }

    @Override
    public void playStopAudio() {
        if (openStopId != null) {
            Log.i(TAG, "Playing audio of stop " + openStopId);
        }
    }
}
