package com.brisalio.util;

import android.util.Log;

/**
 * Debug output of the platform classes.
 */
public final class Debug {
    private static final String TAG = "Debug";

    private Debug() {
    }

    public static void print(String msg) {
        Log.d(TAG, msg);
    }
}
