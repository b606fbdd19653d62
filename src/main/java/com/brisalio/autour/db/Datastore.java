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
     * Read on every call. A missing or unreadable record gives a device that is not a rental.
     */
    public static Device get_active_device() {
        return readJson(ACTIVE_DEVICE_FILE, Device.class);
    }

    /**
     * @param relativePath a JSON file inside the content
     * @return the file read with Gson; if it is missing, empty or unparsable, an instance with the
     * type's default values (its no-argument constructor's), so never null
     */
    public static <T> T readJson(String relativePath, Class<T> type) {
        File file = getFile(relativePath);
        if (file != null) {
            try (Reader reader = new FileReader(file)) {
                T value = new Gson().fromJson(reader, type);
                if (value != null) {
                    return value;
                }
            } catch (Exception e) {
                Log.w("Datastore", "Could not parse " + relativePath + ".", e);
            }
        }
        return new Gson().fromJson("{}", type);
    }
}
