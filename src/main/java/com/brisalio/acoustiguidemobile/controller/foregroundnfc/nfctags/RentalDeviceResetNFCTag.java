package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuideHomeActivity;
import com.brisalio.acoustiguidemobile.activity.EnhancedExperienceGuidedVisitorHomeActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;

import java.util.Arrays;

/**
 * NFCTag to reset a rental device to its default settings
 *
 * NFC Tag URI Scheme:
 * am://rental.device/reset?passcode=<AdminOptions Passcode>
 * - "passcode" - Required, the passcode that would open AdministratorOptions on this app
 *
 * Will only allow reset if the active device is a rental device
 */
public class RentalDeviceResetNFCTag extends NFCTag {

    public RentalDeviceResetNFCTag() {
        super("rental.device", "reset", Arrays.<Class<? extends Activity>>asList(HomeActivity.class, EnhancedExperienceGuideHomeActivity.class, EnhancedExperienceGuidedVisitorHomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // Repeats the manager's exact-class check, so a direct call from any other screen is
        // rejected.
        if (!inActivityClasses(activity.getClass())) {
            return false;
        }

        String passCode = uri.getQueryParameter("passcode");
        // All three must hold: the active device is a rental, a passcode is present, and it equals
        // the admin passcode exactly, case included. Any failure returns false without resetting.
        if (!Datastore.get_active_device().is_rental() || passCode == null || !passCode.equals(AMConfig.adminOptionsPasscode())) {
            return false;
        }

        AutourApp.resetRentalApp();
        return true;
    }
}
