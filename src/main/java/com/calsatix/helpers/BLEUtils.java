/*
 * Static helpers for Bluetooth LE work: a per-manufacturer check on changing connection priority,
 * little-endian byte decoding, and checking and requesting fine location permission.
 */
package com.calsatix.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BLEUtils {
    private static final String MOTOROLA = "motorola";

    /**
     * Returns false only when the manufacturer is motorola in any letter case, and true for every
     * other value.
     */
    public static boolean doesRequireConnectionPriorityChange (String manufacturer) {
        boolean changeConnectionPriority;

        switch (manufacturer.toLowerCase()) {
            case MOTOROLA:
                changeConnectionPriority = false;
                break;
            default:
                changeConnectionPriority = true;
        }

        return changeConnectionPriority;
    }

    /**
     * Decodes pos bytes from the start of the array as a little-endian signed value; any pos other
     * than 4 or 2 gives 0. The top byte is not masked, so it keeps its sign: {0x34, 0x12} with pos
     * 2 gives 0x1234 = 4660, while {0xFF, 0xFF} gives -1.
     */
    public static int convertBytesToInt32(byte[] bytesArray, int pos) {
        int value = 0;
        if (pos == 4) {
            value = ((bytesArray[3] << 24)
                    | ((bytesArray[2] & 0xff) << 16)
                    | ((bytesArray[1] & 0xff) << 8)
                    | (bytesArray[0] & 0xff));
        } else if (pos == 2) {
            value = (bytesArray[1] << 8)
                    | (bytesArray[0] & 0xff);
        } else
            value = 0;
        return value;
    }

    public static boolean isLocationPermissionActive(Context context) {
        boolean permissionActive = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission. ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Location permission is active
            permissionActive = true;
        }
        return permissionActive;
    }

    /**
     * Request code handed to requestPermissions and returned to the activity's permission result
     * callback, where it identifies this request.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 99;

    public static void requestLocationPermissions (Activity activity) {
        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission. ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
    }

}
