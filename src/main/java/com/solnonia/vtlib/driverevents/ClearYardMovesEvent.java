/*
 * Ends a yard-moves period with a ClearYM record. The record links to the latest active YardMoves
 * record and carries the IFTA state found from the coordinates. logDriverEvent switches off the
 * yard moves preference before the base class records the event. The constructors chain so that
 * odometer overrides and duration are optional; zero odometers and a -1 duration mean "not
 * supplied".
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

import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class ClearYardMovesEvent extends BaseLogEvent {
    private final String location;
    private final String note;
    private final boolean driverEdited;
    private final String reasonCode;
    private final GpsSource gpsSource;
    private final double latitude;
    private final double longitude;
    private final double odometerKm;
    private final String odometerSource;
    private double physicalOdometerKm;
    private double vbusOdometerKm;
    /**
     * Boxed, so the -1 marker check in buildDriverHistory uses Objects.equals.
     */
    private Double duration;

    @Override
    public EventType getEventType() {
        return EventType.ClearYM;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        // Null when there is no active YardMoves record; the null is still set as the related
        // UUID.
        UUID relatedUuid = this.findEventUuid(EventType.YardMoves);
        IftaJurisdiction jurisdiction = IftaStateLocator.findState(this.latitude, this.longitude);
        IftaState iftaState = jurisdiction != null ? jurisdiction.getState() : null;
        DriverHistory.Builder builder = super.buildDriverHistory(eventType).setRelatedUuid(relatedUuid).setLocation(this.location).setNote(this.note).setIftaState(iftaState).setDriverEdited(this.driverEdited).setOdometerKm(this.odometerKm).setLatitude(this.latitude).setLongitude(this.longitude).setOdometerSource(this.odometerSource).setGpsSource(this.gpsSource).setEditReasonCode(this.reasonCode);
        // A value of exactly 0 counts as not supplied, so the builder keeps its own vbus odometer.
        if (this.vbusOdometerKm != 0.0D) {
            builder.setVbusOdometerKm(this.vbusOdometerKm);
        }

        // A physical odometer of 0 leaves the builder's value in place.
        if (this.physicalOdometerKm != 0.0D) {
            builder.setPhysicalOdometerKm(this.physicalOdometerKm);
        }

        // If the 15-argument constructor is passed -1, this matches the default and no engine
        // hours are set. Any other value sets a zero-length Duration.
        if (!Objects.equals(this.duration, -1D))
            builder.setEngineHours(new Duration(0L));

        return builder;
    }

    @Override
    public IDriverHistory logDriverEvent() {
        // The flag is cleared before recording, so it is already off even if recording or service
        // logging throws.
        this.getUserPreferences().setYardMoves(false);
        return super.logDriverEvent();
    }

    public ClearYardMovesEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location, String note, boolean driverEdited, String reasonCode, GpsSource gpsSource, double latitude, double longitude, double odometerKm, double physicalOdometerKm, double vbusOdometerKm, String odometerSource) {
        // Leaves duration at the -1 marker.
        this(userSession, vbusData, eventTime, location, note, driverEdited, reasonCode, gpsSource, latitude, longitude, odometerKm, odometerSource);
        this.physicalOdometerKm = physicalOdometerKm;
        this.vbusOdometerKm = vbusOdometerKm;
    }

    public ClearYardMovesEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location, String note, boolean driverEdited, String reasonCode, GpsSource gpsSource, double latitude, double longitude, double odometerKm, double physicalOdometerKm, double vbusOdometerKm, String odometerSource, double duration) {
        this(userSession, vbusData, eventTime, location, note, driverEdited, reasonCode, gpsSource, latitude, longitude, odometerKm, odometerSource);
        this.physicalOdometerKm = physicalOdometerKm;
        this.vbusOdometerKm = vbusOdometerKm;
        this.duration = duration;
    }

    public ClearYardMovesEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, String location, String note, boolean driverEdited, String reasonCode, GpsSource gpsSource, double latitude, double longitude, double odometerKm, String odometerSource) {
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
        // -1 is the no-duration marker checked in buildDriverHistory.
        this.duration = -1.0D;
    }
}
