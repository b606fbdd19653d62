package com.dorletro.pointme.sdk.api.dto;

import android.graphics.Bitmap;

/**
 * The URL the server holds for one beacon.
 */
public class PNMUrlObject {
    public String url;
    public String urlDescription;
    // Sent as a base64 string, decoded by BitmapDeserializer
    public Bitmap urlIcon;
}
