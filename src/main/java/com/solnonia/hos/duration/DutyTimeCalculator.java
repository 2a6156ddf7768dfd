/*
 * Splits the time between beginTime and endTime into drive, off-duty, on-duty, sleeper and
 * waiting-at-site totals, working from a list of duty status events. The constructor does all the
 * work in one pass, carrying the status set by the last counted event. Each time a later event
 * inside the window arrives, the elapsed span is added to the bucket of the carried status. Events
 * before the window only set the starting status, and the walk stops at the first event after
 * endTime, so the list must be in time order. The getters only read the totals fixed at
 * construction.
 */
package com.solnonia.hos.duration;

import com.solnonia.hos.util.DrivingIntervals;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public final class DutyTimeCalculator {

    private final Duration driveTime;
    private final Duration offDutyTime;
    private final Duration onDutyTime;
    private final Duration sleepTime;
    private final Duration waitingAtWellSiteTime;
    /**
     * When true, every event type passes through simplifyEventType, so the Driving, Sleeper and
     * WaitingAtSite branches are never taken and those three totals stay zero.
     */
    private final boolean useSimplifiedStatus;

    /**
     * Delegates with useSimplifiedStatus false, so each status keeps its own bucket.
     */
    public DutyTimeCalculator(List<? extends IDriverHos> historyList, DateTime beginTime, DateTime endTime) {
        this(historyList, beginTime, endTime, false);
    }

    /**
     * historyList must hold at least one element, because List.get(0) throws on an empty list.
     */
    public DutyTimeCalculator(List<? extends IDriverHos> historyList, DateTime beginTime, DateTime endTime, boolean useSimplifiedStatus) {
        this.useSimplifiedStatus = useSimplifiedStatus;

        Duration totalDriveTime = Duration.ZERO;
        Duration totalOffDutyTime = Duration.ZERO;
        Duration totalOnDutyTime = Duration.ZERO;
        Duration totalSleepTime = Duration.ZERO;
        Duration totalWaitingAtWellSiteTime = Duration.ZERO;
        // The first entry seeds the carried status before the active/deleted filter is applied, so
        // it governs the opening span when no active event lies before beginTime.
        IDriverHos beginEvent = historyList.get(0);
        EventType beginEventType = simplifyEventType(beginEvent.getEventType());
        // The first counted span starts at beginTime, not at the event that set the status, so
        // time before the window is never counted.
        DateTime timestampOfPreviousEvent = beginTime;
        for (IDriverHos h : historyList) {
            // Inactive or deleted records neither change the carried status nor close a span.
            if (h.getRecordStatus() != RecordStatus.Active || h.getDeletedAt() != null) {
                continue;
            }
            DateTime timestampOfThisEvent = h.getEventTime();
            // An event before the window only replaces the carried status, so the last such event
            // decides what the span from beginTime is counted as.
            if (timestampOfThisEvent.isBefore(beginTime)) {
                beginEventType = simplifyEventType(h.getEventType());
                beginEvent = h;
            } else if (timestampOfThisEvent.isAfter(endTime)) {
                break;
            } else {
                // Boundaries inside the window are floored to the minute, so 09:15:40 becomes
                // 09:15:00, and the floored value also becomes the next span start.
                timestampOfThisEvent = TimeUtils.truncateToMinute(timestampOfThisEvent);
                // The span is charged to the carried beginEvent, the status in force during it.
                // The amount counted is whatever DrivingIntervals.excludeExemptDuration returns
                // for that event and interval.
                Duration duration = DrivingIntervals.excludeExemptDuration(beginEvent, new Interval(timestampOfPreviousEvent, timestampOfThisEvent));

                // Branch order matters: personal conveyance moves any status to off duty, and the
                // yard moves flag sends any status to on duty, so each flag is tested alongside
                // the plain status. A status that matches no branch adds to no total.
                if (beginEventType == EventType.Driving && !beginEvent.isPersonalConveyance() && !beginEvent.isYardMoves()) {
                    totalDriveTime = totalDriveTime.plus(duration);
                } else if ((beginEventType.isOffDutyOrPersonal() || beginEvent.isPersonalConveyance()) && !beginEvent.isYardMoves()) {
                    totalOffDutyTime = totalOffDutyTime.plus(duration);
                } else if (beginEventType == EventType.Sleeper && !beginEvent.isYardMoves()) {
                    totalSleepTime = totalSleepTime.plus(duration);
                } else if (beginEventType.isOnDutyOrYardMoves() || beginEvent.isYardMoves()) {
                    totalOnDutyTime = totalOnDutyTime.plus(duration);
                } else if (beginEventType == EventType.WaitingAtSite) {
                    totalWaitingAtWellSiteTime = totalWaitingAtWellSiteTime.plus(duration);
                }

                // Remarks close a span but never replace the carried status, so the status in
                // force before a remark keeps accruing across it.
                EventType e = h.getEventType();
                if (e != EventType.Remark) {
                    beginEventType = simplifyEventType(e);
                    beginEvent = h;
                }
                // The next span starts where this one ended, so consecutive spans neither overlap
                // nor leave gaps.
                timestampOfPreviousEvent = timestampOfThisEvent;
            }
        }

        // Charges the tail, from the last boundary (or from beginTime if no boundary fell in the
        // window) to endTime, to the carried status with the same branch rules. Example: Driving
        // at 07:30, OnDuty at 09:15:40 and a window of 08:00 to 10:00 give 1 h 15 min drive and 45
        // min on duty, before exempt time is removed.
        Duration duration = DrivingIntervals.excludeExemptDuration(beginEvent, new Interval(timestampOfPreviousEvent, endTime));
        if (beginEventType == EventType.Driving && (!beginEvent.isPersonalConveyance() && !beginEvent.isYardMoves())) {
            totalDriveTime = totalDriveTime.plus(duration);
        } else if ((beginEventType.isOffDutyOrPersonal() || beginEvent.isPersonalConveyance()) && !beginEvent.isYardMoves()) {
            totalOffDutyTime = totalOffDutyTime.plus(duration);
        } else if (beginEventType == EventType.Sleeper && !beginEvent.isYardMoves()) {
            totalSleepTime = totalSleepTime.plus(duration);
        } else if (beginEventType.isOnDutyOrYardMoves() || beginEvent.isYardMoves()) {
            totalOnDutyTime = totalOnDutyTime.plus(duration);
        } else if (beginEventType == EventType.WaitingAtSite) {
            totalWaitingAtWellSiteTime = totalWaitingAtWellSiteTime.plus(duration);
        }

        driveTime = totalDriveTime;
        offDutyTime = totalOffDutyTime;
        sleepTime = totalSleepTime;
        onDutyTime = totalOnDutyTime;
        waitingAtWellSiteTime = totalWaitingAtWellSiteTime;
    }

    public final Duration getDriveTime() {
        return this.driveTime;
    }

    public final Duration getOffDutyTime() {
        return this.offDutyTime;
    }

    public final Duration getOnDutyTime() {
        return this.onDutyTime;
    }

    public final Duration getSleepTime() {
        return this.sleepTime;
    }

    public final Duration getWaitingAtWellSiteTime() {
        return this.waitingAtWellSiteTime;
    }

    /**
     * Sum of the five buckets. Time under a status that matches no bucket, or time removed as
     * exempt, is not included, so the result can be shorter than the window.
     */
    public final Duration getTotalTime() {
        return this.driveTime.plus(this.offDutyTime).plus(this.onDutyTime).plus(this.sleepTime).plus(this.waitingAtWellSiteTime);
    }

    // With the simplified status, driving counts as on duty and sleeper or waiting as off duty.
    private EventType simplifyEventType(EventType e) {
        // Types other than Driving, WaitingAtSite and Sleeper pass through unchanged in either
        // mode.
        return !useSimplifiedStatus ? e : (e == EventType.Driving ? EventType.OnDuty
                                                                  : (e == EventType.WaitingAtSite || e == EventType.Sleeper ? EventType.OffDuty
                                                                                                                             : e));
    }
}
