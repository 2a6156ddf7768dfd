/*
 * Builds a remark whose note names the jurisdiction left and the one entered, using their string
 * forms, and passes session, vbus data and time on to DriverEvent.
 */
package com.solnonia.vtlib.driverevents;

import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;

import org.joda.time.DateTime;

/**
 * Remark recording that the vehicle crossed from one state or province into another.
 */
public class BorderCrossingEvent extends DriverEvent {

    /**
     * Single shared companion through which the note prefix is read without an event instance.
     */
    public static final BorderCrossingEventCompanion Companion = new BorderCrossingEventCompanion();

    public static final class BorderCrossingEventCompanion {
        private BorderCrossingEventCompanion() {
        }

        public String getNotePrefix() {
            return "Crossed from ";
        }
    }

    public BorderCrossingEvent(IUserSession userSession, VbusData vbusData, DateTime eventTime, IftaJurisdiction newJurisdiction, IftaJurisdiction oldJurisdiction) {
        // The old jurisdiction comes first: jurisdictions printing as OH (old) and IN (new) give
        // the note 'Crossed from OH to IN'.
        super(userSession, vbusData, Companion.getNotePrefix() + oldJurisdiction + " to " + newJurisdiction, eventTime);
    }
}
