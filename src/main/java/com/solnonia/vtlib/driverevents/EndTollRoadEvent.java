/*
 * Makes a remark at the given time whose note is exactly the companion's prefix, 'End Toll Road'.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark marking the end of toll road driving.
 */
public class EndTollRoadEvent extends DriverEvent {

    /**
     * Single shared companion exposing the note text without an event instance.
     */
    public static final EndTollRoadEventCompanion Companion = new EndTollRoadEventCompanion();

    public static final class EndTollRoadEventCompanion {
        private EndTollRoadEventCompanion() {
        }

        public String getNotePrefix() {
            return "End Toll Road";
        }
    }

    public EndTollRoadEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        // No location or odometer is passed, so DriverEvent sets neither on the history entry.
        super(userSession, vbusData, Companion.getNotePrefix(), eventTime);
    }
}
