/*
 * Static helpers over a driver's hours-of-service record list, all reached through the Companion
 * singleton. The search methods jump near an instant with BaseHosAlgorithm index lookups, then
 * scan backward or forward for a record that passes their filters, returning -1 or null when none
 * does. The limit checks walk backward from a record's day index in the algorithm's list, summing
 * the durations of rest-type records until they reach a duty record, and compare the sum with a
 * limit taken from the day's drive limits. filterHistoryForRegulation trims the list to a time
 * range, and outside ELD mode it also hides system-generated remarks; hasChangeRequestBeforeDay
 * builds on it. The edit helpers gather every version of a record through hosAlg.getDriverHosList
 * keyed by its UUID.
 */
package com.solnonia.vtlib.util;

import android.text.TextUtils;

import com.solnonia.hos.BaseHosAlgorithm;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.driverevents.AuthenticationEvent;
import com.solnonia.vtlib.driverevents.BorderCrossingEvent;
import com.solnonia.vtlib.driverevents.EndTollRoadEvent;
import com.solnonia.vtlib.driverevents.HazMatBreakEndEvent;
import com.solnonia.vtlib.driverevents.HazMatBreakStartEvent;
import com.solnonia.vtlib.driverevents.OffRoadEvent;
import com.solnonia.vtlib.driverevents.OnRoadEvent;
import com.solnonia.vtlib.driverevents.StartTollRoadEvent;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.solnonia.hos.util.HosExceptionChecks;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Holds no state of its own; every helper lives on the nested Companion, so callers go through
 * HosHistoryUtils.Companion.
 */
public final class HosHistoryUtils {

