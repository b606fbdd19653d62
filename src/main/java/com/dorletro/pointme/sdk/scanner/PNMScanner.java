/*
 * Combines device orientation, location and BLE readings into a scanning loop that matches where
 * the device is pointing against downloaded points of interest and beacons, and reports the
 * matches to a delegate. startScanning starts the sensor services and fetches the server
 * configuration once. When the configuration arrives it sets up the native bridge and the location
 * radius, requests points for the current region and starts a repeating BLE calculation on the
 * main-looper handler. Orientation and location updates, the BLE timer and the downloads all lead
 * into calculateData, which rebuilds the shared matchedPoints list and posts it to the delegate.
 * stopScanning stops the services, unregisters the network callback, stops logging and drops every
 * pending handler message.
 */
package com.dorletro.pointme.sdk.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.widget.Toast;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.api.dto.PNMPoi;
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration;
import com.dorletro.pointme.sdk.api.dto.PNMUrlObject;
import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultDeviceLocation;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManager;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerAudioSync;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerDefault;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerDeviceLocation;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.data.PNMLogsMessages;
import com.dorletro.pointme.sdk.data.PNMPointScanResult;
import com.dorletro.pointme.sdk.data.PNMPublicPoint;
import com.dorletro.pointme.sdk.ndk.PNMSubmodulesBridge;
import com.dorletro.pointme.sdk.service.PNMBleService;
import com.dorletro.pointme.sdk.service.PNMLocationService;
import com.dorletro.pointme.sdk.service.PNMLogs;
import com.dorletro.pointme.sdk.service.PNMLogsEmptyService;
import com.dorletro.pointme.sdk.service.PNMLogsService;
import com.dorletro.pointme.sdk.service.PNMNetworkingService;
import com.dorletro.pointme.sdk.service.PNMOrientationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BlePackage is the type the subscribed package manager returns from addBlePackage, and BleResult
 * is the type it accepts in onReceived. The scanner casts to BleResult unchecked, so the manager's
 * type arguments must fit what each cast hands it.
 */
