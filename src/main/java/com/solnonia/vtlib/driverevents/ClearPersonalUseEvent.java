/*
 * Ends a personal-use period with a ClearPU record. The record links to the latest active
 * PersonalUse record and carries the IFTA state found from the coordinates. logDriverEvent
 * switches off the personal conveyance preference before the base class records the event. The
 * three constructors differ only in whether they supply odometer overrides and a duration; a value
 * left at its default keeps the builder's own data.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class ClearPersonalUseEvent extends BaseLogEvent {
    private final String location;
    private final String note;
    private final boolean driverEdited;
    private final String reasonCode;
    private final GpsSource gpsSource;
    private final double latitude;
    private final double longitude;
    private final double odometerKm;
    private final String odometerSource;
    /**
     * These two odometers stay 0 when the 12-argument constructor is used, which
     * buildDriverHistory treats as not supplied.
     */
    private double physicalOdometerKm;
    private double vbusOdometerKm;
    /**
     * Only whether this differs from -1 affects the record.
     */
    private double duration;

    @Override
    public EventType getEventType() {
        return EventType.ClearPU;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        // Null when there is no active PersonalUse record; the null is still set as the related
        // UUID.
        UUID relatedUuid = this.findEventUuid(EventType.PersonalUse);
        // The jurisdiction lookup can return null, for example outside covered states, and then
        // the IFTA state is null.
        IftaJurisdiction jurisdiction = IftaStateLocator.findState(this.latitude, this.longitude);
        IftaState iftaState = jurisdiction != null ? jurisdiction.getState() : null;
        DriverHistory.Builder builder = super.buildDriverHistory(eventType).setRelatedUuid(relatedUuid).setLocation(this.location).setNote(this.note).setIftaState(iftaState).setDriverEdited(this.driverEdited).setOdometerKm(this.odometerKm).setLatitude(this.latitude).setLongitude(this.longitude).setOdometerSource(this.odometerSource).setGpsSource(this.gpsSource).setEditReasonCode(this.reasonCode);
        // A value of exactly 0 counts as not supplied, so the builder keeps its own vbus odometer.
        if (this.vbusOdometerKm != 0.0D) {
            builder.setVbusOdometerKm(this.vbusOdometerKm);
        }

        // As with the vbus odometer, a physical odometer of 0 leaves the builder's default in place.
        if (this.physicalOdometerKm != 0.0D) {
            builder.setPhysicalOdometerKm(this.physicalOdometerKm);
        }

        // The 12- and 14-argument constructors leave the marker, so no engine hours are set. With
        // the 15-argument constructor, any other value sets engine hours to a zero-length
        // Duration.
        if (this.duration != -1.0D)
            builder.setEngineHours(new Duration(0L));



        return builder;
    }

    @Override
    public IDriverHistory logDriverEvent() {
        // The preference is cleared before recording, so it is already off even if recording or
        // service logging throws.
        this.getUserPreferences().setPersonalConveyance(false);
        return super.logDriverEvent();
    }

    public ClearPersonalUseEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location, String note, boolean driverEdited, String reasonCode, GpsSource gpsSource, double latitude, double longitude, double odometerKm, double physicalOdometerKm, double vbusOdometerKm, String odometerSource) {
        // Delegates the common fields and leaves duration at -1.
        this(userSession, vbusData, eventTime, location, note, driverEdited, reasonCode, gpsSource, latitude, longitude, odometerKm, odometerSource);
        this.physicalOdometerKm = physicalOdometerKm;
        this.vbusOdometerKm = vbusOdometerKm;
    }

    public ClearPersonalUseEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location, String note, boolean driverEdited, String reasonCode, GpsSource gpsSource, double latitude, double longitude, double odometerKm, double physicalOdometerKm, double vbusOdometerKm, String odometerSource, double duration) {
        // The same as the 14-argument form, but also replaces the -1 duration marker.
        this(userSession, vbusData, eventTime, location, note, driverEdited, reasonCode, gpsSource, latitude, longitude, odometerKm, odometerSource);
        this.physicalOdometerKm = physicalOdometerKm;
        this.vbusOdometerKm = vbusOdometerKm;
        this.duration = duration;
    }

    public ClearPersonalUseEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location, String note, boolean driverEdited, String reasonCode, GpsSource gpsSource, double latitude, double longitude, double odometerKm, String odometerSource) {
        super(userSession, vbusData, eventTime);
        this.location = location;
        this.note = note;
        this.driverEdited = driverEdited;
        this.reasonCode = reasonCode;
        this.gpsSource = gpsSource;
        this.latitude = latitude;
        this.longitude = longitude;
        this.odometerKm = odometerKm;
        this.odometerSource = odometerSource;
        // -1 is the no-duration marker checked in buildDriverHistory. The 15-argument constructor
        // overwrites it.
        this.duration = -1.0D;
    }
}
