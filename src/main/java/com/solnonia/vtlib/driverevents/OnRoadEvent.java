/*
 * Makes a remark at the given time whose note is exactly the companion's prefix, 'On Road'.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark marking that the vehicle is back on public roads.
 */
public class OnRoadEvent extends DriverEvent {

    /**
     * Single shared companion exposing the note text without an event instance.
     */
    public static final OnRoadEventCompanion Companion = new OnRoadEventCompanion();

    public static final class OnRoadEventCompanion {
        private OnRoadEventCompanion() {
        }

        public String getNotePrefix() {
            return "On Road";
        }
    }

    public OnRoadEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        // No location or odometer is passed, so DriverEvent sets neither on the history entry.
        super(userSession, vbusData, Companion.getNotePrefix(), eventTime);
    }
}
