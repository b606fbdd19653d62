/*
 * Tracks the beacons reported by the PointMe SDK that the config lists, and tells listeners when
 * they appear or go stale. start() starts the SDK with this manager as its delegate and subscribes
 * handleVideoSyncReport, which adds a beacon on the first report for a configured UUID and
 * afterwards only refreshes its timecode. When scannerDidStart is called, a timer sweeps the map
 * each second and drops beacons unseen for longer than the config's timeout; scannerDidStop
 * cancels that timer. tryToGetSyncFor maps a content item to its tracked beacon through the
 * config, and returns null while the config is disabled or the manager is not started.
 */
package com.brisalio.pointme.videosync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brisalio.pointme.core.PointMeDelegate;
import com.brisalio.pointme.core.PointMeSDKInterface;
import com.brisalio.pointme.model.reports.PointMeReportRaw;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages the Beacon Functionality Based on a VideoSyncConfig.
 *
 */
public class VideoSyncManager implements PointMeDelegate {
    /**
     * Serves both as the restart delay in start() and as the first delay and the period of the
     * stale-beacon sweep.
     */
    private static final int TIMER_DELAY_MILLIS = 1000; // In Millis

    /**
     * Copy-on-write, so the timer thread and the report callback can iterate listeners while
     * addListener runs.
     */
    private List<VideoSyncListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by beacon UUID, so there is at most one tracked beacon per UUID. Concurrent, because
     * reports add to it while the sweep's timer thread removes from it.
     */
    private Map<Integer, VideoSyncBeacon> videoSyncBeacons = new ConcurrentHashMap<>();
    /**
     * Set by start() once the SDK is started and cleared by stop(); tryToGetSyncFor returns null
     * while it is false.
     */
    private boolean started = false;
    private final boolean verbose = true;

    private PointMeSDKInterface pointMeSDK;
    /**
     * Replaced on each scannerDidStart after the previous one is cancelled.
     */
    private Timer timer;

    private VideoSyncConfig config;

    public interface VideoSyncListener {
        void videoSyncStarted();
        void videoSyncStopped();
        void beaconsChanged(List<VideoSyncBeacon> beaconList);
        void beaconAppeared(VideoSyncBeacon beacon);
        void beaconDisappeared(VideoSyncBeacon beacon);
    }

    public VideoSyncManager(VideoSyncConfig config) {
        this.config = config;
    }

