/*
 * Tracks the device location through LocationManager and tells a Delegate when a fix arrives and
 * when the device has moved farther than a set radius from a remembered point. startUpdating
 * checks the permission and the location setting, requests updates, and registers a receiver that
 * reports location being turned off. stopUpdating reverses this, and only after a successful
 * start. The caller sets the radius and calls rememberRegion to save an anchor, and each
 * onLocationChanged measures the new fix against it. Before any fix arrives, getLocation falls
 * back to the passive provider's last known location.
 */
package com.dorletro.pointme.sdk.service;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.dorletro.pointme.sdk.data.PNMLogsMessages;
import com.dorletro.pointme.sdk.scanner.PNMScannerError;

public class PNMLocationService implements LocationListener {
    /**
     * The default empty bodies let an implementer override only the callbacks it needs.
     */
    public interface Delegate {
        default void didUpdateLocation() {}
        default void didChangeRegion() {}
        default void locationManagerError(PNMScannerError code) {}
    }

    private Context context;
    private LocationManager locationManager;
    private Delegate delegate;
    /**
     * The latest fix from onLocationChanged; it stays null until the first update.
     */
    private Location location;
    /**
     * The region anchor saved by rememberRegion; while it is null, every fix counts as a region
     * change.
     */
    private Location internalLocation;
    /**
     * Metres, compared with distanceTo in onLocationChanged; it stays 0 until setRadius is called,
     * so any movement then counts.
     */
    private int radius;
    private PNMLogs logsService;

    private boolean isStarted = false;

    public PNMLocationService(Context context, Delegate delegate, PNMLogs logsService) {
        this.context = context;
        this.delegate = delegate;
        this.logsService = logsService;
        setupComponents();
    }

    public Location getLocation() {
        if(location != null) {
            return location;
        } else {
            // Without the permission it returns null instead of calling getLastKnownLocation,
            // which would throw a SecurityException.
            @SuppressLint("MissingPermission")
            Location lastKnownLocation = ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    : null;
            return lastKnownLocation;
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void rememberRegion() {
        // This can save null if no fix is known yet, which keeps every update reporting a region
        // change.
        internalLocation = getLocation();
    }

    /**
     * Metres between the anchor and the current location; returns null if either is missing, hence
     * the boxed Float.
     */
    public Float getLocationChanged() {
        if(internalLocation != null && getLocation() != null) {
            return internalLocation.distanceTo(getLocation());
        }
        return null;
    }

    public boolean startUpdating() {
        // A second start returns false without requesting updates or registering the receiver
        // again.
        if(isStarted) {
            return false;
        }
        else if(ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
            if(LocationManagerCompat.isLocationEnabled(locationManager)) {
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMLocationServiceStartedMessage));
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                // Updates come at most every 1000 ms and 5 m; a null looper means the callbacks
                // run on the calling thread's looper.
                locationManager.requestLocationUpdates(1000, 5, criteria, this, null);
                context.registerReceiver(onProviderChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                isStarted = true;
                // Notifies straight away, before the first fix, so the delegate reads
                // getLocation's last-known fallback.
                delegate.didUpdateLocation();
                return true;
            } else {
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMLocationServiceUnavailableMessage));
                delegate.locationManagerError(PNMScannerError.GPSUnavailable);
            }
        } else {
            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMLocationServiceNotAuthorizedMessage));
            delegate.locationManagerError(PNMScannerError.GPSNotAuthorized);
        }
        return false;
    }

    public void stopUpdating() {
        if(!isStarted) {
            return;
        }
        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMLocationServiceStoppedMessage));
        // Updates are removed before the receiver is unregistered; both were set up together in
        // startUpdating.
        locationManager.removeUpdates(this);
        context.unregisterReceiver(onProviderChangedReceiver);
        isStarted = false;
    }

    private void setupComponents() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        this.location = location;
        logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, String.format(PNMLogsMessages.PNMLocationServiceUpdateLocationMessage, location.getLatitude(), location.getLongitude())));

        if(internalLocation == null) {
            delegate.didChangeRegion();
            logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMLocationServiceRegionChangedMessage));
        } else {
            // For example, with radius 50, a fix 60 m from the anchor reports a region change and
            // one 40 m away does not.
            double distance = location.distanceTo(internalLocation);
            if(distance > this.radius) {
                delegate.didChangeRegion();
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.DEBUG, PNMLogsMessages.PNMLocationServiceRegionChangedMessage));
            }
        }
        // Always called, and only after the region check, so on a move the delegate gets
        // didChangeRegion first.
        delegate.didUpdateLocation();
    }

    /**
     * The three provider callbacks do nothing; turning location off is caught by
     * onProviderChangedReceiver instead.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(@NonNull String s) {

    }

    @Override
    public void onProviderDisabled(@NonNull String s) {

    }

    private BroadcastReceiver onProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-checks the overall location setting on any provider change and reports only when
            // it is off.
            boolean isEnabled = LocationManagerCompat.isLocationEnabled(locationManager);

            if(!isEnabled){
                logsService.saveLogs(new PNMLogsItem(PNMLogsItem.LogLevel.ERROR, PNMLogsMessages.PNMLocationServiceUnavailableMessage));
                delegate.locationManagerError(PNMScannerError.GPSUnavailable);
            }
        }
    };
}
