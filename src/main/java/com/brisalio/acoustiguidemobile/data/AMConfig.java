package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Datastore;

/**
 * App options, read once from the content on first use. Each key of the JSON is named after its
 * getter (getNFCAdminOptionsLaunchEnabled reads "nfcAdminOptionsLaunchEnabled"); a missing key
 * gives false, or null for the passcode.
 */
public final class AMConfig {
    private static final String CONFIG_FILE = "assets/json/am-config.json";

    private static class Values {
        private boolean nfcReadTagsOnlyWhenHomeMenuIsOpen;
        private boolean nfcRentalDeviceResetEnabled;
        private boolean nfcEnhancedExperienceLaunchEnabled;
        private boolean nfcGroupGuideLaunchEnabled;
        private boolean nfcAdminOptionsLaunchEnabled;
        private boolean nfcAntiTheftDeactivateEnabled;
        private boolean nfcSingleAppModeDeactivateEnabled;
        private String adminOptionsPasscode;
        private boolean enhancedExperienceEnabled;
    }

    private static Values values;

    private AMConfig() {
    }

    private static synchronized Values values() {
        if (values == null) {
            values = Datastore.readJson(CONFIG_FILE, Values.class);
        }
        return values;
    }

    /**
     * When true, NFC is switched off altogether whenever a screen pauses, instead of only
     * turning off that screen's dispatch.
     */
    public static boolean getNFCReadTagsOnlyWhenHomeMenuIsOpen() {
        return values().nfcReadTagsOnlyWhenHomeMenuIsOpen;
    }

    public static boolean getNFCRentalDeviceResetEnabled() {
        return values().nfcRentalDeviceResetEnabled;
    }

    public static boolean getNFCEnhancedExperienceLaunchEnabled() {
        return values().nfcEnhancedExperienceLaunchEnabled;
    }

    public static boolean getNFCGroupGuideLaunchEnabled() {
        return values().nfcGroupGuideLaunchEnabled;
    }

    public static boolean getNFCAdminOptionsLaunchEnabled() {
        return values().nfcAdminOptionsLaunchEnabled;
    }

    public static boolean getNFCAntiTheftDeactivateEnabled() {
        return values().nfcAntiTheftDeactivateEnabled;
    }

    public static boolean getNFCSingleAppModeDeactivateEnabled() {
        return values().nfcSingleAppModeDeactivateEnabled;
    }

    /**
     * @return the passcode that opens the admin options, or null when none is set
     */
    public static String adminOptionsPasscode() {
        return values().adminOptionsPasscode;
    }

    public static boolean getEnhancedExperienceEnabled() {
        return values().enhancedExperienceEnabled;
    }
}
