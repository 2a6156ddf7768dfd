/*
 * Answers hardware capability questions through the package manager's system-feature flags, one
 * static check per feature, each needing a non-null Context.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceFeatures {

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasGps(Context context) {
        // Reports GPS only when a location service object exists and the GPS feature flag is set;
        // if either is missing the result is false.
        return context.getSystemService(Context.LOCATION_SERVICE) != null &&
               context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
