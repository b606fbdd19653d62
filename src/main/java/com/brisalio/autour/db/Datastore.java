package com.brisalio.autour.db;

import android.util.Log;

import com.brisalio.autour.AutourApplication;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/**
 * The downloaded content, unpacked under the app's files directory, and the record of this
 * device.
 */
public class Datastore {
    private static final String ACTIVE_DEVICE_FILE = "assets/json/active-device.json";

    /**
     * The device this app runs on, as stored with the content.
     */
    public static class Device {
        private boolean rental = false;

        public boolean is_rental() {
            return rental;
        }
    }

    private Datastore() {
    }

    /**
     * @param relativePath a path inside the content, e.g. "assets/json/videosync-config.json"
     * @return the file, or null if the content holds no such file
     */
    public static File getFile(String relativePath) {
        File file = new File(AutourApplication.getInstance().getFilesDir(), relativePath);
        return file.exists() ? file : null;
    }

    /**
     * Read on every call. A missing or unreadable record gives a device that is not a rental, so
     * the result is never null.
     */
    public static Device get_active_device() {
        File deviceFile = getFile(ACTIVE_DEVICE_FILE);
        if (deviceFile != null) {
            try (Reader reader = new FileReader(deviceFile)) {
                Device device = new Gson().fromJson(reader, Device.class);
                if (device != null) {
                    return device;
                }
            } catch (Exception e) {
                Log.w("Datastore", "Could not parse " + ACTIVE_DEVICE_FILE + ".", e);
            }
        }
        return new Device();
    }
}
