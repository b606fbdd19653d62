package com.brisalio.pointme.videosync;

/**
 * One entry of the VideoSync configuration: a content item and the beacon that carries its
 * timecode. Filled by Gson; the JSON keys are the field names.
 */
public class VideoSyncItem {

    private int itemIdentifier;
    private int beaconUUID;

    // ----------------------------------------------------------------------------------------
    // Constructors

    public VideoSyncItem() {
    }

    // ----------------------------------------------------------------------------------------
    // Getters

    public int getItemIdentifier() {
        return itemIdentifier;
    }

    public int getBeaconUUID() {
        return beaconUUID;
    }
}
