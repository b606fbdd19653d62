package com.brisalio.acoustiguidemobile.controller;

import android.content.pm.PackageManager;

import com.brisalio.autour.AutourApplication;

/**
 * Group guide runs over the radio service of the RTX service app.
 */
public class GroupGuideManager {

    /**
     * The two apps whose RTX service RTXServiceAPI binds.
     */
    private static final String[] RTX_SERVICE_PACKAGES = {
        "com.ixlano.smartguide.sgmanager",
        "com.ixlano.smartguide.sgmanager.sg210"
    };

    private GroupGuideManager() {
    }

    /**
     * @return true if an app providing the RTX service is installed
     */
    @SuppressWarnings("deprecation")
    public static boolean canRun() {
        PackageManager packageManager = AutourApplication.getInstance().getPackageManager();
        for (String packageName : RTX_SERVICE_PACKAGES) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
