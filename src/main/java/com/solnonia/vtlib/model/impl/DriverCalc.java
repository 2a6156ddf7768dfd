/*
 * Wraps an ICalc and forwards each of its ICalc methods to it, adding getParentCalc to expose the
 * wrapped object.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverCalc;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;

import java.io.Serializable;
import java.util.SortedSet;

import org.joda.time.DateTime;

public class DriverCalc extends Model implements IDriverCalc, Serializable {
    private final ICalc calc;

    /**
     * The wrapped calc is not null-checked here, so a null argument surfaces as a
     * NullPointerException on the first forwarded call.
     */
    public DriverCalc(ICalc calc) {
        this.calc = calc;
    }

    @Override
    public ICalc getParentCalc() {
        return calc;
    }

    @Override
    public DateTime getBreakResetTimestamp() {
        return calc.getBreakResetTimestamp();
    }

    @Override
    public DateTime getCycleResetTimestamp() {
        return calc.getCycleResetTimestamp();
    }

    @Override
    public DateTime getShiftResetTimestamp() {
        return calc.getShiftResetTimestamp();
    }

    @Override
    public long getDriverHistoryId() {
        return calc.getDriverHistoryId();
    }

    /**
     * Writes through to the wrapped calc, so the change is seen by anyone else holding that ICalc.
     */
    @Override
    public void setDriverHistoryId(long driverHistoryId) {
        calc.setDriverHistoryId(driverHistoryId);
    }

    @Override
    public SortedSet<IDriverViolation> getViolations() {
        return calc.getViolations();
    }

    @Override
    public SortedSet<IDriverWarning> getWarnings() {
        return calc.getWarnings();
    }

    @Override
    public long getUserId() {
        return calc.getUserId();
    }

    /**
     * Compares the wrapped calc against other, not this wrapper, so the result is exactly what the
     * wrapped calc's own method returns.
     */
    @Override
    public boolean equalsIgnoringWarnings(ICalc other) {
        return calc.equalsIgnoringWarnings(other);
    }
}
