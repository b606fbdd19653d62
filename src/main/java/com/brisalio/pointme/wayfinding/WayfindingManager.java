package com.brisalio.pointme.wayfinding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.brisalio.pointme.core.PointMeDelegate;
import com.brisalio.pointme.core.PointMeSDKInterface;
import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.model.area.Area;
import com.brisalio.pointme.model.reports.PointMeReportRaw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds the area the device is in from beacon reports, following a WayfindingConfig. Once a
 * second it averages the recent RSSI of each beacon and checks the areas in config order; the
 * listeners hear of each area reached, on the main thread.
 */
public class WayfindingManager {

    private static final int TICK_MILLIS = 1000;
    /**
     * Nothing in the app supplies movement or a venue, so the filters get these fixed values.
     */
    private static final boolean DEVICE_IS_MOVING = false;
    private static final int VENUE_ID = -1;

    public interface Listener {
        /**
         * @param entered  false only for the forced start area
         * @param prevArea the area current (or last left) before this one; null if none
         */
        void onAreaReached(Area area, boolean entered, Area prevArea);
    }

    /** One RSSI reading and when it arrived. */
    private static class Sample {
        final int rssi;
        final long time;

        Sample(int rssi, long time) {
            this.rssi = rssi;
            this.time = time;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by beacon UUID. Reports and ticks both run on the main thread.
     */
    private final Map<Integer, List<Sample>> samples = new HashMap<>();

    private WayfindingConfig config;
    private PointMeSDKInterface pointMeSDK;

    private Area currentArea;
    private Area previousArea;
    private long currentAreaLastSatisfied;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    // ----------------------------------------------------------------------------------------
    // Public

    public WayfindingManager() {
    }

    /**
     * Stops a previous run first. The forced start area, if any, is reported once the caller's
     * current main-thread work is done, so listeners added right after start() hear of it.
     */
    public void start(Context context, String pointMeAPIKey, WayfindingConfig config) {
        stop();
        this.config = config;

        pointMeSDK = new PointMeSDKInterface(false);
        pointMeSDK.start(context, new PointMeDelegate() {
            @Override
            public void scannerDidStart() {
                log("Scanner started.");
            }

            @Override
            public void scannerDidStop() {
                log("Scanner stopped.");
            }
        }, pointMeAPIKey);
        pointMeSDK.subscribe(report -> handleReport(report));

        if (config.getForceStartAreaId() != -1) {
            for (final Area area : config.getAreas()) {
                if (area.getId() == config.getForceStartAreaId()) {
                    currentArea = area;
                    currentAreaLastSatisfied = SystemClock.elapsedRealtime();
                    handler.post(() -> notifyListeners(area, false, null));
                    break;
                }
            }
        }

        handler.postDelayed(tick, TICK_MILLIS);
    }

    /** A listener already added is not added again. */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Safe to call when not started. Listeners stay registered. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (pointMeSDK != null) {
            pointMeSDK.stop();
            pointMeSDK = null;
        }
        samples.clear();
        currentArea = null;
        previousArea = null;
    }

    // ----------------------------------------------------------------------------------------
    // Reports and areas

    private void handleReport(PointMeReportRaw report) {
        if (report.rssi < config.getBeaconDetectionMinRSSI()) {
            return;
        }
        List<Sample> beaconSamples = samples.get(report.uuid);
        if (beaconSamples == null) {
            beaconSamples = new ArrayList<>();
            samples.put(report.uuid, beaconSamples);
        }
        beaconSamples.add(new Sample(report.rssi, SystemClock.elapsedRealtime()));
    }

    /**
     * Drops samples older than the beacon lifetime and gives each remaining beacon its mean RSSI,
     * rounded.
     */
    private List<CalculatedBeaconData> calculateBeaconData(long now) {
        List<CalculatedBeaconData> beaconData = new ArrayList<>();
        Iterator<Map.Entry<Integer, List<Sample>>> iter = samples.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, List<Sample>> entry = iter.next();
            List<Sample> beaconSamples = entry.getValue();
            Iterator<Sample> sampleIter = beaconSamples.iterator();
            while (sampleIter.hasNext()) {
                if (now - sampleIter.next().time > config.getBeaconLifetimeInMillis()) {
                    sampleIter.remove();
                }
            }
            if (beaconSamples.isEmpty()) {
                iter.remove();
            } else {
                long sum = 0;
                for (Sample sample : beaconSamples) {
                    sum += sample.rssi;
                }
                beaconData.add(new CalculatedBeaconData(entry.getKey(), Math.round((float) sum / beaconSamples.size())));
            }
        }
        return beaconData;
    }

    /**
     * The current area stays while its inside-area constraints hold. Otherwise the first other
     * area in config order whose constraints hold takes over (the previous one only if navigating
     * back is allowed). With none, the current area is dropped once it has failed for the area
     * timeout.
     */
    private void update() {
        long now = SystemClock.elapsedRealtime();
        List<CalculatedBeaconData> beaconData = calculateBeaconData(now);
        float heading = pointMeSDK.getCompassHeading();

        if (currentArea != null
                && currentArea.satisfiesEveryConstraintIn(beaconData, DEVICE_IS_MOVING, heading, VENUE_ID, true)) {
            currentAreaLastSatisfied = now;
            return;
        }

        for (Area area : config.getAreas()) {
            if (area == currentArea || (area == previousArea && !config.isAllowNavigatingToPreviousArea())) {
                continue;
            }
            if (area.satisfiesEveryConstraintIn(beaconData, DEVICE_IS_MOVING, heading, VENUE_ID, false)) {
                Area prevArea = currentArea != null ? currentArea : previousArea;
                previousArea = prevArea;
                currentArea = area;
                currentAreaLastSatisfied = now;
                log("Entered area " + area.getId());
                notifyListeners(area, true, prevArea);
                return;
            }
        }

        if (currentArea != null && now - currentAreaLastSatisfied > config.getAreaTimeoutInMillis()) {
            log("Left area " + currentArea.getId());
            previousArea = currentArea;
            currentArea = null;
        }
    }

    private void notifyListeners(Area area, boolean entered, Area prevArea) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onAreaReached(area, entered, prevArea);
        }
    }

    private void log(String message) {
        Log.i("WayfindingManager", message);
    }
}
