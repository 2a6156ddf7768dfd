/*
 * Answers questions about device location: the newest stored fact record, whether location
 * services are on in system settings, and the last GPS fix the system holds. It keeps the
 * application context, so the helper can be held long-lived without keeping an activity alive.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.model.impl.Fact;
import com.solnonia.vtlib.permission.PermissionGroup;
import com.solnonia.vtlib.permission.PermissionRequester;
import com.solnonia.vtlib.provider.adapters.FactDao;

public class LocationStatusHelper {
    private final FactDao factProvider;
    private final Context context;

    public LocationStatusHelper(Context context, FactDao factProvider) {
        this.context = context.getApplicationContext();
        this.factProvider = factProvider;
    }

    public Fact getFact() {
        return factProvider.findLatest();
    }

    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;

        // From API 19 the LOCATION_MODE setting is read, where 0 means off, and a missing setting
        // leaves the mode at 0 and reports disabled; older releases instead require a non-empty
        // allowed-providers list.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(DeviceUtils.class.getSimpleName(), "Setting not found.", e);
            }

            return locationMode != 0;
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public Location getLastKnownLocation(){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location loc = null;

        // Returns null when the device lacks GPS, the location permission group isn't granted, or
        // the GPS provider has no cached fix; it never requests a fresh location.
        if (DeviceFeatures.hasGps(context) && PermissionRequester.isGranted(context, PermissionGroup.Location)){
            loc = locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
        }

        return loc;
    }
}
