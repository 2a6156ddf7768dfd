/*
 * Wraps a GpsFix with an accuracy and a suppression flag and decides which position to expose. The
 * coordinate getters and getLocationString share one lazily filled malPos flag. The first of them
 * to run asks the application's malfunction store whether the current device has an open MalPos
 * event, and later calls on the same object reuse that answer. A malfunction turns both
 * coordinates into 1002.0, suppression turns them into 1000.0, and either one makes the location
 * text empty. Place names come from NearestLocation after the coordinates are rounded, and the
 * coarse and fine texts are cached separately.
 */
package com.solnonia.vtlib.services.gps;

import com.solnonia.geo.NearestLocation;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class GpsLocation {
    /**
     * Null until a getter first needs it. After hasMalPosEvent returns once, its answer is kept,
     * so an event opened later is not seen by this instance.
     */
    private Boolean malPos;
    private final GpsFix gpsFix;
    /**
     * Place text for the fix rounded to two decimals. It is filled on the first fine request and
     * stays null if the lookup returned null.
     */
    private String fineCoords;
    /**
     * Place text for the fix rounded to one decimal, cached the same way as fineCoords.
     */
    private String coarseCoords;
    private final double accuracy;
    private final boolean suppressed;

    public GpsLocation(GpsFix gpsFix, double accuracy, boolean suppressed) {
        Intrinsics.checkParameterIsNotNull(gpsFix, "gpsFix");
        this.gpsFix = gpsFix;
        this.accuracy = accuracy;
        this.suppressed = suppressed;
    }

    public final GpsFix getGpsFix() {
        return this.gpsFix;
    }

    public final double getAccuracy() {
        return this.accuracy;
    }

    public final double getLatitude() {
        if (this.malPos == null) {
            this.malPos = this.hasMalPosEvent();
        }
        Boolean malfunctioning = this.malPos;
        if (malfunctioning == null) {
            Intrinsics.throwNpe();
        }
        if (malfunctioning) {
            // Malfunction is checked before suppression, so a suppressed fix on a malfunctioning
            // device still yields 1002.0.
            return 1002.0D;
        } else {
            return this.suppressed ? 1000.0D : this.gpsFix.getLatitude();
        }
    }

    public final double getLongitude() {
        if (this.malPos == null) {
            this.malPos = this.hasMalPosEvent();
        }
        Boolean malfunctioning = this.malPos;
        if (malfunctioning == null) {
            Intrinsics.throwNpe();
        }
        if (malfunctioning) {
            return 1002.0D;
        } else {
            return this.suppressed ? 1000.0D : this.gpsFix.getLongitude();
        }
    }

    /**
     * Scales, rounds to the nearest whole number and scales back: round(43.4567, 2) computes
     * 4345.67, which rounds to 4346, giving 43.46.
     */
    private final double round(double value, int digits) {
        int pow = (int)Math.pow(10, digits);
        return (double)Math.round(value * pow) / pow;
    }

    public final String getLocationString(boolean coarse) {
        if (this.malPos == null) {
            this.malPos = this.hasMalPosEvent();
        }
        Boolean malfunctioning = this.malPos;
        if (malfunctioning == null) {
            Intrinsics.throwNpe();
        }
        if(malfunctioning || this.suppressed) {
            return "";
        }

        String location;
        if (coarse) {
            if (this.coarseCoords == null) {
                // One decimal gives a coarser point: for example, 43.4567 becomes 43.5 before the
                // place lookup.
                this.coarseCoords = NearestLocation.describeNearest(this.round(this.gpsFix.getLatitude(), 1), this.round(this.gpsFix.getLongitude(), 1));
            }

            location = this.coarseCoords;
            if (location != null) {
                return location;
            }
        } else {
            if (this.fineCoords == null) {
                this.fineCoords = NearestLocation.describeNearest(this.round(this.gpsFix.getLatitude(), 2), this.round(this.gpsFix.getLongitude(), 2));
            }

            location = this.fineCoords;
            if (location != null) {
                return location;
            }
        }

        // Reached only when describeNearest returned null, which throws here. The cache stays
        // null, so the next call looks the place up again.
        Intrinsics.throwNpe();
        return location;
    }

    public final String formatCoords(double lat, double lon) {
        // Uses only the arguments, not this object's fix, and ignores the malfunction and
        // suppression state.
        String location = NearestLocation.describeNearest(this.round(lat, 2), this.round(lon, 2));
        Intrinsics.checkExpressionValueIsNotNull(location, "GeoLocationUtil.getGeolo…           round(lon, 2))");
        return location;
    }

    public final ArrayList<String> getLocationNames(double lat, double lon) {
        // Like formatCoords, this ignores the wrapped fix and its flags, and a null list from the
        // lookup throws.
        ArrayList names = NearestLocation.describeNearestList(this.round(lat, 2), this.round(lon, 2));
        if (names == null) {
            Intrinsics.throwNpe();
        }

        return names;
    }

    // Whether the current device has an open positioning malfunction event.
    private final boolean hasMalPosEvent() {
        VtApplication application = VtApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(application, "VtApplication.getInstance()");
        AppComponent appComp = application.getAppComponent();
        Intrinsics.checkExpressionValueIsNotNull(appComp, "appComp");
        AppPreferences devicePrefs = appComp.getDevicePrefs();
        Intrinsics.checkExpressionValueIsNotNull(devicePrefs, "appComp.devicePrefs");
        Long devId = devicePrefs.getDeviceId();
        EldMalfunctionDao malfunctionDao = appComp.getEldMalfunctionDao();
        // Without a stored device id this returns false and never queries the malfunction DAO.
        return devId != null && malfunctionDao.hasOpenEvent(devId.longValue(), EventType.MalPos);
    }
}
