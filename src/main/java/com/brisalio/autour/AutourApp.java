package com.brisalio.autour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.db.Datastore;

import java.io.File;

/**
 * The guide app loaded on this device: its configuration from the content, and the rental reset.
 */
public class AutourApp {
    private static final String CONFIG_FILE = "assets/json/app-config.json";

    /**
     * The app configuration. Keys missing from the JSON stay null.
     */
    public static class Config {
        private String videoSyncPointMeAPIKey;

        public String getVideoSyncPointMeAPIKey() {
            return videoSyncPointMeAPIKey;
        }
    }

    private Config config;

    AutourApp() {
    }

    /**
     * Read once, on first use, so the content is in place by then. A missing or unreadable file
     * gives an empty Config.
     */
    public synchronized Config getConfig() {
        if (config == null) {
            config = Datastore.readJson(CONFIG_FILE, Config.class);
        }
        return config;
    }

    /**
     * Puts a rental handset back in its first-use state for the next visitor: every
     * SharedPreferences file of the app is emptied and deleted, then the app restarts at
     * HomeActivity in a fresh task. The downloaded content and the device record are kept.
     */
    public static void resetRentalApp() {
        Context context = AutourApplication.getInstance().getApplicationContext();

        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] prefsFiles = prefsDir.listFiles();
        if (prefsFiles != null) {
            for (File prefsFile : prefsFiles) {
                String fileName = prefsFile.getName();
                if (fileName.endsWith(".xml")) {
                    // Cleared through the API first, so instances already loaded in memory are
                    // emptied as well.
                    SharedPreferences prefs = context.getSharedPreferences(fileName.substring(0, fileName.length() - 4), Context.MODE_PRIVATE);
                    prefs.edit().clear().commit();
                }
                prefsFile.delete();
            }
        }

        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
