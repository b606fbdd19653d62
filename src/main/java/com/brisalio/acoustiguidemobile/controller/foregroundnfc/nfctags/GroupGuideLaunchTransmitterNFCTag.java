package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;
import com.brisalio.mederrtxservice.activity.GroupGuideTransmitterActivity;

import java.util.Collections;

/**
 * NFCTag to launch Group Guide Transmitter
 *
 * NFC Tag URI Scheme:
 * am://group.guide/transmitter
 *
 */
public class GroupGuideLaunchTransmitterNFCTag extends NFCTag {

    public GroupGuideLaunchTransmitterNFCTag() {
        super("group.guide", "transmitter", Collections.<Class<? extends Activity>>singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // GroupGuideManager.canRun() is checked first, so the tag is refused even on HomeActivity
        // when group guide cannot run. The manager still counts the intent as processed.
        if (!GroupGuideManager.canRun()) {
            return false;
        }

        if (!(activity instanceof HomeActivity)) {
            return false;
        }

        GroupGuideTransmitterActivity.start(activity);
        return true;
    }

}
