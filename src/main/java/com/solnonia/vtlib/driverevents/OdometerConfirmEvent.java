package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark recorded when the driver confirms the odometer; the confirmed odometer comes in with the
 * vbus data.
 */
public class OdometerConfirmEvent extends DriverEvent {

    public OdometerConfirmEvent(IUserSession userSession, VbusData vbusData, String note, DateTime eventTime) {
        super(userSession, vbusData, note, eventTime);
    }
}
