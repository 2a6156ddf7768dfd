/*
 * Holds the hours-of-service state for one driver history record. It wraps an IDriverHistory
 * through DriverHistoryWrapper and adds mutable per-record values such as odometer, engine hours,
 * yard-move and personal-use spans, the next violation and a calculation object. Callers fill
 * these through setters after construction. calculateDurationAt then measures the record from its
 * event time to an end chosen against endTimestamp, removing exempt agricultural time when the
 * flag is set. equals and hashCode combine the wrapped history with a subset of these fields.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.DrivingIntervals;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.util.DriverHistoryWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class DriverHos extends DriverHistoryWrapper implements IDriverHos {
    private double accumulatedOdometerKm;
    private Interval agriculturalOperationInterval;
    private DateTime lastStateBorderCrossedTimestamp;
    private boolean isPersonalConveyance;
    private List<Interval> personalUseSpanList;
    private boolean isYardMoves;
    private List<Interval> yardMovesSpanList;
    private IDriverViolation nextViolation;
    private Duration elapsedEngineHours;
    /**
     * Starts at -1 and in this class is written only through setVersion.
     */
    private long endHistoryId;
    private boolean isAgricultureException;
    private ICalc calc;
    private Duration canDoubleDip;
    /**
     * The constructor does not set this, so it stays null until setEndTimestamp is called; both
     * duration methods read it.
     */
    private DateTime endTimestamp;

    /**
     * Defaults let the getters return usable values right away: zero engine hours, a Calc from a
     * builder given no options, a zero-length agricultural interval at the epoch, and two empty
     * mutable span lists. nextViolation, canDoubleDip and the border timestamp stay null.
     */
    public DriverHos(IDriverHistory history) {
        super(history);
        this.elapsedEngineHours = Duration.ZERO;
        this.endHistoryId = -1;
        this.calc = new Calc.Builder().build();
        this.agriculturalOperationInterval = new Interval(0, 0);
        this.yardMovesSpanList = new ArrayList();
        this.personalUseSpanList = new ArrayList();
    }

    @Override
    public double getAccumulatedOdometerKm() {
        return this.accumulatedOdometerKm;
    }

    @Override
    public void setAccumulatedOdometerKm(double accumulatedOdometerKm) {
        this.accumulatedOdometerKm = accumulatedOdometerKm;
    }

    @Override
    public boolean isAgricultureException() {
        return this.isAgricultureException;
    }

    @Override
    public void setAgricultureException(boolean isAgricultureException) {
        this.isAgricultureException = isAgricultureException;
    }

    @Override
    public Interval getAgriculturalOperationInterval() {
        return this.agriculturalOperationInterval;
    }

    @Override
    public void setAgriculturalOperationInterval(Interval interval) {
        this.agriculturalOperationInterval = interval;
    }

    @Override
    public ICalc getCalc() {
        return this.calc;
    }

    @Override
    public void setCalc(ICalc calc) {
        this.calc = calc;
    }

    @Override
    public Duration getCanDoubleDip() {
        return this.canDoubleDip;
    }

    @Override
    public void setCanDoubleDip(Duration canDoubleDip) {
        this.canDoubleDip = canDoubleDip;
    }

    @Override
    public Duration getElapsedEngineHours() {
        return this.elapsedEngineHours;
    }

    @Override
    public void setElapsedEngineHours(Duration elapsedEngineHours) {
        this.elapsedEngineHours = elapsedEngineHours;
    }

    @Override
    public DateTime getEndTimestamp() {
        return this.endTimestamp;
    }

    @Override
    public void setEndTimestamp(DateTime endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @Override
    public DateTime getLastStateBorderCrossedTimestamp() {
        return this.lastStateBorderCrossedTimestamp;
    }

    @Override
    public void setLastStateBorderCrossedTimestamp(DateTime lastStateBorderCrossedTimestamp) {
        this.lastStateBorderCrossedTimestamp = lastStateBorderCrossedTimestamp;
    }

    @Override
    public IDriverViolation getNextViolation() {
        return this.nextViolation;
    }

    @Override
    public void setNextViolation(IDriverViolation nextViolation) {
        this.nextViolation = nextViolation;
    }

    @Override
    public boolean isPersonalConveyance() {
        return this.isPersonalConveyance;
    }

    @Override
    public void setPersonalConveyance(boolean isPersonalConveyance) {
        this.isPersonalConveyance = isPersonalConveyance;
    }

    /**
     * Returns the live list, so callers that add spans to it change this object directly.
     */
    @Override
    public List<Interval> getPersonalUseSpanList() {
        return this.personalUseSpanList;
    }

    /**
     * Replaces the list reference rather than copying its contents.
     */
    @Override
    public void setPersonalUseSpanList(List<Interval> personalUseSpanList) {
        this.personalUseSpanList = personalUseSpanList;
    }

    @Override
    public boolean isYardMoves() {
        return this.isYardMoves;
    }

    @Override
    public void setYardMoves(boolean isYardMoves) {
        this.isYardMoves = isYardMoves;
    }

    @Override
    public List<Interval> getYardMovesSpanList() {
        return this.yardMovesSpanList;
    }

    @Override
    public void setYardMovesSpanList(List<Interval> yardMovesSpanList) {
        this.yardMovesSpanList = yardMovesSpanList;
    }

    /**
     * The interface calls this a version, but the value goes into endHistoryId.
     */
    @Override
    public void setVersion(long endHistoryId) {
        this.endHistoryId = endHistoryId;
    }

    /**
     * The end instant is whatever TimeUtils.earlierOf picks between time and endTimestamp. If it
     * picks the earlier one, asking for 11:00 on a record running 08:00 to 10:00 gives 2 hours.
     */
    @Override
    public Duration calculateDurationAt(DateTime time) {
        DateTime endTime = TimeUtils.earlierOf(time, getEndTimestamp());
        Duration duration = new Duration(getEventTime(), endTime);
        // When set, the plain duration is discarded and replaced by
        // DrivingIntervals.excludeExemptDuration over the same start and end, with this object
        // passed in.
        if (isAgricultureException()) {
            // Agricultural operations time is excluded from the duration
            duration = DrivingIntervals.excludeExemptDuration(this, new Interval(getEventTime(), endTime));
        }
        return duration;
    }

    @Override
    public Duration calculateDurationToEnd() {
        return calculateDurationAt(getEndTimestamp());
    }

    /**
     * Both conditions must hold: the record status equals RecordStatus.Active and the event type
     * reports itself as a duty status; either failing gives false.
     */
    @Override
    public boolean isStatusActive() {
        return RecordStatus.Active.equals(getRecordStatus()) && getEventType().isDutyStatus();
    }

    /**
     * The wrapped history (via super.equals), odometer, engine hours, end timestamp, both flags
     * and calc are compared. Span lists, next violation, agricultural fields, canDoubleDip, the
     * border timestamp and endHistoryId are not compared, so objects that differ only in those
     * fields are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DriverHos)) {
            return false;
        }
        EqualsBuilder equalsBuilder = new EqualsBuilder().appendSuper(super.equals(o)).append(this.accumulatedOdometerKm, ((DriverHos)o).getAccumulatedOdometerKm()).append(this.elapsedEngineHours, ((DriverHos)o).getElapsedEngineHours()).append(this.endTimestamp, ((DriverHos)o).endTimestamp).append(this.isPersonalConveyance, ((DriverHos)o).isPersonalConveyance()).append(this.isYardMoves, ((DriverHos)o).isYardMoves()).append(this.calc, ((DriverHos)o).getCalc());
        return equalsBuilder.isEquals();
    }

    /**
     * Uses the same fields and super hash as equals. A field added to one method must be added to
     * the other, so that equal objects keep equal hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).appendSuper(super.hashCode()).append(this.accumulatedOdometerKm).append(this.elapsedEngineHours).append(this.endTimestamp).append(this.isPersonalConveyance).append(this.isYardMoves).append(this.calc).toHashCode();
    }
}
