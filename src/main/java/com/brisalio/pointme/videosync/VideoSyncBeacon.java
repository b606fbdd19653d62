package com.brisalio.pointme.videosync;

import android.os.SystemClock;

/**
 * A sync beacon being tracked: the last timecode it reported and when that report arrived.
 */
public class VideoSyncBeacon {

    private final int beaconUUID;
    private final int offsetMillis;
    private final int framerate;

    private int hour;
    private int minute;
    private int second;
    private int frame;

    /**
     * Written on the report thread and read on the stale-beacon sweep thread.
     */
    private volatile long lastSeen;

    // ----------------------------------------------------------------------------------------
    // Constructors

    public VideoSyncBeacon(int beaconUUID, int offsetMillis, int framerate, int hour, int minute, int second, int frame) {
        this.beaconUUID = beaconUUID;
        this.offsetMillis = offsetMillis;
        this.framerate = framerate;
        updateVideoSyncData(hour, minute, second, frame);
    }

    // ----------------------------------------------------------------------------------------
    // Video sync

    public void updateVideoSyncData(int hour, int minute, int second, int frame) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.frame = frame;
        this.lastSeen = SystemClock.elapsedRealtime();
    }

    public int getBeaconUUID() {
        return beaconUUID;
    }

    public long getMillisSinceLastSeen() {
        return SystemClock.elapsedRealtime() - lastSeen;
    }

    /**
     * The reported timecode plus the configured offset, moved on by the time since the report.
     * A framerate of 0 drops the frame part; for example the timecode 0h 1m 2s frame 12 at 25 fps
     * is 62480 ms, before the offset and the time since the report are added.
     */
    public long getVideoPositionMillis() {
        long timecodeMillis = ((hour * 60L + minute) * 60L + second) * 1000L;
        long frameMillis = framerate > 0 ? frame * 1000L / framerate : 0;
        return timecodeMillis + frameMillis + offsetMillis + getMillisSinceLastSeen();
    }
}
