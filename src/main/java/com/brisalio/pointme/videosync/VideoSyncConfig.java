package com.brisalio.pointme.videosync;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The VideoSync configuration, loaded from a JSON file.
 *
 * See: {@link VideoSyncItem}
 */
public class VideoSyncConfig {
    /**
     * These defaults survive when the JSON omits a key, because Gson builds the object through the
     * no-arg constructor before filling the fields it finds.
     */
    private boolean enabled = false;
    private int offsetMillis = 0;
    private int videoFramerate = 24;
    private boolean loopAudioOnFinish = false;
    private int beaconTimeoutMillis = 10000;

    private List<VideoSyncItem> items = new ArrayList<>();

    // ----------------------------------------------------------------------------------------
    // Constructors

    public VideoSyncConfig() {
    }

    public VideoSyncConfig(boolean enabled, int offsetMillis, int videoFramerate, boolean loopAudioOnFinish, int beaconTimeoutMillis, List<VideoSyncItem> items) {
        this.enabled = enabled;
        this.offsetMillis = offsetMillis;
        this.videoFramerate = videoFramerate;
        this.loopAudioOnFinish = loopAudioOnFinish;
        this.beaconTimeoutMillis = beaconTimeoutMillis;
        // The list is stored as given, not copied.
        this.items = items;
    }

    // ----------------------------------------------------------------------------------------
    // JSON Deserialization

    public static VideoSyncConfig load(File videoSyncConfigFile) throws Exception {
        try (BufferedReader bf = new BufferedReader(new FileReader(videoSyncConfigFile))) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            // Gson returns null rather than throwing when the file holds no JSON at all.
            return gson.fromJson(bf, VideoSyncConfig.class);
        } catch (Exception e) {
            Log.d("VideoSyncConfig", "Error parsing " + videoSyncConfigFile.getAbsolutePath());
            // The original exception is rethrown after logging the path, so callers still see the
            // parse error.
            throw e;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Getters

    public boolean isEnabled() {
        return enabled;
    }

    public int getOffsetMillis() {
        return offsetMillis;
    }

    public int getVideoFramerate() {
        return videoFramerate;
    }

    public boolean shouldLoopAudioOnFinish() {
        // A disabled config never reports looping, even if the JSON sets loopAudioOnFinish.
        return enabled && loopAudioOnFinish;
    }

    public int getBeaconTimeoutMillis() {
        return beaconTimeoutMillis;
    }

    public List<VideoSyncItem> getItems() {
        // This returns the live list, so changes made through it affect later lookups.
        return items;
    }

    /**
     * Check if an item with the given beacon UUID exists in this config.
     *
     * @param beaconUUID the beacon UUID to look for
     * @return true if an item uses this beacon UUID
     */
    public boolean itemExists(int beaconUUID) {
        for (VideoSyncItem i: items) {
            if (i.getBeaconUUID() == beaconUUID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the item object using the content item identifier.
     * Performs a linear search: Warning.
     *
     * @param itemIdentifier the content item identifier
     * @return the matching item, or null if none matches
     */
    public VideoSyncItem getItemByItemIdentifier(int itemIdentifier) {
        // Linear search; when identifiers repeat, the first item in list order wins.
        for (VideoSyncItem i: items) {
            if (i.getItemIdentifier() == itemIdentifier) {
                return i;
            }
        }

        return null;
    }
}
