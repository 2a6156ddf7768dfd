/*
 * Holds one GPS reading: its coordinates, the source that produced it, the time the fix was taken,
 * speed and heading, plus the local time this object was built. Every constructor ends in the
 * six-argument one, which rejects a null source or fix timestamp with an exception and stamps
 * receivedAt, so the two times can differ when a fix is handled late.
 */
package com.solnonia.vtlib.services.gps;

import com.solnonia.model.impl.GpsSource;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class GpsFix {
    private final GpsSource gpsSource;
    /**
     * Local clock time when the object was created, taken from DateTime.now() and not from the fix
     * itself.
     */
    private final DateTime receivedAt;

    public GpsFix(double latitude, double longitude, GpsSource gpsSource, DateTime gpsFixTimestamp, double speed, double heading) {
        Intrinsics.checkParameterIsNotNull(gpsSource, "gpsSource");
        Intrinsics.checkParameterIsNotNull(gpsFixTimestamp, "gpsFixTimestamp");
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsSource = gpsSource;
        this.fixTimestamp = gpsFixTimestamp;
        this.speed = speed;
        this.heading = heading;
        DateTime now = DateTime.now();
        Intrinsics.checkExpressionValueIsNotNull(now, "DateTime.now()");
        this.receivedAt = now;
    }

    // Speed and heading default to zero when their mask bits are set.
    public GpsFix(double latitude, double longitude, GpsSource gpsSource, DateTime gpsFixTimestamp, double speed, double heading, int mask, DefaultConstructorMarker marker) {
        // Only bits 16 and 32 matter here: mask 16 zeroes speed and keeps heading, mask 32 does
        // the reverse, and mask 48 zeroes both.
        this(latitude, longitude, gpsSource, gpsFixTimestamp, (mask & 16) != 0 ? 0.0D : speed, (mask & 32) != 0 ? 0.0D : heading);
    }

    public final double getSpeed() {
        return this.speed;
    }

    public final double getHeading() {
        return this.heading;
    }

    public final DateTime getReceivedAt() {
        return this.receivedAt;
    }

    public final DateTime getFixTimestamp() {
        return this.fixTimestamp;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final GpsSource getGpsSource() {
        return this.gpsSource;
    }

    /**
     * Time the caller reports for the fix, which is independent of receivedAt.
     */
    private final DateTime fixTimestamp;

    public GpsFix(double latitude, double longitude, GpsSource gpsSource, DateTime gpsFixTimestamp) {
        // Missing speed and heading become 0.0, so a zero read back cannot be told apart from a
        // measured zero.
        this(latitude, longitude, gpsSource, gpsFixTimestamp, 0.0D, 0.0D);
    }

    public GpsFix(double latitude, double longitude, GpsSource gpsSource, DateTime gpsFixTimestamp, double speed) {
        this(latitude, longitude, gpsSource, gpsFixTimestamp, speed, 0.0D);
    }

    private final double latitude;

    private final double longitude;

    private double speed;

    private final double heading;
}
