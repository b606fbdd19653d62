package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Enhanced experience set-up for the guide, on a channel. Started automatically, it goes straight
 * on to EnhancedExperienceGuideHomeActivity with that channel and closes.
 */
public class EnhancedExperienceGuideSetupActivity extends Activity {
    private static final String EXTRA_CHANNEL = "channel";
    private static final String EXTRA_AUTOMATIC = "automatic";

    /**
     * @param channel the channel to set up, passed on unchecked
     * @param automatic true to skip the set-up and go on at once
     */
    public static void start(Activity activity, int channel, boolean automatic) {
        Intent intent = new Intent(activity, EnhancedExperienceGuideSetupActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        intent.putExtra(EXTRA_AUTOMATIC, automatic);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_AUTOMATIC, false)) {
            EnhancedExperienceGuideHomeActivity.start(this, getIntent().getIntExtra(EXTRA_CHANNEL, 1));
            finish();
        }
    }
}
