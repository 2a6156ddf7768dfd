/*
 * Pairs a GpsFix with an accuracy and a suppression flag and filters what callers see of it. A
 * lazily filled malPos flag is shared by the coordinate getters and getLocationString. The first
 * call asks the malfunction DAO, through the application component, whether the current device has
 * an open MalPos event, and that answer is kept for the object's lifetime. A malfunction yields
 * 1002.0 coordinates and empty text, and suppression yields 1000.0 and empty text. getHeading
 * passes the fix's heading through unfiltered.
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

public final class GpsLocationInfo {
    /**
     * Null until first used, then holds the result of hasMalPosEvent for the rest of this object's
     * life.
     */
    private Boolean malPos;
    private final GpsFix gpsFix;
    /**
     * Fine and coarse place texts are cached apart because they come from different roundings of
     * the same fix.
     */
    private String fineCoords;
    private String coarseCoords;
    private final double accuracy;
    private final boolean suppressed;

    public GpsLocationInfo(GpsFix gpsFix, double accuracy, boolean suppressed) {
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
            // A malfunction outranks suppression, so both flags set still gives 1002.0.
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

    public final double getHeading() {
        // Heading is not masked by the malfunction or suppression checks, unlike the coordinates.
        return this.gpsFix.getHeading();
    }

    private final double round(double value, int digits) {
        // Example: round(-80.123, 1) scales to -801.23, which rounds to -801, giving -80.1.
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
                // Rounding to one decimal means fixes within the same tenth-of-a-degree cell get
                // the same coarse text.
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

        // Only hit when the place lookup returned null, and that throws. The cache is left null,
        // so a later call retries the lookup.
        Intrinsics.throwNpe();
        return location;
    }

    public final ArrayList<String> getLocationNames(double lat, double lon) {
        // Works on the given coordinates rounded to two decimals, not on the wrapped fix, and
        // throws if the lookup returns null.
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
        // A missing device id short-circuits to false before the DAO is consulted.
        return devId != null && malfunctionDao.hasOpenEvent(devId.longValue(), EventType.MalPos);
    }
}
