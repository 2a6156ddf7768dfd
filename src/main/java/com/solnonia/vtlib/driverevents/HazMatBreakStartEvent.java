/*
 * Makes the remark that opens a HazMat in-attendance break, its note the companion prefix alone;
 * its text differs from the ending remark's only in its first word.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark starting a HazMat in-attendance break; the algorithm counts the break from it.
 */
public class HazMatBreakStartEvent extends DriverEvent {

    /**
     * Single shared companion exposing the note text without an event instance.
     */
    public static final HazMatBreakStartEventCompanion Companion = new HazMatBreakStartEventCompanion();

    public static final class HazMatBreakStartEventCompanion {
        private HazMatBreakStartEventCompanion() {
        }

        public String getNotePrefix() {
            return "Beginning HazMat 30 Minute In-attendance Break";
        }
    }

    public HazMatBreakStartEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        // No location or odometer is passed, so DriverEvent sets neither on the history entry.
        super(userSession, vbusData, Companion.getNotePrefix(), eventTime);
    }
}
