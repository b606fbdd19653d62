package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brisalio.acoustiguidemobile.controller.AlarmManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;

/**
 * The anti-theft alarm screen. The alarm sounds from the moment it is shown until the deactivate
 * NFC tag is read here, which stops the alarm and closes the screen (AntiTheftManager).
 */
public class AntiTheftAlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen recreated (e.g. rotated) finds the alarm already sounding; starting it again
        // would take the alarm's own volume for the one to restore.
        if (savedInstanceState == null) {
            AlarmManager.get().startAlarm();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ForegroundNFCManager.get().processNFCIntent(intent, this);
    }
}