    /**
     * The single shared instance, built through the marker constructor because the no-argument
     * constructor is private.
     */
    public final static Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this overload only delegates to the private constructor
         * so the outer class can create Companion.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Starts from the index that indexEndingAtOrBefore gives and walks down to the first
         * record that reports isActive and starts strictly before instant, so a record starting
         * exactly at instant is passed over. Example: if the lookup gives 2, records 2 and 1 are
         * inactive and record 0 is active and earlier, the result is 0.
         */
        public final int findLastIndexBefore(List<? extends IDriverHos> historyList, DateTime instant) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(instant, "instant");
            int end = BaseHosAlgorithm.indexEndingAtOrBefore((List) historyList, instant);
            // A negative start index means no record qualifies, so the scan is skipped and -1 is
            // returned.
            if (end >= 0) {
                for (int i = end; i >= 0; i--) {
                    IDriverHos driverHos = historyList.get(i);
                    if (driverHos.isActive() && driverHos.getEventTime().isBefore(instant)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Scans upward from indexAtOrBefore and returns the first record that is isActive, has a
         * non-zero duration to its end and starts strictly after instant. When findActiveOnly is
         * true the RecordStatus test is dropped and isActive is the only activity check; when it
         * is false the status must also be Active.
         */
        public final int findNextIndexAfter(List<? extends IDriverHos> historyList, DateTime instant, boolean findActiveOnly) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(instant, "instant");
            int start = BaseHosAlgorithm.indexAtOrBefore(historyList, instant);
            int last = historyList.size();
            if (start < last) {
                for (int i = start; i < last; i++) {
                    IDriverHos driverHos = historyList.get(i);
                    if (driverHos.isActive() && (Intrinsics.areEqual(driverHos.getRecordStatus(), RecordStatus.Active) || findActiveOnly) && !driverHos.calculateDurationToEnd().isEqual(Duration.ZERO) && driverHos.getEventTime().isAfter(instant)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Same backward walk as findLastIndexBefore, but each record must pass isValidRecord
         * instead of isActive.
         */
        public final int findLastValidIndexBefore(List<? extends IDriverHos> historyList, DateTime instant) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(instant, "instant");
            int end = BaseHosAlgorithm.indexEndingAtOrBefore((List) historyList, instant);
            if (end >= 0) {
                for (int i = end; i >= 0; i--) {
                    IDriverHos row = historyList.get(i);
                    if (isValidRecord(row) && row.getEventTime().isBefore(instant)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Forward counterpart of findLastValidIndexBefore, with the same findActiveOnly handling
         * and zero-duration skip as findNextIndexAfter.
         */
        public final int findNextValidIndexAfter(List<? extends IDriverHos> historyList, DateTime instant, boolean findActiveOnly) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(instant, "instant");
            int start = BaseHosAlgorithm.indexAtOrBefore(historyList, instant);
            int last = historyList.size();
            if (start < last) {
                for (int i = start; i < last; i++) {
                    IDriverHos row = historyList.get(i);
                    if (isValidRecord(row) && (Intrinsics.areEqual(row.getRecordStatus(), RecordStatus.Active) || findActiveOnly) && !row.calculateDurationToEnd().isEqual(Duration.ZERO) && row.getEventTime().isAfter(instant)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * All four tests must pass: Active status, an origin other than FromUnidentifiedDriver, a
         * localId above 0, and an event year after 1970. A record with localId 0, or an event
         * dated in 1970 itself, is therefore not valid.
         */
        public final boolean isValidRecord(IDriverHistory history) {
            Intrinsics.checkParameterIsNotNull(history, "history");
            return Intrinsics.areEqual(history.getRecordStatus(), RecordStatus.Active) && !Intrinsics.areEqual(history.getRecordOrigin(), RecordOrigin.FromUnidentifiedDriver) && history.getLocalId() > 0 && history.getEventTime().getYear() > 1970;
        }

        /**
         * Returns the record rather than its index. Unlike findNextIndexAfter, it does not check
         * isActive or duration; it needs only the status test (dropped when findActiveOnly is
         * true), a start strictly after instant, and a matching eventType. It returns null when no
         * record matches.
         */
        public final IDriverHos findFirstEventAfter(List<? extends IDriverHos> historyList, DateTime instant, boolean findActiveOnly, EventType eventType) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(instant, "instant");
            Intrinsics.checkParameterIsNotNull(eventType, "eventType");
            int start = BaseHosAlgorithm.indexAtOrBefore(historyList, instant);
            int last = historyList.size();
            if (start < last) {
                for (int i = start; i < last; i++) {
                    IDriverHos driverHos = historyList.get(i);
                    if ((Intrinsics.areEqual(driverHos.getRecordStatus(), RecordStatus.Active) || findActiveOnly) && driverHos.getEventTime().isAfter(instant) && Intrinsics.areEqual(driverHos.getEventType(), eventType)) {
                        return driverHos;
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Backs up from the record at or before historyTimestamp to the nearest isActive record.
         * The result is true only when that record is automatic Driving whose span strictly
         * contains historyTimestamp. Example: auto Driving at 10:00 with no end, historyTimestamp
         * 10:30 and instant 11:00 gives true; with instant 10:15 it gives false.
         */
        public final boolean isDrivingAcrossTime(List<? extends IDriverHos> historyList, DateTime historyTimestamp, DateTime instant) {
            IDriverHos driverHos;
            boolean driving;
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(historyTimestamp, "historyTimestamp");
            Intrinsics.checkParameterIsNotNull(instant, "instant");
            int i = BaseHosAlgorithm.indexAtOrBefore(historyList, historyTimestamp);
            // Steps down one index at a time and stops only on a record that reports isActive.
            while (true) {
                driverHos = historyList.get(i);
                if (driverHos.isActive()) {
                    break;
                }
                i--;
            }
            if (Intrinsics.areEqual(driverHos.getEventType(), EventType.Driving) && Intrinsics.areEqual(driverHos.getRecordOrigin(), RecordOrigin.Auto)) {
                // A missing end timestamp marks a record still in progress, so it is treated as
                // lasting until instant.
                DateTime time = driverHos.getEndTimestamp() != null ? driverHos.getEndTimestamp() : instant;
                driving = driverHos.getEventTime().isBefore(historyTimestamp) && time.isAfter(historyTimestamp);
            } else {
                driving = false;
            }
            return driving;
        }

        /**
         * The break clock shows the time left of a break in progress (break time span) only where the rule
         * has a rest break (not in Canada, not for passenger cargo or the exceptions that lift it) and
         * the driver is on that break; otherwise it counts down to the break.
         */
        public final boolean shouldShowBreakTimeLeft(IHosAlgorithm hosAlg) {
            // DateTime.now() is read once for each call, and a used span longer than zero means
            // some break time has already been counted.
            return HosExceptionChecks.requiresRestBreak(hosAlg.getCountry(), hosAlg.getDriverDaily(DateTime.now()))
                    && hosAlg.getBreakTimeSpan(DateTime.now()).used.isLongerThan(Duration.ZERO);
        }

        /**
         * True when the previous record is OffDuty with a note exactly equal to "Break Time", or
         * when the current record is the HazMat break-start remark. The note comparison is exact
         * and case-sensitive, and a null note does not match.
         */
        public final boolean isBreakCovered(IHosAlgorithm hosAlg) {
            Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
            IDriverHos lastHistoryDuty = hosAlg.getPreviousDriverHos();
            IDriverHos lastHistory = hosAlg.getDriverHos();
            return (Intrinsics.areEqual(lastHistoryDuty.getEventType(), EventType.OffDuty) && Intrinsics.areEqual("Break Time", lastHistoryDuty.getNote())) || isHazMatBreakRecord(lastHistory);
        }

        /**
         * Picks the records between beginTime and endTime, padded at the edges, keeps those that
         * touch the interval, and in non-ELD mode filters them further. The result keeps the input
         * order.
         */
        public final List<IDriverHos> filterHistoryForRegulation(List<? extends IDriverHos> historyList, DateTime beginTime, DateTime endTime, RegulationMode regulationMode) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(beginTime, "beginTime");
            Intrinsics.checkParameterIsNotNull(endTime, "endTime");
            Intrinsics.checkParameterIsNotNull(regulationMode, "regulationMode");
            // Widen the range to the nearest active, non-zero-duration records on both sides
            int i = BaseHosAlgorithm.indexAtOrBefore(historyList, beginTime);
            // The backward widening stops at index 0 even if that record is zero-length or
            // inactive.
            while (i > 0 && (historyList.get(i).calculateDurationToEnd().isEqual(Duration.ZERO) || !Intrinsics.areEqual(historyList.get(i).getRecordStatus(), RecordStatus.Active))) {
                i--;
            }
            // The forward scan moves past zero-length or inactive records; endIndex stops on the
            // first record with a duration and Active status, or at the list size. Because subList
            // excludes endIndex, that record is left out. Example: lookup 5, record 6 zero-length,
            // record 7 active with a duration gives endIndex 7, so candidates run up to 6.
            int lastIndex = BaseHosAlgorithm.indexEndingAtOrBefore((List) historyList, endTime);
            int endIndex;
            while (true) {
                endIndex = lastIndex + 1;
                if (endIndex >= historyList.size() || (!historyList.get(endIndex).calculateDurationToEnd().isEqual(Duration.ZERO) && Intrinsics.areEqual(historyList.get(endIndex).getRecordStatus(), RecordStatus.Active))) {
                    break;
                }
                lastIndex++;
            }
            // Joda rejects an interval whose end is before its start, so beginTime must not be
            // after endTime.
            Interval interval = new Interval(beginTime, endTime);
            Iterable candidates = historyList.subList(i, endIndex);
            // inRange is recomputed for every record and carries nothing over from the previous
            // one.
            boolean inRange = false;
            Collection inRangeRecords = new ArrayList();
            for (Object element : candidates) {
                IDriverHos hos = (IDriverHos) element;
                // Joda intervals include the start and exclude the end. A record is kept if it
                // starts inside the interval, ends strictly inside it, or spans all of it. A
                // record ending exactly at beginTime meets none of these tests and is dropped.
                boolean eventInInterval = interval.contains(hos.getEventTime());
                boolean overlapsInterval = hos.getEndTimestamp().isAfter(interval.getStart()) && hos.getEndTimestamp().isBefore(interval.getEnd());
                boolean coversInterval = new Interval(hos.getEventTime(), hos.getEndTimestamp()).contains(interval);
                if (eventInInterval || overlapsInterval || coversInterval) {
                    inRange = true;
                } else {
                    inRange = false;
                }
                if (inRange) {
                    inRangeRecords.add(element);
                }
            }
            List result = (List) inRangeRecords;
            // ELD mode returns every record that touches the interval, inactive ones included.
            if (Intrinsics.areEqual(regulationMode, RegulationMode.ELD)) {
                return result;
            }
            // Outside ELD mode, keep only active records and drop automatically generated remarks
            Iterable keptCandidates = result;
            Collection keptRecords = new ArrayList();
            // Inactive records are dropped and active non-Remark records are kept. An active
            // Remark is kept only if its note contains none of the twelve system markers below.
            // Each match is a case-sensitive substring test anywhere in the note, and a null note
            // on an active Remark fails the not-null check and throws.
            for (Object element : keptCandidates) {
                IDriverHos hos = (IDriverHos) element;
                boolean keep = false;
                if (Intrinsics.areEqual(hos.getRecordStatus(), RecordStatus.Active)) {
                    if (Intrinsics.areEqual(hos.getEventType(), EventType.Remark)) {
                        String note = hos.getNote();
                        Intrinsics.checkExpressionValueIsNotNull(note, "it.note");
                        if (!StringsKt.contains(note, "Pre-trip DVIR", false)) {
                            String note2 = hos.getNote();
                            Intrinsics.checkExpressionValueIsNotNull(note2, "it.note");
                            if (!StringsKt.contains(note2, "Switched vehicle", false)) {
                                String note3 = hos.getNote();
                                Intrinsics.checkExpressionValueIsNotNull(note3, "it.note");
                                if (!StringsKt.contains(note3, "Switched trailer", false)) {
                                    String note4 = hos.getNote();
                                    Intrinsics.checkExpressionValueIsNotNull(note4, "it.note");
                                    if (!StringsKt.contains(note4, BorderCrossingEvent.Companion.getNotePrefix(), false)) {
                                        String note5 = hos.getNote();
                                        Intrinsics.checkExpressionValueIsNotNull(note5, "it.note");
                                        if (!StringsKt.contains(note5, HazMatBreakStartEvent.Companion.getNotePrefix(), false)) {
                                            String note6 = hos.getNote();
                                            Intrinsics.checkExpressionValueIsNotNull(note6, "it.note");
                                            if (!StringsKt.contains(note6, HazMatBreakEndEvent.Companion.getNotePrefix(), false)) {
                                                String note7 = hos.getNote();
                                                Intrinsics.checkExpressionValueIsNotNull(note7, "it.note");
                                                if (!StringsKt.contains(note7, OffRoadEvent.Companion.getNotePrefix(), false)) {
                                                    String note8 = hos.getNote();
                                                    Intrinsics.checkExpressionValueIsNotNull(note8, "it.note");
                                                    if (!StringsKt.contains(note8, OnRoadEvent.Companion.getNotePrefix(), false)) {
                                                        String note9 = hos.getNote();
                                                        Intrinsics.checkExpressionValueIsNotNull(note9, "it.note");
                                                        if (!StringsKt.contains(note9, StartTollRoadEvent.Companion.getNotePrefix(), false)) {
                                                            String note10 = hos.getNote();
                                                            Intrinsics.checkExpressionValueIsNotNull(note10, "it.note");
                                                            if (!StringsKt.contains(note10, EndTollRoadEvent.Companion.getNotePrefix(), false)) {
                                                                String note11 = hos.getNote();
                                                                Intrinsics.checkExpressionValueIsNotNull(note11, "it.note");
                                                                if (!StringsKt.contains(note11, AuthenticationEvent.AuthenticationAction.DRIVER_AUTHENTICATE.getNote(), false)) {
                                                                    String note12 = hos.getNote();
                                                                    Intrinsics.checkExpressionValueIsNotNull(note12, "it.note");
                                                                    if (!StringsKt.contains(note12, AuthenticationEvent.AuthenticationAction.DRIVER_UNAUTHENTICATE.getNote(), false)) {
                                                                        keep = true;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        keep = true;
                    }
                }
                if (keep) {
                    keptRecords.add(element);
                }
            }
            // The kept records are copied into a new read-only list, so callers do not share
            // keptRecords.
            return CollectionsKt.toList(keptRecords);
        }

        /**
         * Compares the day index of the daily's start with the cycle index one calendar day later.
         * These are two different lookups on the algorithm, and plusDays keeps the same wall-clock
         * time across daylight-saving shifts.
         */
        public final boolean matchesNextDayCycle(IUserSession userSession, IDriverDaily daily) {
            Intrinsics.checkParameterIsNotNull(userSession, "userSession");
            Intrinsics.checkParameterIsNotNull(daily, "daily");
            IHosAlgorithm hosAlg = userSession.getHosAlgorithm();
            DateTime curTime = daily.getStartDateTime();
            DateTime tomorrowTime = curTime.plusDays(1);
            int curHosAlgIndex = hosAlg.getHosDayIndex(curTime);
            int nextHosAlgIndex = hosAlg.getCycleIndex(tomorrowTime);
            return curHosAlgIndex == nextHosAlgIndex;
        }

        /**
         * Only records with Active status contribute. A violation is added when its occurredAt
         * falls in the half-open interval. Each violation is then checked, and an empty rule name,
         * an empty reason or a null occurredAt throws IllegalArgumentException, which abandons the
         * call and discards everything gathered so far.
         */
        public final List<IDriverViolation> getViolationsInInterval(List<? extends IDriverHos> historyList, Interval interval) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(interval, "interval");
            List violations = new ArrayList();
            for (IDriverHos h : historyList) {
                if (Intrinsics.areEqual(h.getRecordStatus(), RecordStatus.Active)) {
                    ICalc calc = h.getCalc();
                    Intrinsics.checkExpressionValueIsNotNull(calc, "h.calc");
                    for (IDriverViolation v : calc.getViolations()) {
                        Intrinsics.checkExpressionValueIsNotNull(v, "v");
                        if (interval.contains(v.getOccurredAt())) {
                            violations.add(v);
                        }
                        if (TextUtils.isEmpty(v.getRuleName()) || TextUtils.isEmpty(v.getReason()) || v.getOccurredAt() == null) {
                            throw new IllegalArgumentException("Illegal violation error.");
                        }
                    }
                }
            }
            return violations;
        }

        /**
         * Returns false for a rest-type or PersonalUse record h, or for one under the agriculture
         * exception. Otherwise it sums the active rest records just before h's day index and
         * returns true once the sum reaches the break length. Example: break length 30 minutes,
         * preceded by OffDuty 20 and Sleeper 15 and then Driving, gives 35 ≥ 30, so true.
         */
        public final boolean isDriveLimitExceeded(IHosAlgorithm hosAlg, IDriverHos h) {
            Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
            Intrinsics.checkParameterIsNotNull(h, "h");
            EventType eventType = h.getEventType();
            if (Intrinsics.areEqual(eventType, EventType.OffDuty) || Intrinsics.areEqual(eventType, EventType.Sleeper) || Intrinsics.areEqual(eventType, EventType.WaitingAtSite) || Intrinsics.areEqual(eventType, EventType.PersonalUse) || h.isAgricultureException()) {
                return false;
            }
            IDriverDaily daily = hosAlg.getDriverDaily(h.getEventTime());
            IDriveLimits limits = daily.getDriveLimits(hosAlg.getCountry());
            Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(hosAlg.country)");
            Duration breakLength = limits.getBreakLength();
            Duration dutyTime = Duration.ZERO;
            // The walk starts one below the index the algorithm gives for h's event time and moves
            // toward the start of the list.
            for (int i = hosAlg.getHosDayIndex(h.getEventTime()) - 1; i >= 0; i--) {
                IDriverHos s = hosAlg.getHosList().get(i);
                // Zero-length records and records without Active status are skipped without ending
                // the walk.
                if (!s.calculateDurationToEnd().isEqual(Duration.ZERO)) {
                    Intrinsics.checkExpressionValueIsNotNull(s, "s");
                    if (Intrinsics.areEqual(s.getRecordStatus(), RecordStatus.Active)) {
                        if (Intrinsics.areEqual(s.getEventType(), EventType.OffDuty) || Intrinsics.areEqual(s.getEventType(), EventType.Sleeper) || Intrinsics.areEqual(s.getEventType(), EventType.WaitingAtSite) || s.isAgricultureException()) {
                            dutyTime = dutyTime.plus(new Duration(s.getEventTime(), s.getEndTimestamp()));
                        } else {
                            // The first active record that is not OffDuty, Sleeper, WaitingAtSite
                            // or agriculture-exempt ends the sum; PersonalUse is one such record.
                            break;
                        }
                    }
                }
            }
            // Reaching the break length exactly already counts, because only a strictly shorter
            // sum gives false.
            return !dutyTime.isShorterThan(breakLength);
        }

        /**
         * Has the same early returns as isDriveLimitExceeded, but compares against getRestLimit
         * and lets isNotDutyOrDriving decide which earlier records add to the sum. Example: rest
         * limit 10 hours with 6 hours Sleeper and 4 hours OffDuty before h, both passing
         * isNotDutyOrDriving, gives 10 ≥ 10, so true.
         */
        public final boolean isWindowLimitExceeded(IHosAlgorithm hosAlg, IDriverHos h) {
            Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
            Intrinsics.checkParameterIsNotNull(h, "h");
            EventType eventType = h.getEventType();
            if (Intrinsics.areEqual(eventType, EventType.OffDuty) || Intrinsics.areEqual(eventType, EventType.Sleeper) || Intrinsics.areEqual(eventType, EventType.WaitingAtSite) || Intrinsics.areEqual(eventType, EventType.PersonalUse) || h.isAgricultureException()) {
                return false;
            }
            IDriverDaily daily = hosAlg.getDriverDaily(h.getEventTime());
            IDriveLimits limits = daily.getDriveLimits(hosAlg.getCountry());
            Intrinsics.checkExpressionValueIsNotNull(limits, "daily.getDriveLimits(hosAlg.country)");
            Duration windowLimit = limits.getRestLimit();
            Duration dutyTime = Duration.ZERO;
            for (int i = hosAlg.getHosDayIndex(h.getEventTime()) - 1; i >= 0; i--) {
                IDriverHos s = hosAlg.getHosList().get(i);
                if (!s.calculateDurationToEnd().isEqual(Duration.ZERO)) {
                    Intrinsics.checkExpressionValueIsNotNull(s, "s");
                    if (Intrinsics.areEqual(s.getRecordStatus(), RecordStatus.Active)) {
                        EventType sEventType = s.getEventType();
                        Intrinsics.checkExpressionValueIsNotNull(sEventType, "s.eventType");
                        // The walk ends at the first active, non-zero record whose type fails
                        // isNotDutyOrDriving and that is not agriculture-exempt.
                        if (!sEventType.isNotDutyOrDriving() && !s.isAgricultureException()) {
                            break;
                        }
                        dutyTime = dutyTime.plus(new Duration(s.getEventTime(), s.getEndTimestamp()));
                    }
                }
            }
            return !dutyTime.isShorterThan(windowLimit);
        }

        /**
         * Only types for which isNotDutyOrDriving is false are checked; exempt records return
         * false. Unlike isDriveLimitExceeded, PersonalUse is summed here instead of ending the
         * walk, and the limit comes from getRestartLimitFor(daily).
         */
        public final boolean isCycleLimitExceeded(IHosAlgorithm hosAlg, IDriverHos h) {
            Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
            Intrinsics.checkParameterIsNotNull(h, "h");
            EventType eventType = h.getEventType();
            Intrinsics.checkExpressionValueIsNotNull(eventType, "h.eventType");
            if (!eventType.isNotDutyOrDriving()) {
                if (h.isAgricultureException()) {
                    return false;
                }
                IDriverDaily daily = hosAlg.getDriverDaily(h.getEventTime());
                IDriveLimits limits = daily.getDriveLimits(hosAlg.getCountry());
                // The restart limit depends on the daily as well as the country's limits.
                // Preceding rest is summed and compared with it using the same inclusive threshold
                // as the other limit checks.
                Duration restartLimit = limits.getRestartLimitFor(daily);
                Duration dutyTime = Duration.ZERO;
                for (int i = hosAlg.getHosDayIndex(h.getEventTime()) - 1; i >= 0; i--) {
                    IDriverHos s = hosAlg.getHosList().get(i);
                    if (!s.calculateDurationToEnd().isEqual(Duration.ZERO)) {
                        Intrinsics.checkExpressionValueIsNotNull(s, "s");
                        if (Intrinsics.areEqual(s.getRecordStatus(), RecordStatus.Active)) {
                            if (Intrinsics.areEqual(s.getEventType(), EventType.OffDuty) || Intrinsics.areEqual(s.getEventType(), EventType.Sleeper) || Intrinsics.areEqual(s.getEventType(), EventType.WaitingAtSite) || Intrinsics.areEqual(s.getEventType(), EventType.PersonalUse) || s.isAgricultureException()) {
                                dutyTime = dutyTime.plus(new Duration(s.getEventTime(), s.getEndTimestamp()));
                            } else {
                                break;
                            }
                        }
                    }
                }
                return !dutyTime.isShorterThan(restartLimit);
            }
            // Records whose type passes isNotDutyOrDriving are never checked against the cycle
            // limit.
            return false;
        }

        /**
         * Gets every version that shares driverHistory's UUID and scans from the highest index
         * down, returning the first one with Active status. Later positions in the list therefore
         * win. activeDriverHos is never reassigned, so the method returns null when no version is
         * active.
         */
        public final IDriverHos findLatestActiveEdit(IHosAlgorithm hosAlg, IDriverHos driverHistory) {
            Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
            Intrinsics.checkParameterIsNotNull(driverHistory, "driverHistory");
            List editHistory = hosAlg.getDriverHosList(driverHistory.getUuid());
            IDriverHos activeDriverHos = null;
            Intrinsics.checkExpressionValueIsNotNull(editHistory, "editHistory");
            Iterator<Integer> it = RangesKt.reversed(CollectionsKt.getIndices((Collection) editHistory)).iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                int i = ((IntIterator) it).nextInt();
                IDriverHos tempDriverHos = (IDriverHos) editHistory.get(i);
                Intrinsics.checkExpressionValueIsNotNull(tempDriverHos, "editHistory[i]");
                if (Intrinsics.areEqual(tempDriverHos.getRecordStatus(), RecordStatus.Active)) {
                    return (IDriverHos) editHistory.get(i);
                }
            }
            return activeDriverHos;
        }

        /**
         * Walks the ELD-filtered records from the day's start to timeToCheckUntil, newest index
         * first. It returns true at the first InactiveChangeRequested record whose underlying
         * history event is on or before the day of the daily's start.
         */
        public final boolean hasChangeRequestBeforeDay(IHosAlgorithm hosAlg, DateTime timeToCheckUntil, IDriverDaily daily) {
            Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
            Intrinsics.checkParameterIsNotNull(timeToCheckUntil, "timeToCheckUntil");
            Intrinsics.checkParameterIsNotNull(daily, "daily");
            List allHistoryList = hosAlg.getHosList();
            // The year and the day of year are compared. The list comes from the ELD-mode
            // filter because the non-ELD filter drops every inactive record, which would hide
            // InactiveChangeRequested entries.
            Intrinsics.checkExpressionValueIsNotNull(allHistoryList, "hosAlg.hosList");
            DateTime startOfDay = daily.getStartDateTime();
            Intrinsics.checkExpressionValueIsNotNull(startOfDay, "daily.toStartOfDay()");
            List historyList = filterHistoryForRegulation(allHistoryList, startOfDay, timeToCheckUntil, RegulationMode.ELD);
            Iterator<Integer> it = RangesKt.reversed(CollectionsKt.getIndices((Collection) historyList)).iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                int i = ((IntIterator) it).nextInt();
                if (Intrinsics.areEqual(((IDriverHos) historyList.get(i)).getRecordStatus(), RecordStatus.InactiveChangeRequested)) {
                    IDriverHistory history = ((IDriverHos) historyList.get(i)).getHistory();
                    Intrinsics.checkExpressionValueIsNotNull(history, "historyList[i].history");
                    DateTime eventTime = history.getEventTime();
                    Intrinsics.checkExpressionValueIsNotNull(eventTime, "historyList[i].history.eventTime");
                    int editDayIndex = eventTime.getDayOfYear();
                    DateTime startOfDay2 = daily.getStartDateTime();
                    Intrinsics.checkExpressionValueIsNotNull(startOfDay2, "daily.toStartOfDay()");
                    // Example: with the day starting on day 45 of a year, an edit dated day 44 or
                    // 45 of that year, or any day of an earlier year, returns true; an edit dated
                    // day 46 keeps the search going.
                    if (eventTime.getYear() < startOfDay2.getYear() || (eventTime.getYear() == startOfDay2.getYear() && editDayIndex <= startOfDay2.getDayOfYear())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Collects every version under driverHistory's UUID whose status is not Active, leaving
         * out driverHistory itself (compared with equals), in list order. It returns an empty list
         * when there are none.
         */
        public final List<IDriverHos> getInactiveEdits(IHosAlgorithm hosAlg, IDriverHos driverHistory) {
            Intrinsics.checkParameterIsNotNull(hosAlg, "hosAlg");
            Intrinsics.checkParameterIsNotNull(driverHistory, "driverHistory");
            List editHistory = hosAlg.getDriverHosList(driverHistory.getUuid());
            List inactiveEdits = new ArrayList();
            Intrinsics.checkExpressionValueIsNotNull(editHistory, "editHistory");
            int last = editHistory.size();
            for (int i = 0; i < last; i++) {
                IDriverHos tempDriverHos = (IDriverHos) editHistory.get(i);
                Intrinsics.checkExpressionValueIsNotNull(tempDriverHos, "tempDriverHos");
                if (!Intrinsics.areEqual(tempDriverHos.getRecordStatus(), RecordStatus.Active) && !Intrinsics.areEqual(tempDriverHos, driverHistory)) {
                    inactiveEdits.add(editHistory.get(i));
                }
            }
            return inactiveEdits;
        }

        /**
         * Only Driving events can be confirmed. The list is walked newest index first, skipping
         * records without Active status and records not strictly earlier than the event. The
         * nearest earlier Driving record on the same non-null vehicle asset gives false. An
         * earlier record whose shift reset timestamp is set and not after the event gives true.
         */
        public final boolean isDrivingStartConfirmed(List<? extends IDriverHos> historyList, IDriverHistory drivingEvent) {
            Intrinsics.checkParameterIsNotNull(historyList, "historyList");
            Intrinsics.checkParameterIsNotNull(drivingEvent, "drivingEvent");
            if (!Intrinsics.areEqual(drivingEvent.getEventType(), EventType.Driving)) {
                return false;
            }
            Iterator<Integer> it = RangesKt.reversed(CollectionsKt.getIndices((Collection) historyList)).iterator();
            while (true) {
                if (!it.hasNext()) {
                    // An empty list, or a walk that reaches neither outcome, counts as confirmed.
                    return true;
                }
                int i = ((IntIterator) it).nextInt();
                IDriverHos history = (IDriverHos) historyList.get(i);
                if (!Intrinsics.areEqual(history.getRecordStatus(), RecordStatus.Active)) {
                    continue;
                } else if (history.getEventTime().isBefore(drivingEvent.getEventTime())) {
                    // Example: an earlier Driving record on vehicle V, with the new Driving event
                    // also on V, gives false before that record's shift reset time is checked.
                    if (Intrinsics.areEqual(history.getEventType(), EventType.Driving) && history.getVehicleAssetId() != null && Intrinsics.areEqual(history.getVehicleAssetId(), drivingEvent.getVehicleAssetId())) {
                        return false;
                    }
                    ICalc calc = history.getCalc();
                    Intrinsics.checkExpressionValueIsNotNull(calc, "history.calc");
                    DateTime calculatedAt = calc.getShiftResetTimestamp();
                    if (calculatedAt != null && !calculatedAt.isAfter(drivingEvent.getEventTime())) {
                        return true;
                    }
                }
            }
        }

        /**
         * The match is exact, case-sensitive equality with the full note text, unlike the prefix
         * substring tests in filterHistoryForRegulation, and a null note does not match.
         */
        public final boolean isHazMatBreakRecord(IDriverHistory history) {
            Intrinsics.checkParameterIsNotNull(history, "history");
            return Intrinsics.areEqual(history.getEventType(), EventType.Remark) && Intrinsics.areEqual("Beginning HazMat 30 Minute In-attendance Break", history.getNote());
        }
    }
}
