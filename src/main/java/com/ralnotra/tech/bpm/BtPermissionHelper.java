/*
 * Reports whether the runtime Bluetooth permissions needed for scanning and connecting are
 * granted, depending on the Android version.
 */
package com.ralnotra.tech.bpm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

final class BtPermissionHelper {
    private BtPermissionHelper() {
    }

    private static boolean granted(Context context, String perm) {
        return ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 31, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are not runtime permissions, so both
     * checks report true there.
     */
    static boolean connectGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(context, "android.permission.BLUETOOTH_CONNECT");
    }

    static boolean scanGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(context, "android.permission.BLUETOOTH_SCAN");
    }

    /**
     * From API 31 on, scanning needs both scan and connect; earlier versions need fine location
     * instead.
     */
    static boolean canScan(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return scanGranted(context) && connectGranted(context);
        }
        return granted(context, "android.permission.ACCESS_FINE_LOCATION");
    }
}
