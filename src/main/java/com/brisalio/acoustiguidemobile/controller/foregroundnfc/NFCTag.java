package com.brisalio.acoustiguidemobile.controller.foregroundnfc;

import android.app.Activity;
import android.net.Uri;

import java.util.List;

/**
 * Abstract class for an NFC Tag handler, defining its registration and handling
 */
public abstract class NFCTag {
    private String uriHost;
    private String uriPath;
    private List<Class<? extends Activity>> activityClasses;

    /**
     * @param uriHost the host part of the NFCTag scheme (part following "am://")
     * @param uriPath the path part of the NFCTag scheme (matched against the last path segment of the URI)
     * @param activityClasses the Activity classes to respond to this tag in the foreground
     */
    public NFCTag(String uriHost, String uriPath, List<Class<? extends Activity>> activityClasses) {
        // Host and path are compared with equals against the URI, so case matters and neither may
        // be null.
        this.uriHost = uriHost;
        this.uriPath = uriPath;
        this.activityClasses = activityClasses;
    }

    public String getUriHost() {
        return uriHost;
    }

    public String getUriPath() {
        return uriPath;
    }

    /**
     * Exact class comparison with ==, so a subclass of a listed Activity does not match. Both
     * enabling dispatch and URI routing rely on this.
     */
    public boolean inActivityClasses(Class<? extends Activity> activityClass) {
        for (Class<? extends Activity> klass: activityClasses) {
            if (klass == activityClass)
                return true;
        }

        return false;
    }

    /**
     * Handle the inner logic for this NFC Tag, including such things as opening Activities
     * @param uri the URI that has made the request to this NFCTag
     * @param activity the current Activity that this request was made from
     * @return true if this URI has been handled, false if there was some problem/failure to handle
     */
    public abstract boolean handleRequest(Uri uri, Activity activity);
}
