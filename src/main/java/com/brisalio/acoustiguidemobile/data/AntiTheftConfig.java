package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Datastore;

/**
 * Settings of the anti-theft alarm, read once from the content on first use. Keys missing from
 * the JSON keep the defaults below.
 */
public class AntiTheftConfig {
    private static final String CONFIG_FILE = "assets/json/anti-theft-config.json";

    private static AntiTheftConfig instance;

    public boolean enableVibration = false;
    /**
     * A path inside the content; null plays the built-in siren.
     */
    public String alarmAudioFileName = null;
    /**
     * The alarm volume, as a percentage (0 to 100) of the highest music volume.
     */
    public int alarmVolumePercent = 100;

    public static synchronized AntiTheftConfig get() {
        if (instance == null) {
            instance = Datastore.readJson(CONFIG_FILE, AntiTheftConfig.class);
        }
        return instance;
    }
}
