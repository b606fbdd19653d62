package com.brisalio.autour.db;

import android.util.Log;

import com.brisalio.autour.AutourApplication;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import javax.annotation.Nullable;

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
        Device device = readJson(ACTIVE_DEVICE_FILE, Device.class);
        return device != null ? device : new Device();
    }

    /**
     * @param relativePath a JSON file inside the content
     * @return the file read with Gson, or null if it is missing, empty or unparsable
     */
    @Nullable
    public static <T> T readJson(String relativePath, Class<T> type) {
        File file = getFile(relativePath);
        if (file != null) {
            try (Reader reader = new FileReader(file)) {
                return new Gson().fromJson(reader, type);
            } catch (Exception e) {
                Log.w("Datastore", "Could not parse " + relativePath + ".", e);
            }
        }
        return null;
    }
}
