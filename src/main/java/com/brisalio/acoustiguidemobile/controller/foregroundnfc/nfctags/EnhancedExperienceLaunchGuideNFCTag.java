package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuideSetupActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorHomeActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Arrays;

/**
 * NFCTag to launch Enhanced Experience
 *
 * NFC Tag URI Scheme:
 * am://enhanced.experience/guide(?channel=<number>(&automatic=<bool>))
 * - "channel" = Optional, which channel to launch at (default 1)
 * - "automatic" - Optional, whether to start automatically (default false)
 *
 */
public class EnhancedExperienceLaunchGuideNFCTag extends NFCTag {

    public EnhancedExperienceLaunchGuideNFCTag() {
        super("enhanced.experience", "guide", Arrays.<Class<? extends Activity>>asList(HomeActivity.class, EnhancedExperienceGuidedVisitorHomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        if (!EnhancedExperienceManager.get().enabled) {
            return false;
        }

        // On this path the channel and automatic query parameters are ignored entirely.
        if (activity instanceof EnhancedExperienceGuidedVisitorHomeActivity) {
            EnhancedExperienceManager.get().startFreeVisitorMode(activity);
            return true;
        }

        if (!(activity instanceof HomeActivity)) {
            return false;
        }

        // channel & automatic params on uri
        int channel;
        try {
            // getQueryParameter gives null when channel is absent, and parseInt throws
            // NumberFormatException for null just as for text like abc, so both cases fall back to
            // 1. A query of channel=3 gives 3.
            channel = Integer.parseInt(uri.getQueryParameter("channel"));
        } catch (NumberFormatException e) {
            channel = 1;
        }
        boolean automatic;
        try {
            // parseBoolean yields true only for "true" in any letter case, so a missing parameter
            // or automatic=yes gives false.
            automatic = Boolean.parseBoolean(uri.getQueryParameter("automatic"));
        } catch (Exception ignored) {
            automatic = false;
        }

        // open the activity
        EnhancedExperienceGuideSetupActivity.start(activity, channel, automatic);
        return true;
    }
}
