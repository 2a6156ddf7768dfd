/*
 * Extends a driver history record with hours-of-service calculation state. This covers an attached
 * ICalc, the accumulated odometer, exception and special-driving flags with their interval lists,
 * and the next violation. It computes durations at a given time or to its end, and exposes the
 * wrapped IDriverHistory through getHistory.
 */
package com.solnonia.model;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public interface IDriverHos extends IDriverHistory {
    ICalc getCalc();

    void setCalc(ICalc calc);


    double getAccumulatedOdometerKm();
    void setAccumulatedOdometerKm(double accumulatedOdometerKm);
    boolean isAgricultureException();
    void setAgricultureException(boolean isAgricultureException);
    Interval getAgriculturalOperationInterval();
    void setAgriculturalOperationInterval(Interval interval);
    Duration getCanDoubleDip();
    void setCanDoubleDip(Duration canDoubleDip);
    Duration getElapsedEngineHours();
    void setElapsedEngineHours(Duration elapsedEngineHours);
    DateTime getEndTimestamp();
    void setEndTimestamp(DateTime endTimestamp);
    DateTime getLastStateBorderCrossedTimestamp();
    void setLastStateBorderCrossedTimestamp(DateTime lastStateBorderCrossedTimestamp);
    IDriverViolation getNextViolation();
    void setNextViolation(IDriverViolation nextViolation);
    boolean isPersonalConveyance();
    void setPersonalConveyance(boolean isPersonalConveyance);
    /**
     * Personal-use and yard-move spans are each held as a List of Joda Intervals, separate from
     * their boolean flags.
     */
    List<Interval> getPersonalUseSpanList();
    void setPersonalUseSpanList(List<Interval> personalUseSpanList);
    boolean isYardMoves();
    void setYardMoves(boolean isYardMoves);
    List<Interval> getYardMovesSpanList();
    void setYardMovesSpanList(List<Interval> yardMovesSpanList);
    void setVersion(long endHistoryId);
    Duration calculateDurationAt(DateTime time);
    Duration calculateDurationToEnd();
    boolean isStatusActive();
    IDriverHistory getHistory();

    /** True when the record's calc holds a violation. */
    default boolean hasViolation() {
        // getCalc can return null, so it is checked before reading violations. A calc with an
        // empty violation set also gives false.
        ICalc calc = getCalc();
        return calc != null && !calc.getViolations().isEmpty();
    }
}
