package com.brisalio.pointme.core;

import android.content.Context;

import com.brisalio.pointme.model.reports.PointMeReportRaw;
import com.dorletro.pointme.sdk.blepackage.data.PNMBlePackageAudioSync;
import com.dorletro.pointme.sdk.blepackage.data.PNMBlePackageDefault;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerAudioSync;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerDefault;
import com.dorletro.pointme.sdk.offline.config.PNMSDK;
import com.dorletro.pointme.sdk.scanner.PNMScanner;
import com.dorletro.pointme.sdk.scanner.PNMScannerConfiguration;
import com.dorletro.pointme.sdk.scanner.PNMScannerDelegate;

/**
 * Wraps a PNMScanner (Bluetooth on, GPS off) and turns every BLE package it parses into a
 * PointMeReportRaw. AudioSync packages carry a timecode; Default packages only uuid and rssi.
 */
public class PointMeSDKInterface {

    public interface ReportListener {
        void onReport(PointMeReportRaw report);
    }

    private final boolean audioSync;
    private PNMScanner<?, ?> scanner;
    private ReportListener reportListener;

    // ----------------------------------------------------------------------------------------
    // Constructors

    public PointMeSDKInterface() {
        this(true);
    }

    /**
     * @param audioSync true for the AudioSync package manager, false for the Default one
     */
    public PointMeSDKInterface(boolean audioSync) {
        this.audioSync = audioSync;
    }

    // ----------------------------------------------------------------------------------------
    // Scanner

    /**
     * Stops a running scanner first. The delegate hears of this scanner's start and stop only.
     */
    public void start(Context context, final PointMeDelegate delegate, String apiKey) {
        if (isRunning()) {
            stop();
        }

        final Context appContext = context.getApplicationContext();
        // The scanner's offline configuration store draws its Context from here.
        PNMSDK.INSTANCE.initDataModule(() -> appContext);

        PNMScannerDelegate adapterDelegate = new PNMScannerDelegate() {
            @Override
            public void scannerDidStart() {
                delegate.scannerDidStart();
            }

            @Override
            public void scannerDidStop() {
                delegate.scannerDidStop();
            }
        };
        PNMScannerConfiguration configuration = new PNMScannerConfiguration(apiKey, false, true);

        if (audioSync) {
            PNMScanner<PNMBlePackageAudioSync, PNMBlePackageAudioSync> audioSyncScanner =
                    new PNMScanner<>(appContext, configuration, adapterDelegate);
            audioSyncScanner.subscribe(new PNMBlePackageManagerAudioSync(result ->
                    report(new PointMeReportRaw(result.uuid, result.rssi, result.hour, result.minute, result.second, result.frame))));
            scanner = audioSyncScanner;
        } else {
            PNMScanner<PNMBlePackageDefault, PNMBlePackageDefault> defaultScanner =
                    new PNMScanner<>(appContext, configuration, adapterDelegate);
            defaultScanner.subscribe(new PNMBlePackageManagerDefault(result ->
                    report(new PointMeReportRaw(result.uuid, result.rssi, 0, 0, 0, 0))));
            scanner = defaultScanner;
        }

        scanner.startScanning();
    }

    /**
     * Replaces the listener; reports arrive on the scanner's callback (main) thread.
     */
    public void subscribe(ReportListener listener) {
        this.reportListener = listener;
    }

    public boolean isRunning() {
        return scanner != null && scanner.isRunning();
    }

    public void stop() {
        if (scanner != null) {
            scanner.stopScanning();
        }
    }

    /**
     * Device heading in degrees [0,360), or NaN while the scanner has no orientation.
     */
    public float getCompassHeading() {
        return scanner.hasOrientation() ? (float) scanner.getAzimuth() : Float.NaN;
    }

    private void report(PointMeReportRaw report) {
        if (reportListener != null) {
            reportListener.onReport(report);
        }
    }

}
