package com.brisalio.autour;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;
import com.brisalio.autour.dialogs.AGDialogController;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * The application. It holds the loaded guide app and keeps track of the activity in the
 * foreground, which is also handed to ForegroundNFCManager on every resume and pause. A dialog
 * asked for while no activity was in the foreground shows over the next one that resumes.
 */
public class AutourApplication extends Application {

    private static AutourApplication instance;

    private AutourApp app;

    private WeakReference<Activity> foregroundActivity = new WeakReference<>(null);

    public static AutourApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        app = new AutourApp();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                foregroundActivity = new WeakReference<>(activity);
                ForegroundNFCManager.get().resume(activity);
                AGDialogController.presentPendingDialog(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ForegroundNFCManager.get().pause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Cleared on stop rather than on pause: Android pauses an activity around
                // onNewIntent, and the NFC tag handlers that run from there (the alarm screen
                // closing itself) look for it as the foreground activity. By the time the one
                // below stops, a new activity has already resumed and replaced it.
                if (foregroundActivity.get() == activity) {
                    foregroundActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * @return the activity last resumed that has not stopped since, or null when none is on
     * screen
     */
    @Nullable
    public Activity getForegroundActivity() {
        return foregroundActivity.get();
    }

    public AutourApp getApp() {
        return app;
    }
}
