/*
 * Logs a history entry of a caller-chosen event type together with an edit reason code, a
 * driver-edited flag, position, odometers and a record origin. Four constructors chain from
 * shortest to longest, and each adds fields to the one before it. The builder override resolves an
 * IFTA state from the coordinates and copies the stored fields onto the builder. The asset-status
 * override updates the vehicle's cached odometer only for driving, sleeper, on-duty and off-duty
 * entries.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class ReasonCodeEvent extends BaseLogEvent {
    @Override
    public EventType getEventType() {
        // Returns the type given at construction, so this one class serves several event types.
        return this.eventType;
    }

    private final boolean driverEdited;
    private final EventType eventType;
    private final String reasonCode;
    private final GpsSource gpsSource;
    private final double latitude;
    private final double longitude;
    private final String location;
    private final String note;
    private final double odometer;
    private final String odometerSource;
    private double physicalOdometerKm;
    private double vbusOdometerKm;
    private double elapsedTime;
    /**
     * Not final, so the longest constructor can replace the Driver default after chaining.
     */
    private RecordOrigin recordOrigin;

    /**
     * Base constructor: elapsed time starts at -1, meaning not supplied, and the record origin
     * defaults to Driver. The physical and vbus odometers stay 0 unless a longer constructor sets them.
     */
    public ReasonCodeEvent(IUserSession userSession,
                           VbusData vbusData,
                           boolean driverEdited,
                           EventType eventType,
                           String reasonCode,
                           GpsSource gpsSource,
                           double latitude,
                           double longitude,
                           String location,
                           String note,
                           double odometer,
                           String odometerSource, DateTime eventTime) {
        // Unlike the other event classes here, these constructors make no null checks on their
        // arguments.
        super(userSession, vbusData, eventTime);
        this.driverEdited = driverEdited;
        this.eventType = eventType;
        this.reasonCode = reasonCode;
        this.gpsSource = gpsSource;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location = location;
        this.note = note;
        this.odometer = odometer;
        this.odometerSource = odometerSource;
        this.elapsedTime = -1;
        this.recordOrigin = RecordOrigin.Driver;
    }

    public ReasonCodeEvent(IUserSession userSession, VbusData vbusData, boolean driverEdited, EventType eventType, String reasonCode, GpsSource gpsSource, double latitude, double longitude, String location, String note, double odometer, String odometerSource, double physicalOdometerKm, double vbusOdometerKm, DateTime eventTime) {
        // Chains to the base constructor and then sets both secondary odometers; elapsed time
        // stays -1 and origin stays Driver.
        this(userSession, vbusData, driverEdited, eventType, reasonCode, gpsSource, latitude, longitude, location, note, odometer, odometerSource, eventTime);
        this.physicalOdometerKm = physicalOdometerKm;
        this.vbusOdometerKm = vbusOdometerKm;
    }

    public ReasonCodeEvent(IUserSession userSession, VbusData vbusData, boolean driverEdited, EventType eventType, String reasonCode, GpsSource gpsSource, double latitude, double longitude, String location, String note, double odometer, String odometerSource, double physicalOdometerKm, double vbusOdometerKm, DateTime eventTime, double elapsedTime) {
        // Chains through the odometer constructor, then replaces the -1 elapsed-time marker.
        this(userSession, vbusData, driverEdited, eventType, reasonCode, gpsSource, latitude, longitude, location, note, odometer, odometerSource, physicalOdometerKm, vbusOdometerKm, eventTime);
        this.elapsedTime = elapsedTime;
    }

    public ReasonCodeEvent(IUserSession userSession, VbusData vbusData, boolean driverEdited, EventType eventType, String reasonCode, GpsSource gpsSource, double latitude, double longitude, String location, String note, double odometer, String odometerSource, double physicalOdometerKm, double vbusOdometerKm, DateTime eventTime, double elapsedTime, RecordOrigin recordOrigin) {
        // Chains through all the shorter constructors, so every other field is set before the
        // Driver origin default is replaced.
        this(userSession, vbusData, driverEdited, eventType, reasonCode, gpsSource, latitude, longitude, location, note, odometer, odometerSource, physicalOdometerKm, vbusOdometerKm, eventTime, elapsedTime);
        this.recordOrigin = recordOrigin;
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
        // The record origin copied here is Driver unless the longest constructor was used.
        DriverHistory.Builder builder = super.buildDriverHistory(eventType)
                .setDriverEdited(driverEdited)
                .setEditReasonCode(reasonCode)
                .setIftaState(ifta)
                .setGpsSource(gpsSource)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setLocation(location)
                .setNote(note)
                .setOdometerKm(odometer)
                .setOdometerSource(odometerSource)
                .setRecordOrigin(recordOrigin);
        // A zero odometer means not supplied. For example, a physicalOdometerKm of 0 keeps the
        // base builder's value, while 95020.0 replaces it.
        if (vbusOdometerKm != 0)
            builder.setVbusOdometerKm(vbusOdometerKm);
        if (physicalOdometerKm != 0)
            builder.setPhysicalOdometerKm(physicalOdometerKm);
        // Any elapsed time other than -1, such as 0 or 12.5, sets engine hours to a zero-length
        // Duration.
        if (elapsedTime != -1)
            builder.setEngineHours(new Duration(0L));
        Intrinsics.checkExpressionValueIsNotNull(builder, "builder");
        return builder;
    }

    @Override
    protected void updateAssetStatus(IDriverHistory h) {
        // The base update always runs, whatever the entry's event type.
        super.updateAssetStatus(h);
        if (h != null) {
            // Entries without a vehicle asset id leave the cached asset status untouched.
            if (h.getVehicleAssetId() == null) return;
            // Only these four duty-status types move the vehicle's total odometer. An entry of any
            // other type, such as personal use, stops after the base update.
            if (Intrinsics.areEqual(h.getEventType(), EventType.Driving) ||
                    Intrinsics.areEqual(h.getEventType(), EventType.Sleeper) ||
                    Intrinsics.areEqual(h.getEventType(), EventType.OnDuty) ||
                    Intrinsics.areEqual(h.getEventType(), EventType.OffDuty)) {

                AssetStatus assetStatus = getAppState().getAssetStatus(h.getVehicleAssetId());
                // A missing cached status is skipped. Otherwise the total odometer takes the
                // entry's physical odometer, the status is saved to the database, and it is then
                // stored back into the app state.
                if (assetStatus != null) {
                    assetStatus.setTotalOdometerKm(h.getPhysicalOdometerKm());
                    getAssetStatusDbHelper().update2(assetStatus);
                    getAppState().setAssetStatus(assetStatus);
                }
            }
        }

    }
}
