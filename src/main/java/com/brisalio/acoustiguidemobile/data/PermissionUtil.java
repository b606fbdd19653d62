package com.brisalio.acoustiguidemobile.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The runtime permissions each feature needs, checked and requested as one set.
 */
public final class PermissionUtil {

    public enum PermissionType {
        /** Beacon scanning for video sync. */
        NearMe(101, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        /** Beacon scanning for background wayfinding. */
        Wayfinding(102, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        NFC(103, Manifest.permission.NFC);

        private final int code;
        private final String[] permissions;

        PermissionType(int code, String... permissions) {
            this.code = code;
            this.permissions = permissions;
        }

        /**
         * The request code used when none is given; each type has its own.
         */
        public int getCode() {
            return code;
        }
    }

    private PermissionUtil() {
    }

    /**
     * @return true if every permission of the type is granted
     */
    public static boolean checkSelfPermissions(Context context, PermissionType type) {
        for (String permission : type.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions of the type, with the type's own code as request code.
     */
    public static void requestPermissions(Activity activity, PermissionType type, boolean withRationale) {
        requestPermissions(activity, type, withRationale, type.getCode());
    }

    /**
     * Asks the system for the permissions of the type; the answer comes to the activity's
     * onRequestPermissionsResult with the given code. The app has no rationale screen, so the
     * request goes straight to the system whatever withRationale says (every caller passes
     * false).
     */
    public static void requestPermissions(Activity activity, PermissionType type, boolean withRationale, int requestCode) {
        ActivityCompat.requestPermissions(activity, type.permissions, requestCode);
    }
}
