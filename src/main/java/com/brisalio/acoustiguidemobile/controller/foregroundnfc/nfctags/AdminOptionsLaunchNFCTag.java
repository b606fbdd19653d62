package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.AdminOptionsActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * NFCTag to launch AdminOptions
 *
 * NFC Tag URI Scheme:
 * am://admin.options/launch
 *
 */
public class AdminOptionsLaunchNFCTag extends NFCTag {

    public AdminOptionsLaunchNFCTag() {
        // HomeActivity is the only class listed, so ForegroundNFCManager enables dispatch for this
        // tag on that exact class alone.
        super("admin.options", "launch", Collections.<Class<? extends Activity>>singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {

        // A false return is only logged by the manager.
        if (!(activity instanceof HomeActivity)) {
            return false;
        }

        AdminOptionsActivity.start(activity);
        return true;
    }
}
