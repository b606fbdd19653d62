package com.brisalio.acoustiguidemobile.controller.enhancedexperience;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;

/**
 * Singleton for the enhanced experience, where a guide leads visitors through the tour.
 */
public class EnhancedExperienceManager {

    private static EnhancedExperienceManager instance;

    /**
     * From AMConfig, read when the instance is built.
     */
    public final boolean enabled;

    private EnhancedExperienceManager() {
        enabled = AMConfig.getEnhancedExperienceEnabled();
    }

    public static EnhancedExperienceManager get() {
        if (instance == null) {
            instance = new EnhancedExperienceManager();
        }
        return instance;
    }

    /**
     * Leaves guided-visitor mode: the visitor goes on alone from HomeActivity, and the
     * guided-visitor screen closes.
     */
    public void startFreeVisitorMode(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
