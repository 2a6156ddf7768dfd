/*
 * Makes a remark with the constant note 'FMCSA driving rules', passing the caller's location and
 * odometer to DriverEvent, which applies a location only when non-null and an odometer only when
 * non-null and non-zero.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark confirming the FMCSA driving rules in the log.
 */
public class FmcsaDrivingRulesEvent extends DriverEvent {

    public FmcsaDrivingRulesEvent(IUserSession userSession, VbusData vbusData, String location, DateTime eventTime, Double odometer) {
        super(userSession, vbusData, "FMCSA driving rules", location, eventTime, odometer);
    }
}
