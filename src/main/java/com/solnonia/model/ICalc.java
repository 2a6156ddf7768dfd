package com.solnonia.model;

import java.util.SortedSet;

import org.joda.time.DateTime;

/**
 * Results of an hours-of-service calculation for one driver history record: the reset times,
 * the violations found and the warnings of violations still to come.
 */
public interface ICalc {

    DateTime getBreakResetTimestamp();
    DateTime getCycleResetTimestamp();
    DateTime getShiftResetTimestamp();
    SortedSet<IDriverViolation> getViolations();
    SortedSet<IDriverWarning> getWarnings();
    long getDriverHistoryId();
    void setDriverHistoryId(long driverHistoryId);
    long getUserId();

    /**
     * Like equals, but without the warnings.
     */
    boolean equalsIgnoringWarnings(ICalc other);
}