public class PNMScanner<BlePackage, BleResult> implements
        PNMOrientationService.Delegate,
        PNMLocationService.Delegate,
        PNMLogsService.Delegate,
        PNMBleService.Delegate {

    private Context context;
    private PNMScannerDelegate delegate;
    /**
     * Stays null until the first successful download. stopScanning does not clear it, so a later
     * start skips the download and reuses this value.
     */
    private PNMServerConfiguration serverConfiguration;
    private PNMScannerConfiguration scannerConfiguration;
    /**
     * Bound to the main looper. Delegate notifications and the BLE timer are posted here, and
     * stopScanning removes every pending message with removeCallbacksAndMessages(null).
     */
    private Handler mainHandler;

    private PNMOrientationService orientationService;
    private PNMLocationService locationService;
    private PNMBleService bleService;
    private PNMNetworkingService networkingService;
    /**
     * Starts as a PNMLogsEmptyService in setupComponents and is shared with every service and with
     * the delegate.
     */
    private PNMLogs logsService;

    private PNMBlePackageManager<BlePackage, BleResult> pnmBlePackageManager;

    /**
     * Null until points for a region download. calculatePOIs is skipped while it is null, and
     * navigate then finds no POI.
     */
    private List<PNMPoi> allPOIs = null;
    private List<PNMBeacon> allBeacons = new ArrayList<>();

    /**
     * This list and lastScanResult are replaced with new lists on each calculation that is not
     * skipped, so lists already handed out by the getters are not changed afterwards.
     */
    private List<PNMPoi> lastScanMatchedPoints = null;
    private List<PNMBeacon> lastScanMatchedBeacons = new ArrayList<>();
    private List<PNMPointScanResult> lastScanResult = null;
    /**
     * The one list kept across calculations. Each pass removes only the entries of the type it
     * recomputes, and the delegate receives this same instance, not a copy.
     */
    private List<PNMPublicPoint> matchedPoints = new ArrayList<>();


    private boolean scannerIsRunning = false;
    /**
     * True while running but paused because the pitch is beyond the threshold. Every path that
     * stops scanning resets it to false.
     */
    private boolean scannerInStandby = false;

    /**
     * The azimuth used by the last full calculation. It is null until then, so the first unforced
     * call always computes.
     */
    private Double lastScanAzimuth;

    private ConnectivityManager connMgr;
    /**
     * Keyed by the beacon uuid as a string and filled from getUrl responses. Nothing here removes
     * entries, so they survive a stop and a later start.
     */
    private Map<String, PNMUrlObject> urlsCache = new HashMap<>();

    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            // Losing one network can leave another one active, so the error is logged only when no
            // active connected or connecting network remains.
            if (PNMScanner.this.isInternetConnectionMissing()) {
                PNMScanner.this.mainHandler.post(() ->
                        PNMScanner.this.logsService.saveLogs(
                                new PNMLogsItem(
                                        PNMLogsItem.LogLevel.ERROR,
                                        PNMLogsMessages.PNMScannerNoInternetMessage
                                )
                        )
                );
            }
        }
    };

    /**
     * A timer that keeps rescheduling itself. A device-location manager first receives the native
     * device-location result, then allBeacons is replaced and a forced calculation runs. It
     * reposts itself after logicalPairCalculationInterval, used as the handler delay in
     * milliseconds, until stopScanning or removeCallbacks removes it.
     */
    private Runnable bleCalculateRunnable = new Runnable() {
        @Override
        public void run() {
            if (PNMScanner.this.pnmBlePackageManager != null && PNMScanner.this.pnmBlePackageManager instanceof PNMBlePackageManagerDeviceLocation) {
                PNMBleResultDeviceLocation resultDeviceLocation = PNMSubmodulesBridge.bleDeviceLocation();
                PNMScanner.this.logsService.saveLogs(
                        new PNMLogsItem(
                                PNMLogsItem.LogLevel.INFO,
                                String.format(
                                        PNMLogsMessages.PNMScannerBleDeviceLocation,
                                        resultDeviceLocation
                                )
                        )
                );
                PNMScanner.this.pnmBlePackageManager.onReceived((BleResult) resultDeviceLocation);
            }

            // Arrays.asList gives a fixed-size list backed by the native array, and getAllBeacons
            // returns that list directly.
            PNMScanner.this.allBeacons = Arrays.asList(PNMSubmodulesBridge.bleCalculateV2());
            PNMScanner.this.logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.INFO,
                            String.format(
                                    PNMLogsMessages.PNMScannerBleCalculate,
                                    allBeacons.toString()
                            )
                    )
            );
            PNMScanner.this.calculateData(true);
            // Needs serverConfiguration to be non-null. Both places that post this runnable do so
            // only after a configuration exists.
            PNMScanner.this.mainHandler.postDelayed(this, PNMScanner.this.serverConfiguration.getBleConfiguration().logicalPairCalculationInterval);
        }
    };

    /**
     * Builds all services right away, and setupComponents calls delegate.initLogsService while
     * this constructor is still running, so the delegate must already be usable.
     */
    public PNMScanner(Context context, PNMScannerConfiguration scannerConfiguration, PNMScannerDelegate delegate) {
        this.context = context;
        this.scannerConfiguration = scannerConfiguration;
        this.delegate = delegate;
        setupComponents();
    }

    // region - Public Methods

    public void subscribe(PNMBlePackageManager<BlePackage, BleResult> pnmBlePackageManager) {
        this.pnmBlePackageManager = pnmBlePackageManager;
    }

    public boolean isRunning() {
        return scannerIsRunning;
    }

    public boolean isInStandby() {
        return scannerInStandby;
    }

    public boolean hasOrientation() {
        return orientationService.hasOrientation();
    }

    public double getAzimuth() {
        return orientationService.getAzimuth();
    }

    public double getPitch() {
        return orientationService.getPitch();
    }

    public double getRoll() {
        return orientationService.getRoll();
    }

    public int getOrientationAccuracy() {
        return orientationService.getAccuracy();
    }

    /**
     * Returns null until a configuration exists. In demo mode it builds a "gps" Location from the
     * parsed demo coordinates, and falls back to the live location when parsing gives no pair.
     * Each call creates a new Location.
     */
    public Location getLocation() {
        if (serverConfiguration != null) {
            if (serverConfiguration.isDemoMode()) {
                Pair<Double, Double> coordinate = serverConfiguration.parseDemoCoordinates();
                if (coordinate == null) {
                    return locationService.getLocation();
                } else {
                    Location location = new Location("gps");
                    location.setLatitude(coordinate.first);
                    location.setLongitude(coordinate.second);
                    return location;
                }
            } else {
                return locationService.getLocation();
            }
        }
        return null;
    }

    public List<PNMPoi> getAllPOIs() {
        return allPOIs;
    }

    public List<PNMBeacon> getAllBeacons() {
        return allBeacons;
    }

    public List<PNMPoi> getLastScanMatchedPoints() {
        return lastScanMatchedPoints;
    }

    public List<PNMBeacon> getLastScanMatchedBeacons() {
        return lastScanMatchedBeacons;
    }

    public List<PNMPointScanResult> getLastScanResult() {
        return lastScanResult;
    }

    public Double getLastScanAzimuth() {
        return lastScanAzimuth;
    }

    /**
     * Always null in demo mode, because the position there comes from fixed coordinates.
     */
    public Float getLocationChanged() {
        if (serverConfiguration != null && serverConfiguration.isDemoMode()) {
            return null;
        } else {
            return locationService.getLocationChanged();
        }
    }

    /**
     * Logging starts first so later failures get recorded. Orientation is always required, while
     * GPS and Bluetooth are checked only when the scanner configuration requires them. If any
     * service fails to start, stopScanning tears everything down and scannerDidStart is never
     * sent. On a successful start, scannerDidStart and progress true fire before a first
     * configuration download has finished.
     */
    public void startScanning() {
        if (scannerIsRunning) {
            return;
        }

        // Set before the services start, so the stopScanning calls below find the scanner running
        // and actually tear it down.
        scannerIsRunning = true;

        logsService.start();
        logsService.saveLogs(
                new PNMLogsItem(
                        PNMLogsItem.LogLevel.INFO,
                        PNMLogsMessages.PNMScannerStartedMessage
                )
        );

        if (isInternetConnectionMissing()) {
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.ERROR,
                            PNMLogsMessages.PNMScannerNoInternetMessage
                    )
            );
        }

        if (!orientationService.startUpdating()) {
            this.stopScanning();
            return;
        }
        if (scannerConfiguration.requireGPS() && (!locationService.startUpdating())) {
            this.stopScanning();
            return;
        }
        if (scannerConfiguration.requireBluetooth() && (!bleService.startUpdating())) {
            this.stopScanning();
            return;
        }

        // Scanning resumes outside standby. Standby is only re-entered once calculateData sees the
        // pitch beyond the threshold again.
        scannerInStandby = false;

        //Update configuration from server
        if (serverConfiguration == null) {
            // First start only. onFinishDownloadConfiguration then sets up the bridge, fetches the
            // region and starts the BLE timer.
            networkingService.getConfiguration(
                    config -> onFinishDownloadConfiguration(config),
                    error -> onErrorDownloadConfig()
            );
        } else {
            // With a configuration already held, this branch does the logging setup and timer
            // start that the download callback would otherwise do.
            logsService.setParameters(
                    serverConfiguration.getLogLevel(),
                    serverConfiguration.getLogThreshold()
            );
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.INFO,
                            String.format(
                                    PNMLogsMessages.PNMScannerStartBleCalculation,
                                    serverConfiguration.getBleConfiguration().logicalPairCalculationInterval
                            )
                    )
            );
            if (scannerConfiguration.requireBluetooth()) {
                mainHandler.post(bleCalculateRunnable);
            }
        }

        delegate.scannerDidStart();
        delegate.didScanningProgressChange(true);

        // Registered last. If a start aborts before this line, unregistering in stopScanning
        // throws IllegalArgumentException, which is caught there.
        connMgr.registerDefaultNetworkCallback(networkCallback);
    }

    public void stopScanning() {
        if (!scannerIsRunning) {
            return;
        }

        // Entering standby has already reported progress false, so it is reported here only when
        // the scanner was not in standby.
        if (!scannerInStandby) {
            delegate.didScanningProgressChange(false);
        }

        this.scannerIsRunning = false;
        this.scannerInStandby = false;
        // All three services are stopped, even ones that were never started because the
        // configuration did not require them.
        orientationService.stopUpdating();
        locationService.stopUpdating();
        bleService.stopUpdating();

        delegate.scannerDidStop();

        try {
            //Unregister network callback
            connMgr.unregisterNetworkCallback(networkCallback);

        } catch (IllegalArgumentException e) {
            //Callback was not registered
        }

        logsService.saveLogs(
                new PNMLogsItem(
                        PNMLogsItem.LogLevel.INFO,
                        PNMLogsMessages.PNMScannerStoppedMessage
                )
        );

        // Stopped only after the final stop message has been saved.
        logsService.stop();
        // Also cancels the BLE timer and any didFindPoints or other delegate posts still queued.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * For a POI, searches allPOIs by uuid for its URL. For a beacon, looks up the URL cached in
     * urlsCache. A found URL is reported as a click with empty handlers and optionally opened, and
     * a missing one shows a short toast.
     */
    public void navigate(PNMPublicPoint point, boolean isOpenInExternalBrowser) {
        String urlToOpen = null;
        switch (point.getType()) {
            case POI:
                if (allPOIs != null) {
                    for (PNMPoi poi : allPOIs) {
                        if (poi.getUuid().equals(point.getUuid())) {
                            urlToOpen = normalizeUrl(poi.getUrl());
                            break;
                        }
                    }
                }
                if (urlToOpen != null) {
                    networkingService.clickPoint(
                            point.getUuid(),
                            response -> {},
                            error -> {}
                    );
                    if (isOpenInExternalBrowser) openUrlInExternalBrowser(urlToOpen);
                }
                else {
                    Toast.makeText(context, "url is null", Toast.LENGTH_SHORT).show();
                }
                break;
            case Beacon:
                PNMUrlObject beaconUrl = urlsCache.get(point.getUuid());
                if (beaconUrl != null) {
                    networkingService.clickPoint(
                            point.getUuid(),
                            response -> {},
                            error -> {}
                    );
                    if (isOpenInExternalBrowser) openUrlInExternalBrowser(normalizeUrl(beaconUrl.url));
                }
                else {
                    Toast.makeText(context, "url is null", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // endregion

    // region - Private Methods

    private String normalizeUrl(String inUrl) {
        String urlNormalized = inUrl;
        if (!inUrl.startsWith("www") && !inUrl.startsWith("http")) urlNormalized = "www." + inUrl;
        if (!inUrl.startsWith("http")) urlNormalized = "http://" + urlNormalized;
        return urlNormalized;
    }

    private void openUrlInExternalBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // NEW_TASK is needed because the stored context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager = context.getPackageManager();
        // Checking resolveActivity first avoids ActivityNotFoundException when no app can open the
        // URL, and that case is logged instead.
        if (packageManager.resolveActivity(intent, 0) != null){
            context.startActivity(intent);
        }
        else{
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.ERROR,
                            String.format(
                                    PNMLogsMessages.PNMScannerBadURLMessage,
                                    url
                            )
                    )
            );
        }
    }

    private void setupComponents() {
        logsService = new PNMLogsEmptyService();
        delegate.initLogsService(logsService);

        bleService = new PNMBleService(context, this, logsService);
        locationService = new PNMLocationService(context, this, logsService);
        orientationService = new PNMOrientationService(context, this, logsService);
        networkingService = new PNMNetworkingService(context, logsService, scannerConfiguration.getApiToken());

        connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The handler is tied to the main looper of the given context, whatever thread builds the
        // scanner.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * The unforced form: a change in azimuth smaller than the threshold is skipped.
     */
    private void calculateData() {
        calculateData(false);
    }

    // Synchronized: the sensor worker, OkHttp callbacks and the main thread all calculate into the
    // shared matchedPoints.
    private synchronized void calculateData(boolean force) {
        // Nothing is computed before a configuration exists, while stopped, without orientation,
        // or without a location when GPS is required.
        if (serverConfiguration == null || !scannerIsRunning || !orientationService.hasOrientation() ||
                (scannerConfiguration.requireGPS() && getLocation() == null)) {
            return;
        }

        // If the threshold is 45 and the pitch is -60, the absolute value 60 exceeds it and the
        // scanner enters standby once. Later calls return here until the pitch is back within 45.
        if (Math.abs(orientationService.getPitch())
                > serverConfiguration.getPitchRotationThreshold()) {
            if (scannerInStandby) {
                return;
            }

            scannerInStandby = true;
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.DEBUG,
                            PNMLogsMessages.PNMScannerMovedToStandbyMessage
                    )
            );

            mainHandler.post(() -> delegate.didScanningProgressChange(false));

            return;
        } else if (scannerInStandby) {

            scannerInStandby = false;
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.DEBUG,
                            PNMLogsMessages.PNMScannerMovedToNormalMessage
                    )
            );

            mainHandler.post(() -> {
                        delegate.didLocationChanged();
                        delegate.didOrientationChanged();
                        delegate.didConfigurationChanged();
                        delegate.didScanningProgressChange(true);
                    }
            );

            force = true;
        }

        if (!force) {
            // If the last azimuth was 100, the current one is 103 and the threshold is 5, the
            // difference of 3 is below 5, so the call is skipped. The comparison does not wrap
            // around, so 359 against 1 gives 358 and recomputes.
            if (lastScanAzimuth != null && Math.abs(lastScanAzimuth - orientationService.getAzimuth()) < serverConfiguration.getAzimuthRotationThreshold()){
                return;
            }
        }

        lastScanAzimuth = orientationService.getAzimuth();

        lastScanResult = new ArrayList<>();
        lastScanMatchedPoints = new ArrayList<>();

        // POIs are matched only when GPS is required and points have loaded, and beacons only when
        // Bluetooth is required.
        if (scannerConfiguration.requireGPS() && allPOIs != null) {
            calculatePOIs();
        }

        if (scannerConfiguration.requireBluetooth()) {
            calculateBeacons();
        }

        // Posts the shared list itself, so any later change to matchedPoints is also visible to
        // the delegate.
        mainHandler.post(() -> this.delegate.didFindPoints(
                this.matchedPoints
        ));
    }

    /**
     * For each POI, the native bridge computes the two range differences, the absolute bearing,
     * and the bearing relative to lastScanAzimuth, and these are stored as one scan result. A
     * separate native match call decides whether the POI becomes a public point. Every getLocation
     * call goes through the demo-mode check again.
     */
    private void calculatePOIs() {
        // Only POI entries are cleared, so beacon matches from the last pass stay until
        // calculateBeacons runs.
        clearMatchedPoints(PNMPublicPoint.Type.POI);

        for (PNMPoi poi : allPOIs) {
            PNMPointScanResult result = new PNMPointScanResult(
                    poi,
                    PNMSubmodulesBridge.getRangeFromDif(
                            this.getLocation().getLatitude(),
                            this.getLocation().getLongitude(),
                            poi.getLocation().getLatitude(),
                            poi.getLocation().getLongitude(),
                            poi.getRangeFrom(),
                            poi.getRangeTo()
                    ),
                    PNMSubmodulesBridge.getRangeToDif(
                            this.getLocation().getLatitude(),
                            this.getLocation().getLongitude(),
                            poi.getLocation().getLatitude(),
                            poi.getLocation().getLongitude(),
                            poi.getRangeFrom(),
                            poi.getRangeTo()
                    ),
                    PNMSubmodulesBridge.getAbsoluteBearing(
                            this.getLocation().getLatitude(),
                            this.getLocation().getLongitude(),
                            poi.getLocation().getLatitude(),
                            poi.getLocation().getLongitude()
                    ),
                    PNMSubmodulesBridge.getRelativeBearing(
                            this.getLocation().getLatitude(),
                            this.getLocation().getLongitude(),
                            this.lastScanAzimuth,
                            poi.getLocation().getLatitude(),
                            poi.getLocation().getLongitude()
                    )
            );
            lastScanResult.add(result);

            Location location = new Location("gps");
            location.setLatitude(poi.getLocation().getLatitude());
            location.setLongitude(poi.getLocation().getLongitude());

            if (PNMSubmodulesBridge.match(
                    this.getLocation().getLatitude(),
                    this.getLocation().getLongitude(),
                    this.lastScanAzimuth,
                    poi.getLocation().getLatitude(),
                    poi.getLocation().getLongitude(),
                    poi.getRangeFrom(),
                    poi.getRangeTo()
            )) {
                lastScanMatchedPoints.add(poi);
                this.matchedPoints.add(
                        new PNMPublicPoint(
                            poi.getId(),
                            poi.getUuid(),
                            PNMPublicPoint.Type.POI,
                            normalizeUrl(poi.getUrl()),
                            poi.getUrlDescription(),
                            poi.getUrlIcon()
                    )
                );
            }
        }

        // The debug line is written once per pass, after all POIs have been processed.
        if (logsService != null && this.getLocation() != null) {
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.DEBUG,
                            PNMLogsMessages.PNMScannerCalculationMessage
                    )
            );
        }
    }

    /**
     * Runs the native beacon search for the current azimuth. A beacon with a cached URL becomes a
     * public point with id 0. For a beacon with no cached URL, getUrl is requested, and a non-null
     * response is cached and forces a recalculation that then finds it cached. Until a response
     * arrives, each calculation requests the URL again.
     */
    private void calculateBeacons() {
        clearMatchedPoints(PNMPublicPoint.Type.Beacon);

        lastScanMatchedBeacons = Arrays.asList(PNMSubmodulesBridge.bleSearch(orientationService.getAzimuth()));
        logsService.saveLogs(
                new PNMLogsItem(
                        PNMLogsItem.LogLevel.DEBUG,
                        String.format(
                                PNMLogsMessages.PNMScannerBleSearch,
                                (int) orientationService.getAzimuth(),
                                lastScanMatchedBeacons.toString()
                        )
                )
        );

        for (PNMBeacon beacon : lastScanMatchedBeacons) {
            PNMUrlObject url = urlsCache.get(String.valueOf(beacon.uuid));
            if (url != null) {
                matchedPoints.add(
                        new PNMPublicPoint(
                                0L,
                                String.valueOf(beacon.uuid),
                                PNMPublicPoint.Type.Beacon,
                                normalizeUrl(url.url),
                                url.urlDescription,
                                url.urlIcon
                        )
                );
            } else {
                networkingService.getUrl(
                        String.valueOf(beacon.uuid),
                        urlObject -> {
                            if (urlObject == null) {
                                return;
                            }
                            urlsCache.put(String.valueOf(beacon.uuid), urlObject);
                            // Runs on the networking callback's thread, which is why calculateData
                            // is synchronized.
                            calculateData(true);
                        },
                        error -> {}
                );
            }
        }
    }

    /**
     * Matches are gathered first and removed afterwards, because removing from matchedPoints while
     * iterating over it would throw ConcurrentModificationException.
     */
    private void clearMatchedPoints(PNMPublicPoint.Type type) {
        List<PNMPublicPoint> fixLoop = new ArrayList<>();
        for (PNMPublicPoint mp : matchedPoints) {
            if (mp.getType().equals(type)) {
                fixLoop.add(mp);
            }
        }
        matchedPoints.removeAll(fixLoop);
    }

    public PNMServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    /**
     * Does nothing before a configuration exists. A successful response replaces allPOIs through
     * onFinishDownloadPoints.
     */
    private void updateRegion(Location location) {
        if (serverConfiguration == null) {
            return;
        }

        networkingService.getPointsFor(
                location.getLatitude(),
                location.getLongitude(),
                points -> onFinishDownloadPoints(points),
                error -> onErrorDownloadPoints()
        );
    }

    private boolean isInternetConnectionMissing() {
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        // Treats a network that is still connecting as connected.
        return activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting();
    }
    //endregion

    // region - PNMOrientationServiceDelegate Methods

    @Override
    public void didUpdateDeviceOrientation() {
        // Unforced, so a small turn skips recalculation, but the delegate is still told that the
        // orientation changed.
        calculateData();
        mainHandler.post(() -> delegate.didOrientationChanged());
    }

    @Override
    public void motionManagerError(PNMScannerError error) {
        // Stops first so the delegate hears about the error with the scanner already stopped.
        // locationManagerError and bleServiceError follow the same order.
        this.stopScanning();
        delegate.scannerError(error);
    }

    //endregion

    // region - PNMLocationServiceDelegate Methods

    @Override
    public void didUpdateLocation() {
        // Forced, because a new position changes ranges and bearings whatever the azimuth. Unlike
        // the orientation callback, the delegate is called directly here and not through the
        // handler.
        calculateData(true);
        delegate.didLocationChanged();
    }

    @Override
    public void didChangeRegion() {
        // In demo mode the position is fixed, so region changes never trigger a points download.
        if (serverConfiguration != null && !serverConfiguration.isDemoMode()) {
            updateRegion(locationService.getLocation());
        }
    }

    @Override
    public void locationManagerError(PNMScannerError error) {
        this.stopScanning();
        delegate.scannerError(error);
    }

    //endregion

    // region - PNMLogsServiceDelegate Methods

    @Override
    public void didLogsReadyForSend(List<PNMLogsItem> logs) {
        networkingService.uploadLogs(
                logs,
                response -> onFinishUploadLogs(),
                error -> onErrorUploadLogs()
        );
    }

    //endregion

    // region - PNMBleServiceDelegate Methods

    @Override
    public void didReceiveBlePackage(byte[] data, int rssi) {
        // Each package goes through the manager's parser. Default and AudioSync managers get the
        // parsed package straight back as their result, while device-location managers get their
        // results from the BLE timer instead.
        if (pnmBlePackageManager != null) {
            BlePackage parsedData = pnmBlePackageManager.addBlePackage(data, rssi);
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.TRACE,
                            "BLE DATA -> add package"
                    )
            );
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.TRACE,
                            String.format(
                                    PNMLogsMessages.PNMScannerOnParsedBleData,
                                    parsedData
                            )
                    )
            );
            if (pnmBlePackageManager instanceof PNMBlePackageManagerDefault || pnmBlePackageManager instanceof PNMBlePackageManagerAudioSync) {
                pnmBlePackageManager.onReceived((BleResult) parsedData);
            }
        }
        else {
            logsService.saveLogs(
                    new PNMLogsItem(
                            PNMLogsItem.LogLevel.TRACE,
                            "BLE DATA -> pnmBlePackageManager == null"
                    )
            );
        }
    }

    @Override
    public void bleServiceError(PNMScannerError error) {
        this.stopScanning();
        delegate.scannerError(error);
    }

    //endregion

    // region - Network Callback Methods

    private void onFinishDownloadConfiguration(PNMServerConfiguration config) {
        // The configuration is stored and the native bridge set up before updateRegion and
        // calculateData, which both return early while it is null. These steps run even if
        // scanning stopped during the download, but calculateData then returns without computing.
        serverConfiguration = config;

        PNMSubmodulesBridge.init(serverConfiguration.getAzimuthDeviation());
        PNMSubmodulesBridge.setBleConfiguration(
                serverConfiguration.getBleConfiguration(),
                serverConfiguration.getAzimuthDeviation(),
                serverConfiguration.getBleScanAngles()
        );

        locationService.setRadius(serverConfiguration.getPositionChangeThreshold());

        if (scannerConfiguration.requireGPS() && getLocation() != null) {
            updateRegion(getLocation());
            delegate.didLocationChanged();
        }
        // Unforced, and with the scanner running and lastScanAzimuth still null it computes,
        // because no earlier pass could run without a configuration.
        calculateData();
        delegate.didConfigurationChanged();

        logsService.setParameters(
                config.getLogLevel(),
                config.getLogThreshold()
        );
        logsService.saveLogs(
                new PNMLogsItem(
                        PNMLogsItem.LogLevel.INFO,
                        String.format(
                                PNMLogsMessages.PNMScannerStartBleCalculation,
                                serverConfiguration.getBleConfiguration().logicalPairCalculationInterval
                        )
                )
        );
        // Posted last, once logging parameters are set, and only while running. The timer then
        // keeps itself going; a second download (a restart before the first one came) replaces
        // it rather than adding another.
        if (scannerConfiguration.requireBluetooth() && scannerIsRunning) {
            mainHandler.removeCallbacks(bleCalculateRunnable);
            mainHandler.post(bleCalculateRunnable);
        }
    }

    /**
     * Reports before stopping. serverConfiguration stays null, so the next start tries the
     * download again.
     */
    private void onErrorDownloadConfig() {
        delegate.scannerError(PNMScannerError.ServerFetchFailed);
        this.stopScanning();
    }

    private void onFinishDownloadPoints(List<PNMPoi> pois) {

        this.allPOIs = pois;
        locationService.rememberRegion();
        delegate.didLocationChanged();
        // Forced so the newly loaded POIs are matched at once, whatever the azimuth.
        calculateData(true);
    }

    private void onErrorDownloadPoints() {
        delegate.scannerError(PNMScannerError.ServerFetchFailed);
        this.stopScanning();
    }

    private void onFinishUploadLogs() {
        // The null check guards the upload callbacks, although setupComponents always assigns
        // logsService.
        if (this.logsService != null) {
            this.logsService.logsSentSuccessfully();
        }
    }

    private void onErrorUploadLogs() {
        if (this.logsService != null) {
            this.logsService.logsSentFailed();
        }
    }

    //endregion
}
