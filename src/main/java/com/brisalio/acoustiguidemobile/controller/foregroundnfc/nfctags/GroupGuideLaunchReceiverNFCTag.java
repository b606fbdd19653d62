package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;
import com.brisalio.mederrtxservice.activity.GroupGuideReceiverActivity;

import java.util.Collections;

/**
 * NFCTag to launch Group Guide Receiver
 *
 * NFC Tag URI Scheme:
 * am://group.guide/receiver(?channel=<number>(&automatic=<bool>))
 * - "channel" = Optional, which channel to launch at (default 1)
 * - "automatic" - Optional, whether to start automatically (default false)
 *
 */
public class GroupGuideLaunchReceiverNFCTag extends NFCTag {

    public GroupGuideLaunchReceiverNFCTag() {
        super("group.guide", "receiver", Collections.<Class<? extends Activity>>singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // Group Guide availability is checked before the activity, and either failure returns
        // false.
        if (!GroupGuideManager.canRun()) {
            return false;
        }

        if (!(activity instanceof HomeActivity)) {
            return false;
        }

        // get optional params from Uri
        int channel;
        try {
            // Example: "channel=5" gives 5. Missing, non-numeric or out-of-int-range values give
            // 1, and there is no other range check.
            channel = Integer.parseInt(uri.getQueryParameter("channel"));
        } catch (NumberFormatException e) {
            channel = 1;
        }
        boolean automatic;
        try {
            // True only for "true", ignoring case. A missing value gives false.
            automatic = Boolean.parseBoolean(uri.getQueryParameter("automatic"));
        } catch (Exception ignored) {
            automatic = false;
        }

        GroupGuideReceiverActivity.start(activity, channel, automatic);
        return true;
    }

}
