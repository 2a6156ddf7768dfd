package com.solnonia.vtlib.driverevents;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark entered by or for the driver. The note is the remark text; a location or odometer given
 * here replaces the one the recorder would take.
 */
public class DriverEvent extends BaseLogEvent {

    private final String note;
    private final String location;
    private final Double odometer;

    public DriverEvent(IUserSession userSession, VbusData vbusData, String note, DateTime eventTime) {
        this(userSession, vbusData, note, null, eventTime, null);
    }

    public DriverEvent(IUserSession userSession, VbusData vbusData, String note, DateTime eventTime, Double odometer) {
        this(userSession, vbusData, note, null, eventTime, odometer);
    }

    public DriverEvent(IUserSession userSession, VbusData vbusData, String note, String location, DateTime eventTime, Double odometer) {
        super(userSession, vbusData, eventTime);
        this.note = note;
        this.location = location;
        this.odometer = odometer;
    }

    @Override
    protected EventType getEventType() {
        return EventType.Remark;
    }

    @Override
    protected DriverHistory.Builder buildDriverHistory(EventType eventType) {
        DriverHistory.Builder builder = super.buildDriverHistory(eventType).setNote(note);
        if (location != null)
            builder.setLocation(location);
        // An odometer of 0 means none was given
        if (odometer != null && odometer != 0)
            builder.setOdometerKm(odometer);
        return builder;
    }
}
