/*
 * Driver event that always records the Driving type; history building, recording and the data
 * collection entry all come from DriverEvent.
 */
package com.solnonia.vtlib.odometer.event;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

public final class DrivingEvent extends DriverEvent {

    @Override
    public EventType getEventType() {
        return EventType.Driving;
    }

    public DrivingEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super(userSession, vbusData, eventTime);
    }
}
