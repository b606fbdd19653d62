package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorHomeActivity;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * NFCTag to stop Enhanced Experience Guided Visitor
 *
 * NFC Tag URI Scheme:
 * am://enhanced.experience/guided-visitor-stop
 *
 */
public class EnhancedExperienceStopGuidedVisitorNFCTag extends NFCTag {

    public EnhancedExperienceStopGuidedVisitorNFCTag() {
        super("enhanced.experience", "guided-visitor-stop", Collections.<Class<? extends Activity>>singletonList(EnhancedExperienceGuidedVisitorHomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // With the feature disabled, the tag is refused even though it was registered and matched.
        if (!EnhancedExperienceManager.get().enabled) {
            return false;
        }

        if (activity instanceof EnhancedExperienceGuidedVisitorHomeActivity) {
            EnhancedExperienceManager.get().startFreeVisitorMode(activity);
            return true;
        }

        // Any other activity is refused, and the manager only logs that refusal.
        return false;
    }
}
