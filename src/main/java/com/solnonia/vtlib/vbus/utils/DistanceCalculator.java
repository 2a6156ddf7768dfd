/*
 * Turns successive position fixes into travelled kilometres. It keeps two separate tracks: one fed
 * by GpsLocation fixes and one fed by GpsLocationInfo fixes. Each call compares the new fix with
 * the last one stored for its track and then stores the new fix. It returns the step length only
 * when that step is between 2 m and 1000 m, and 0 otherwise. The first valid fix of a track only
 * seeds that track.
 */
package com.solnonia.vtlib.vbus.utils;

import android.location.Location;
import android.util.Log;

import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;

public class DistanceCalculator {

    /**
     * Last GPS fix. It stays NaN until a fix with both coordinates within ±180 has been stored.
     */
    private double lastLatitude     = Double.NaN;
    private double lastLongitude    = Double.NaN;

    /**
     * Last fix for the mobile track, kept apart from the GPS fields so the two sources never mix.
     */
    private double lastMobileLatitude     = Double.NaN;
    private double lastMobileLongitude    = Double.NaN;

    public double gpsDistance(GpsLocation location) {
        // Negated "<=" checks so that NaN coordinates are rejected as well
        if (location == null || !(Math.abs(location.getLatitude()) <= 180) || !(Math.abs(location.getLongitude()) <= 180)) {
            return 0;
        }

        // A fix identical to the stored one returns 0 and leaves the stored position untouched.
        if (lastLatitude != location.getLatitude() || lastLongitude != location.getLongitude()) {
            if (Double.isNaN(lastLatitude) || Double.isNaN(lastLongitude)) {
                updateGpsPosition(location);
            }
            else {
                final float[] results = new float[1];
                Location.distanceBetween(lastLatitude, lastLongitude, location.getLatitude(), location.getLongitude(), results);
                // The position is stored before the range check, so a rejected step still moves
                // the reference point. After a 1500 m jump, the next step is measured from the new
                // point. Jitter under 2 m is dropped, not added up.
                updateGpsPosition(location);

                double distanceM = results[0];
                Log.d("getDistance", "ELD---" + distanceM);

                // Worked example: 500 m gives 0.5 km, while 1.5 m or 1200 m give 0.
                if (distanceM >= 2.0 && distanceM <= 1000.0) {
                    return distanceM / 1000.0;
                }
            }
        }

        return 0.0;
    }

    /**
     * Same steps as gpsDistance, applied to the mobile track.
     */
    public double mobileDistance(GpsLocationInfo location) {
        // Negated "<=" checks so that NaN coordinates are rejected as well
        if (!(Math.abs(location.getLatitude()) <= 180) || !(Math.abs(location.getLongitude()) <= 180)) {
            return 0.0;
        }

        if (lastMobileLatitude != location.getLatitude() || lastMobileLongitude != location.getLongitude()) {
            if (Double.isNaN(lastMobileLatitude) || Double.isNaN(lastMobileLongitude)) {
                updateMobilePosition(location);
            }
            else {
                final float[] results = new float[1];
                Location.distanceBetween(lastMobileLatitude, lastMobileLongitude, location.getLatitude(), location.getLongitude(), results);
                updateMobilePosition(location);

                double distanceM = results[0];
                Log.d("getDistance", "Mobile---" + distanceM);

                if (distanceM >= 2.0 && distanceM <= 1000.0) {
                    return distanceM / 1000.0;
                }
            }
        }

        return 0.0;
    }

    /**
     * Out-of-range or NaN coordinates fail these comparisons, so the stored fix stays unchanged.
     */
    public void updateGpsPosition(GpsLocation location) {
        if (Math.abs(location.getLatitude()) <= 180 && Math.abs(location.getLongitude()) <= 180) {
            lastLatitude = location.getLatitude();
            lastLongitude = location.getLongitude();
        }
    }

    public void updateMobilePosition(GpsLocationInfo location) {
        if (Math.abs(location.getLatitude()) <= 180 && Math.abs(location.getLongitude()) <= 180) {
            lastMobileLatitude = location.getLatitude();
            lastMobileLongitude = location.getLongitude();
        }
    }

}
