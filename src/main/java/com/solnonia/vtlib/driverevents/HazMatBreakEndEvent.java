/*
 * Makes the remark that ends a HazMat in-attendance break; its note is the companion prefix alone,
 * recorded at the given time.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark ending a HazMat in-attendance break.
 */
public class HazMatBreakEndEvent extends DriverEvent {

    /**
     * Single shared companion exposing the note text without an event instance.
     */
    public static final HazMatBreakEndEventCompanion Companion = new HazMatBreakEndEventCompanion();

    public static final class HazMatBreakEndEventCompanion {
        private HazMatBreakEndEventCompanion() {
        }

        public String getNotePrefix() {
            return "Ending HazMat 30 Minute In-attendance Break";
        }
    }

    public HazMatBreakEndEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        // No location or odometer is passed, so DriverEvent sets neither on the history entry.
        super(userSession, vbusData, Companion.getNotePrefix(), eventTime);
    }
}
