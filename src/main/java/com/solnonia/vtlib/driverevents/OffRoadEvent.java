/*
 * Makes a remark at the given time whose note is exactly the companion's prefix, 'Off Road'.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark marking that the vehicle left public roads.
 */
public class OffRoadEvent extends DriverEvent {

    /**
     * Single shared companion exposing the note text without an event instance.
     */
    public static final OffRoadEventCompanion Companion = new OffRoadEventCompanion();

    public static final class OffRoadEventCompanion {
        private OffRoadEventCompanion() {
        }

        public String getNotePrefix() {
            return "Off Road";
        }
    }

    public OffRoadEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        // No location or odometer is passed, so DriverEvent sets neither on the history entry.
        super(userSession, vbusData, Companion.getNotePrefix(), eventTime);
    }
}
