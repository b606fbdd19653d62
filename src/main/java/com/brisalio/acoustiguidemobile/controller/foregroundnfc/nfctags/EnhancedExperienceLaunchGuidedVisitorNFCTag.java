package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorHomeActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorSetupActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Arrays;

/**
 * NFCTag to launch Enhanced Experience
 *
 * NFC Tag URI Scheme:
 * am://enhanced.experience/guided-visitor(?channel=<number>(&automatic=<bool>))
 * - "channel" = Optional, which channel to launch at (default 1)
 * - "automatic" - Optional, whether to start automatically (default false)
 *
 */
public class EnhancedExperienceLaunchGuidedVisitorNFCTag extends NFCTag {

    public EnhancedExperienceLaunchGuidedVisitorNFCTag() {
        super("enhanced.experience", "guided-visitor", Arrays.<Class<? extends Activity>>asList(HomeActivity.class, EnhancedExperienceGuidedVisitorHomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        if (!EnhancedExperienceManager.get().enabled) {
            return false;
        }

        // This branch returns before any query parsing, so parameters on the tag have no effect
        // here.
        if (activity instanceof EnhancedExperienceGuidedVisitorHomeActivity) {
            EnhancedExperienceManager.get().startFreeVisitorMode(activity);
            return true;
        }

        // The manager only dispatches to the two listed classes, so this refusal applies to
        // callers that pass some other activity directly.
        if (!(activity instanceof HomeActivity)) {
            return false;
        }

        // channel & automatic params on uri
        int channel;
        try {
            // A missing channel gives a null value, and parseInt rejects null with
            // NumberFormatException, so it becomes 1. A non-numeric value such as two also becomes
            // 1, while channel=5 gives 5.
            channel = Integer.parseInt(uri.getQueryParameter("channel"));
        } catch (NumberFormatException e) {
            channel = 1;
        }
        boolean automatic;
        try {
            // A missing automatic parameter parses to false, and only "true", ignoring case,
            // parses to true.
            automatic = Boolean.parseBoolean(uri.getQueryParameter("automatic"));
        } catch (Exception ignored) {
            automatic = false;
        }

        // open the activity
        EnhancedExperienceGuidedVisitorSetupActivity.start(activity, channel, automatic);
        return true;
    }
}
