/*
 * Logs a yard-moves event with position, odometer and edit details supplied by the driver. The
 * constructors only store values. When the base class asks for a history builder, the override
 * looks up an IFTA state for the coordinates, copies the stored fields, and adds the secondary
 * odometers and engine hours only when they were supplied. Given a history entry, the asset-status
 * override writes that entry's physical odometer into the vehicle's cached status and persists it.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class YardMovesEvent extends BaseLogEvent {

    private final String location;
    private final String note;
    private final boolean driverEdited;
    private final String reasonCode;
    private final GpsSource gpsSource;
    private final double latitude;
    private final double longitude;
    private final double odometer;
    private final String odometerSource;
    /**
     * Zero means not supplied: buildDriverHistory skips the matching setter while this or
     * vbusOdometerKm is 0.
     */
    private double physicalOdometerKm;
    private double vbusOdometerKm;
    /**
     * -1 marks that no elapsed time was given. Any other value, including 0, causes engine hours
     * to be set.
     */
    private double elapsedTime;

    @NotNull
    @Override
    public EventType getEventType() {
        return EventType.YardMoves;
    }

    @NotNull
    @Override
    protected DriverHistory.Builder buildDriverHistory(@NotNull EventType eventType) {
        Intrinsics.checkParameterIsNotNull(eventType, "eventType");
        IftaState ifta = null;
        // When no jurisdiction matches the coordinates, the IFTA state stays null on the builder.
        IftaJurisdiction jur = IftaStateLocator.findState(latitude, longitude);
        if (jur != null) {
            ifta = jur.getState();
        }
        DriverHistory.Builder builder = super.buildDriverHistory(eventType)
                .setLocation(location)
                .setNote(note)
                .setIftaState(ifta)
                .setDriverEdited(driverEdited)
                .setOdometerKm(odometer)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setOdometerSource(odometerSource)
                .setGpsSource(gpsSource)
                .setEditReasonCode(reasonCode);
        // For example, a physicalOdometerKm of 0 keeps whatever the base builder set, while
        // 40210.7 overwrites it; the vbus odometer follows the same rule.
        if (vbusOdometerKm != 0)
            builder.setVbusOdometerKm(vbusOdometerKm);
        if (physicalOdometerKm != 0)
            builder.setPhysicalOdometerKm(physicalOdometerKm);
        // With an elapsedTime of 2.0, engine hours are set to a zero-length Duration. With -1 they
        // are left as the base builder set them.
        if (elapsedTime != -1)
            builder.setEngineHours(new Duration(0L));
        Intrinsics.checkExpressionValueIsNotNull(builder, "builder");
        return builder;
    }

    public YardMovesEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull String location, @NotNull String note, boolean driverEdited, @NotNull String reasonCode, @NotNull GpsSource gpsSource, double latitude, double longitude, double odometer, String odometerSource) {
        // The base constructor runs before these null checks, so a null reaches it first. The
        // coordinates, odometer and odometerSource are not checked.
        super(userSession, vbusData, eventTime);
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusData, "vbusData");
        Intrinsics.checkParameterIsNotNull(eventTime, "eventTime");
        Intrinsics.checkParameterIsNotNull(location, "location");
        Intrinsics.checkParameterIsNotNull(note, "note");
        Intrinsics.checkParameterIsNotNull(reasonCode, "reasonCode");
        Intrinsics.checkParameterIsNotNull(gpsSource, "gpsSource");
        this.location = location;
        this.note = note;
        this.driverEdited = driverEdited;
        this.reasonCode = reasonCode;
        this.gpsSource = gpsSource;
        this.latitude = latitude;
        this.longitude = longitude;
        this.odometer = odometer;
        this.odometerSource = odometerSource;
        // The physical and vbus odometers stay 0 when this constructor is used directly.
        this.elapsedTime = -1;
    }

    /**
     * Both longer constructors chain straight to the first one, so elapsed time stays -1 unless
     * the last one is used. The physical and vbus odometers come before odometerSource in these argument lists.
     */
    public YardMovesEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull String location, @NotNull String note, boolean driverEdited, @NotNull String reasonCode, @NotNull GpsSource gpsSource, double latitude, double longitude, double odometer, double physicalOdometerKm, double vbusOdometerKm, String odometerSource) {
        this(userSession, vbusData, eventTime, location, note, driverEdited, reasonCode, gpsSource, latitude, longitude, odometer, odometerSource);
        this.physicalOdometerKm = physicalOdometerKm;
        this.vbusOdometerKm = vbusOdometerKm;
    }

    /**
     * Same as the constructor above, but it also replaces the -1 elapsed-time marker with the
     * value given.
     */
    public YardMovesEvent(@NotNull IUserSession userSession, @NotNull VbusData vbusData, @NotNull DateTime eventTime, @NotNull String location, @NotNull String note, boolean driverEdited, @NotNull String reasonCode, @NotNull GpsSource gpsSource, double latitude, double longitude, double odometer, double physicalOdometerKm, double vbusOdometerKm, String odometerSource, double elapsedTime) {
        this(userSession, vbusData, eventTime, location, note, driverEdited, reasonCode, gpsSource, latitude, longitude, odometer, odometerSource);
        this.physicalOdometerKm = physicalOdometerKm;
        this.vbusOdometerKm = vbusOdometerKm;
        this.elapsedTime = elapsedTime;
    }

    @Override
    protected void updateAssetStatus(IDriverHistory h) {
        // The base update runs first; the odometer change below is applied after it.
        super.updateAssetStatus(h);
        if (h != null) {
            // Entries without a vehicle asset id leave the asset status untouched.
            if (h.getVehicleAssetId() == null) return;
            // If no status is cached for the asset, nothing is written.
            AssetStatus assetStatus = getAppState().getAssetStatus(h.getVehicleAssetId());
            if (assetStatus != null) {
                // The total odometer takes the entry's physical odometer, which comes from
                // physicalOdometerKm only when that value was nonzero.
                assetStatus.setTotalOdometerKm(h.getPhysicalOdometerKm());
                // The status is persisted before it is stored back into the app state, so the
                // database and the cached copy end up with the same odometer.
                getAssetStatusDbHelper().update2(assetStatus);
                getAppState().setAssetStatus(assetStatus);
            }
        }
    }
}
