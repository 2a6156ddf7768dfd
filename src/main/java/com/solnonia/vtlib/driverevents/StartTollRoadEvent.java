/*
 * Makes a remark at the given time whose note is exactly the companion's prefix, 'Start Toll
 * Road'.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark marking the start of toll road driving.
 */
public class StartTollRoadEvent extends DriverEvent {

    /**
     * Single shared companion exposing the note text without an event instance.
     */
    public static final StartTollRoadEventCompanion Companion = new StartTollRoadEventCompanion();

    public static final class StartTollRoadEventCompanion {
        private StartTollRoadEventCompanion() {
        }

        public String getNotePrefix() {
            return "Start Toll Road";
        }
    }

    public StartTollRoadEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        // No location or odometer is passed, so DriverEvent sets neither on the history entry.
        super(userSession, vbusData, Companion.getNotePrefix(), eventTime);
    }
}
