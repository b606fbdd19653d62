package com.dorletro.pointme.sdk.api.dto;

import android.graphics.Bitmap;

/**
 * A point of interest from the server. It matches when the device is between rangeFrom and
 * rangeTo metres from its location and looks towards it.
 */
public class PNMPoi {

    public enum Type {
        POI,
        Beacon,
        Unknown
    }

    /**
     * Geographic position in degrees.
     */
    public static class Location {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    private long id;
    private String uuid;
    private Type type;
    private Location location;
    private int rangeFrom;
    private int rangeTo;
    private String url;
    private String urlDescription;
    // Sent as a base64 string, decoded by BitmapDeserializer
    private Bitmap urlIcon;

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Type getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public int getRangeFrom() {
        return rangeFrom;
    }

    public int getRangeTo() {
        return rangeTo;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlDescription() {
        return urlDescription;
    }

    public Bitmap getUrlIcon() {
        return urlIcon;
    }
}
