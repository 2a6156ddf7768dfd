package com.solnonia.model;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * This adds calculation state to a history record: the calc, a violation, intervals, breaks and
 * remaining time. All of it can be set after creation.
 */
public interface IDriverHos extends IDriverHistory {

    double getHours();

    boolean isWithinLimit();

    Interval getInterval();

    ICalc getCalc();

    Duration getRemaining();

    DateTime getReferenceTime();

    boolean isViolation();

    List<Interval> getIntervals();

    void setCalc(ICalc calc);

    void setViolation(IDriverViolation violation);

    void addInterval(Interval interval);

    boolean isCompliant();

    List<Interval> getBreaks();

    IDriverHistory getPreviousRecord();

    Duration getRestDuration();

    boolean isDriving();

    Duration getCycleDuration();

    DateTime getWindowStart();

    IDriverViolation getViolation();

    void setRemaining(Duration remaining);

    void setIntervals(List<Interval> intervals);

    void setCycleDuration(Duration cycleDuration);

    void setBreaks(List<Interval> breaks);

    void setCompliant(boolean isCompliant);

    void setDriving(boolean isDriving);

    void setHours(double hours);

    void setWindowStart(DateTime windowStart);

    void setWithinLimit(boolean withinLimit);

    /**
     * This takes a point in time, so its result can differ from getDuration.
     */
    Duration getDurationAt(DateTime date);

    void setReferenceTime(DateTime referenceTime);

}