    /**
     * If already started, this calls stop() and retries after TIMER_DELAY_MILLIS; the retry then
     * finds started false and takes the first branch. The no-argument Handler needs a thread with
     * a Looper. A disabled config returns first, so no SDK is created.
     */
    public void start(final Context context, final String pointMeAPIKey) {
        if (!config.isEnabled()) {
            log("start() called but VideoSyncConfig.isEnabled() == false. Not starting.");
            return;
        }

        if (started == false) {

            pointMeSDK = new PointMeSDKInterface();
            pointMeSDK.start(context.getApplicationContext(), this, pointMeAPIKey);
            pointMeSDK.subscribe(report -> handleVideoSyncReport(report));

            started = true;
        } else {
            log("start() called with scanner already running. Restarting now.");
            stop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    start(context, pointMeAPIKey);
                }
            }, TIMER_DELAY_MILLIS);
        }
    }

    /**
     * Finds the item in the config, then scans the tracked beacons for that item's beacon UUID.
     * For example, if item 7 maps to UUID 42 and beacon 42 is still tracked, that beacon is
     * returned. An unknown identifier and an untracked UUID both end in null.
     */
    public VideoSyncBeacon tryToGetSyncFor(int itemIdentifier) {
        if (config.isEnabled() && started) {
            VideoSyncItem itemToSync = config.getItemByItemIdentifier(itemIdentifier);
            if (itemToSync != null) {
                for (VideoSyncBeacon b: videoSyncBeacons.values()) {
                    if (b.getBeaconUUID() == itemToSync.getBeaconUUID()) {
                        log("Requested Sync for identifier " + itemIdentifier + " found!");
                        return b;
                    }
                }
            }
        }

        log("Requested Sync for identifier " + itemIdentifier + " not found.");
        return null;
    }

    public VideoSyncConfig getConfig() {
        return config;
    }

    /** A listener already added is not added again. */
    public void addListener(VideoSyncListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The sweep timer is cancelled only in scannerDidStart or scannerDidStop, not here.
     */
    public void stop() {
        started = false;
        if (pointMeSDK != null && pointMeSDK.isRunning()) {
            pointMeSDK.stop();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Logging

    private void log(String message) {
        if (verbose) {
            Log.i("VideoSyncManager", message);
        }
    }

    private void handleVideoSyncReport(final PointMeReportRaw report) {
        // Reports for UUIDs the config does not list are dropped, so unlisted beacons never enter
        // the map.
        VideoSyncBeacon alreadyAddedBeacon = videoSyncBeacons.get(report.uuid);
        if (alreadyAddedBeacon == null) {
            // Add the VideoSyncBeacon only if it is listed in the config
            if (config.itemExists(report.uuid)) {
                // The new beacon is seeded from the config's offset and framerate plus the
                // report's timecode.
                VideoSyncBeacon videoSyncBeacon = new VideoSyncBeacon(report.uuid, config.getOffsetMillis(), config.getVideoFramerate(), report.hour, report.minute, report.second, report.frame);

                videoSyncBeacons.put(report.uuid, videoSyncBeacon);
                log("Received Report for new Beacon (" + report.uuid + "). Adding to videoSyncBeacons list");

                // Each listener gets beaconAppeared and then a new list copied from the map's
                // values.
                for (VideoSyncListener listener: listeners) {
                    listener.beaconAppeared(videoSyncBeacon);
                    listener.beaconsChanged(new ArrayList<>(videoSyncBeacons.values()));
                }
            }
        } else {
            // An existing beacon only has its timecode refreshed; listeners are not notified.
            alreadyAddedBeacon.updateVideoSyncData(report.hour, report.minute, report.second, report.frame);
            log("Received Report for existing Beacon (" + report.uuid + ")");
        }
    }

    // ----------------------------------------------------------------------------------------
    // PointMeDelegate methods

    @Override
    public void scannerDidStart() {
        for (VideoSyncListener listener : listeners) {
            listener.videoSyncStarted();
        }

        // Cancelling first keeps repeated start calls from leaving several sweeps running.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        // The Timer runs on its own thread while reports arrive elsewhere; the concurrent map and
        // listener list let both go on at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Loop through the current videoSyncBeacons and remove any that have gone stale
                    Iterator<Map.Entry<Integer, VideoSyncBeacon>> iter = videoSyncBeacons.entrySet().iterator();
                    boolean beaconsHaveChanged = false;
                    while (iter.hasNext()) {
                        Map.Entry<Integer, VideoSyncBeacon> entry = iter.next();
                        // A beacon is stale once its time since last seen exceeds the config's
                        // timeout. With the default of 10000 ms, a beacon last seen 10001 ms ago
                        // is removed on the next sweep.
                        if (entry.getValue().getMillisSinceLastSeen() > config.getBeaconTimeoutMillis()) {
                            beaconsHaveChanged = true;

                            // Listeners hear beaconDisappeared while the beacon is still in the
                            // map.
                            for (VideoSyncListener listener : listeners) {
                                listener.beaconDisappeared(entry.getValue());
                            }

                            // Removal goes through the iterator, which ConcurrentHashMap's
                            // entry-set iterator supports.
                            iter.remove();
                            log("Removing Stale Beacon (" + entry.getKey() + "). Last seen " + entry.getValue().getMillisSinceLastSeen() + "ms > " + config.getBeaconTimeoutMillis() + "ms");
                        }
                    }

                    // Sends one beaconsChanged per sweep, after all removals, and only if at least
                    // one beacon was dropped.
                    if (beaconsHaveChanged) {
                        for (VideoSyncListener listener : listeners) {
                            listener.beaconsChanged(new ArrayList<>(videoSyncBeacons.values()));
                        }
                    }
                }
                catch (ConcurrentModificationException ex)
                {
                    // ignored
                }
            }
        }, TIMER_DELAY_MILLIS, TIMER_DELAY_MILLIS);
    }

    @Override
    public void scannerDidStop() {
        for (VideoSyncListener listener : listeners) {
            listener.videoSyncStopped();
        }
        // A cancelled Timer cannot be reused, so the next scannerDidStart creates a new one.
        if (timer != null) {
            timer.cancel();
        }
    }


}
