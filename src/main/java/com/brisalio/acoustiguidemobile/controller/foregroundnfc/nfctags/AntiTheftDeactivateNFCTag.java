package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.AntiTheftAlarmActivity;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * NFCTag to deactivate Anti-Theft Mode
 *
 * NFC Tag URI Scheme:
 * am://anti.theft/deactivate
 *
 */
public class AntiTheftDeactivateNFCTag extends NFCTag {

    public AntiTheftDeactivateNFCTag() {
        super("anti.theft", "deactivate", Collections.<Class<? extends Activity>>singletonList(AntiTheftAlarmActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // A false return here is only logged by ForegroundNFCManager, which still reports the NFC
        // intent as processed. The URI itself is never inspected beyond the matching the manager
        // already did.
        if (!(activity instanceof AntiTheftAlarmActivity)) {
            return false;
        }

        AntiTheftManager.get().deactivateAlarm();
        return true;
    }

}
