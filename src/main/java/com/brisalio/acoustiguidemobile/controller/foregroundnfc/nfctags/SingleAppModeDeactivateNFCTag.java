package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * NFCTag to leave single-app (lock task) mode
 *
 * NFC Tag URI Scheme:
 * am://single.app.mode/deactivate
 *
 */
public class SingleAppModeDeactivateNFCTag extends NFCTag {

    public SingleAppModeDeactivateNFCTag() {
        super("single.app.mode", "deactivate", Collections.<Class<? extends Activity>>singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // No URI parameters are read.
        if (!(activity instanceof HomeActivity)) {
            return false;
        }

        activity.stopLockTask();
        return true;
    }
}
