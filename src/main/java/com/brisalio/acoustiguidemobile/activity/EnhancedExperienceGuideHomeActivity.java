package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;

/**
 * Enhanced experience home screen of the guide, on the channel it was started with. NFC tags
 * read here are handed to ForegroundNFCManager.
 */
public class EnhancedExperienceGuideHomeActivity extends Activity {
    private static final String EXTRA_CHANNEL = "channel";

    public static void start(Activity activity, int channel) {
        Intent intent = new Intent(activity, EnhancedExperienceGuideHomeActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        activity.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ForegroundNFCManager.get().processNFCIntent(intent, this);
    }
}
