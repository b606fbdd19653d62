package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.activity.AntiTheftAlarmActivity;
import com.brisalio.autour.AutourApplication;

/**
 * Singleton that ends the anti-theft alarm. The alarm itself is sounded by AntiTheftAlarmActivity.
 */
public class AntiTheftManager {

    private static AntiTheftManager instance;

    public static AntiTheftManager get() {
        if (instance == null) {
            instance = new AntiTheftManager();
        }
        return instance;
    }

    private AntiTheftManager() {
    }

    /**
     * Stops the alarm, which restores the volume, and closes the alarm screen if it is in the
     * foreground.
     */
    public void deactivateAlarm() {
        AlarmManager.get().stopAlarm();

        Activity foregroundActivity = AutourApplication.getInstance().getForegroundActivity();
        if (foregroundActivity instanceof AntiTheftAlarmActivity) {
            foregroundActivity.finish();
        }
    }
}
