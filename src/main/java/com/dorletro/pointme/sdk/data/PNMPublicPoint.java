package com.dorletro.pointme.sdk.data;

import android.graphics.Bitmap;

/**
 * A matched point as the host sees it: a POI (by its uuid) or a beacon (by its uuid as a string,
 * id 0). equals is identity, so removing matched points removes exactly those instances.
 */
public class PNMPublicPoint {

    public enum Type { POI, Beacon }

    private final long id;
    private final String uuid;
    private final Type type;
    private final String url;
    private final String urlDescription;
    private final Bitmap urlIcon;

    public PNMPublicPoint(long id, String uuid, Type type, String url, String urlDescription, Bitmap urlIcon) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
        this.url = url;
        this.urlDescription = urlDescription;
        this.urlIcon = urlIcon;
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Type getType() {
        return type;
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
