package com.brisalio.util;

import android.util.Log;

/**
 * App log for the NFC and anti-theft controllers, written under one tag.
 */
public final class TristanLogger {
    private static final String TAG = "TristanLogger";

    private TristanLogger() {
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
