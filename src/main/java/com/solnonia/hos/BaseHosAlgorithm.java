/*
 * Evaluates a driver's hours-of-service records: each record gets a calc holding the times a
 * break, restart or rest limit is reached and the rule violations found for it. Break and
 * cycle-duty spans are also read from these records. The records list is searched by binary search
 * on event time, so it must already be ordered by event time. Construction first stamps
 * limit-reached times on runs of rest records, then re-evaluates rules from a start index. Later
 * updates move a shared lastUpdate mark forward and re-stamp from the start of the rest run that
 * held it. Subclasses supply the driving rules for each daily record through rulesFor.
 */
package com.solnonia.hos;

import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.hos.util.DrivingIntervals;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverDailyCache;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverViolation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * Holds the shared record list and the derived lookups. Records are not copied, so calcs, next
 * violations and double-dip durations are written back onto the caller's record objects.
 */
public abstract class BaseHosAlgorithm implements IHosAlgorithm {

    /**
     * Unmodifiable view over the constructor's list; every index lookup in this class reads it,
     * but the records themselves are mutated through setCalc.
     */
    private final List<IDriverHos> records;
    private final IDriverDailyCache dailyCache;
    private final IUserPreferences preferences;
    private final Country country;
    /**
     * Newest Active record whose type is off duty, on duty, sleeper, driving or waiting at site;
     * null when there is none.
     */
    private final IDriverHos lastStatusRecord;
    /**
     * Newest Active record of any event type, or null for a list with no Active record.
     */
    private final IDriverHos lastActiveRecord;
    /**
     * True when any record is InactiveChangeRequested; isActive returns this flag.
     */
    private final boolean hasInactiveChange;
    /**
     * For each uuid, its revisions ordered newest valid-begin time first.
     */
    private final Map<UUID, SortedSet<IDriverHos>> recordsByUuid;

    /**
     * Latest time handed to updateDriverHos. Starting at the epoch means the first later time
     * always triggers a re-stamp in advanceTo.
     */
    private DateTime lastUpdate = new DateTime(0);

    /**
     * startIndex chooses where rule re-evaluation begins. Records before it are still evaluated
     * from the preceding break, but their calcs are only replaced from the last live record
     * onward.
     */
    BaseHosAlgorithm(IUserPreferences preferences, IDriverDailyCache driverDailyCache, List<IDriverHos> driverHosAllStatusRecords, Country country, int startIndex) {
        this.preferences = preferences;
        this.records = Collections.unmodifiableList(driverHosAllStatusRecords);
        this.dailyCache = driverDailyCache;
        this.country = country;
        lastStatusRecord = findLastStatusRecord(driverHosAllStatusRecords);
        lastActiveRecord = findLastActive(driverHosAllStatusRecords);
        hasInactiveChange = hasInactiveChangeRequest(driverHosAllStatusRecords);
        recordsByUuid = indexByUuid(driverHosAllStatusRecords);
        // This must run before recalculateFrom. Every calc built there copies the limit-reached
        // times set here, and findResetTime reads the restart time from them. With lastUpdate
        // still at the epoch, the scan starts from index 0.
        applyLimitWindows(lastUpdate);
        recalculateFrom(startIndex);
    }

    /**
     * Scans from the end, so the first match is the newest Active record.
     */
    private static IDriverHos findLastActive(List<IDriverHos> records) {
        for (int i = records.size() - 1; i >= 0; --i) {
            IDriverHos current = records.get(i);
            if (current.getRecordStatus() == RecordStatus.Active) {
                return current;
            }
        }
        return null;
    }

    private static IDriverHos findLastStatusRecord(List<IDriverHos> records) {
        for (int i = records.size() - 1; i >= 0; --i) {
            if (records.get(i).getRecordStatus() == RecordStatus.Active) {
                EventType type = records.get(i).getEventType();
                // Only these five types count as a duty status; other Active events are passed
                // over.
                boolean isCurrentStatus = type == EventType.OffDuty
                        || type == EventType.OnDuty
                        || type == EventType.Sleeper
                        || type == EventType.Driving
                        || type == EventType.WaitingAtSite;
                if (isCurrentStatus) {
                    return records.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Any single InactiveChangeRequested record makes the result true.
     */
    private static boolean hasInactiveChangeRequest(List<IDriverHos> records) {
        for (int i = records.size() - 1; i >= 0; --i) {
            if (records.get(i).getRecordStatus() == RecordStatus.InactiveChangeRequested) {
                return true;
            }
        }
        return false;
    }

    private static Map<UUID, SortedSet<IDriverHos>> indexByUuid(List<IDriverHos> records) {
        Map<UUID, SortedSet<IDriverHos>> map = new HashMap<UUID, SortedSet<IDriverHos>>();
        for (IDriverHos dh : records) {
            SortedSet<IDriverHos> set = map.get(dh.getUuid());
            if (set == null) {
                // A record with a null revision is skipped.
                if (dh.getValidBeginTime() == null) {
                    continue;
                }
                // The comparator orders by valid-begin time descending. Two revisions with equal
                // times compare as 0, so TreeSet keeps only the first one added.
                set = new TreeSet<IDriverHos>(new Comparator<IDriverHos>() {
                    @Override
                    public int compare(IDriverHos o1, IDriverHos o2) {
                        return o2.getValidBeginTime().compareTo(o1.getValidBeginTime());
                    }
                });
                set.add(dh);
                map.put(dh.getUuid(), set);
            } else if (dh.getValidBeginTime() != null) {
                set.add(dh);
            }
        }
        return map;
    }

    /**
     * Binary search by event time: on an exact match returns the lowest index whose event time equals
     * lowerBoundTime, otherwise the last index whose event time is before it (0 if there is none).
     *
     * @param orderedList     a list of records sorted by their event time
     */
    public static int indexAtOrBefore(List<? extends IDriverHistory> orderedList, DateTime lowerBoundTime) {
        int low = 0;
        int high = orderedList.size() - 1;
        int mid;

        while (true) {
            // mid is computed before the exit check, so after a miss it holds (low + high) / 2 of
            // the crossed bounds. Example: times 10, 20, 30 and bound 25 give low 2, high 1, so
            // mid is 1, the index of 20. For bound 5, high ends at -1 and Java's truncating
            // division gives mid 0. An empty list also returns 0.
            mid = (low + high) / 2;
            if (low > high) {
                break;
            }
            DateTime midTime = orderedList.get(mid).getEventTime();
            if (midTime.isBefore(lowerBoundTime)) {
                low = mid + 1;
            } else if (midTime.isAfter(lowerBoundTime)) {
                high = mid - 1;
            } else {
                //found an exact match so stop searching
                break;
            }
        }

        // After an exact hit, steps back over equal event times. Example: times 10, 20, 20, 20 and
        // bound 20 end at index 1. After a miss, mid - 1 is already before the bound, so nothing
        // moves.
        while (mid - 1 >= 0 && !orderedList.get(mid - 1).getEventTime().isBefore(lowerBoundTime)) {
            --mid;
        }

        return mid;
    }

    /**
     * Binary search by end time: returns the first index whose end time is after lowerBoundTime, or the last
     * index if no record ends after it.
     *
     * @param orderedList     a list of records sorted by their end time
     */
    public static int indexEndingAtOrBefore(List<IDriverHos> orderedList, DateTime lowerBoundTime) {
        int low = 0;
        int high = orderedList.size() - 1;
        int mid;

        while (true) {
            mid = (low + high) / 2;
            if (low > high) {
                break;
            }
            // Same search as indexAtOrBefore, but on end timestamps.
            DateTime midTime = orderedList.get(mid).getEndTimestamp();
            if (midTime.isBefore(lowerBoundTime)) {
                low = mid + 1;
            } else if (midTime.isAfter(lowerBoundTime)) {
                high = mid - 1;
            } else {
                //found an exact match so stop searching
                break;
            }
        }

        // Steps forward past records ending at or before the bound. Example: end times 10, 20, 30
        // and bound 20 hit index 1 exactly, then step to 2. A bound of 40 stops at the last index
        // 2. An empty list returns 0.
        while (mid + 1 < orderedList.size() && !orderedList.get(mid).getEndTimestamp().isAfter(lowerBoundTime)) {
            ++mid;
        }

        return mid;
    }

    private static final Duration[] breakDurations = {
            Duration.standardHours(2).plus(Duration.standardMinutes(1)),
            Duration.standardHours(1).plus(Duration.standardMinutes(1)),
            Duration.standardMinutes(30).plus(Duration.standardMinutes(1)),
            Duration.standardMinutes(15).plus(Duration.standardMinutes(1)),
            Duration.ZERO
    };

    /**
     * Returns the index of the first driving, on-duty or yard-move record after a qualifying
     * restart break at or before time, or 0 if none is found. recalculateFrom and getCycleDutySpan
     * use this index as their lower bound.
     */
    protected int findBreakStartIndex(DateTime time) {
        IDriverDaily daily = getDriverDaily(time);
        Duration restartLimit = daily.getDriveLimits(getCountry()).getRestartLimitFor(daily);

        HosExceptionChecks.prepareExceptions(daily);

        /*
         * Scan backwards from the given time for a driving or on duty record that is preceded by non-driving time
         * at least as long as the restart limit, and return its index.
         */
        for (int i = getHosDayIndex(time); i >= 0; --i) {
            IDriverHos currentHos = getAllDriverHos().get(i);
            if (!currentHos.isStatusActive() || currentHos.isPersonalConveyance()) {
                continue;
            }

            if (currentHos.getEventType() != EventType.Driving && !currentHos.getEventType().isOnDutyOrYardMoves() && !currentHos.isYardMoves()) {
                continue;
            }

            DateTime deltaWindowEnd = currentHos.getEventTime(); // The end of our delta window is always the beginning of this driving record
            // Walks back over the contiguous active off-duty, personal or personal-conveyance
            // records just before record i. Inactive records are stepped over without ending the
            // run.
            for (int j = i - 1; j >= 0; --j) {
                IDriverHos breakHos = getAllDriverHos().get(j);
                if (!breakHos.isStatusActive()) {
                    continue;
                }

                if (breakHos.isPersonalConveyance() || breakHos.getEventType().isOffDutyOrPersonal()) {
                    DateTime inspectionStart = breakHos.getEventTime();
                    DateTime inspectionEnd = deltaWindowEnd;
                    // The window runs from the start of break record j to the start of record i,
                    // so it grows as j moves back. Example: with a 34-hour restart limit and a
                    // driving record at hour 100, off-duty records starting at hours 80 and 60
                    // give windows of 20 and 40 hours. Only the second qualifies.
                    Duration window = new Interval(inspectionStart, inspectionEnd).toDuration();

                    if (window.isShorterThan(restartLimit)) {
                        continue;
                    }

                    // We've found the start of the 'break window'
                    if (breakHos.getUseCycleReset()) {
                        // A long enough window without the cycle-reset flag does not stop the
                        // search; j keeps moving back through the same run.
                        return i;
                    }
                } else {
                    // Any other active record ends this run, and the search tries the next earlier
                    // candidate i.
                    break;
                }
            }
        }

        return 0;
    }

    /**
     * Starting at the index for time, each run of active off-duty, personal, sleeper,
     * waiting-at-site or personal-conveyance records gets fresh calcs. These calcs hold only the
     * three limit-reached times, measured from the run's first record. The limits come from the
     * daily record of the run's first record.
     */
    private void applyLimitWindows(DateTime time) {
        for (int sleeperWindowIndex = getHosDayIndex(time); sleeperWindowIndex < getAllDriverHos().size(); ++sleeperWindowIndex) {
            IDriverHos offDutyHos = getAllDriverHos().get(sleeperWindowIndex);
            if (!offDutyHos.isStatusActive()) {
                continue;
            }

            if (!offDutyHos.getEventType().isOffDutyOrPersonal()
                    && offDutyHos.getEventType() != EventType.Sleeper
                    && offDutyHos.getEventType() != EventType.WaitingAtSite
                    && !offDutyHos.isPersonalConveyance()) {
                // Non-rest records are skipped, so the outer loop only enters the inner loop at
                // the first record of a run.
                continue;
            }

            DateTime offDutyStart = offDutyHos.getEventTime();

            IDriverDaily daily = getDriverDaily(offDutyHos.getEventTime());
            IDriveLimits limits = daily.getDriveLimits(getCountry());

            Duration restartLimit = limits.getRestartLimitFor(daily);
            Duration restLimit = limits.getRestLimit();
            Duration breakLength = limits.getBreakLength();

            // Shares the outer index, so each run of off-duty records is processed once from its start
            for (; sleeperWindowIndex < getAllDriverHos().size(); ++sleeperWindowIndex) {
                IDriverHos currentHos = getAllDriverHos().get(sleeperWindowIndex);
                if (!currentHos.isStatusActive()) {
                    continue;
                }

                if (!currentHos.getEventType().isOffDutyOrPersonal()
                        && currentHos.getEventType() != EventType.Sleeper
                        && currentHos.getEventType() != EventType.WaitingAtSite
                        && !currentHos.isPersonalConveyance()) {
                    // Stops the run at the first active non-rest record. The outer ++ then steps
                    // past that record.
                    break;
                }

                // The window always starts at the run's start and ends at this record's end, so it
                // covers all rest time so far.
                Interval currentWindow = new Interval(offDutyStart, currentHos.getEndTimestamp());
                Duration offDutyDuration = currentWindow.toDuration();

                // A time is kept only on the record whose span contains it. It must be reached by
                // this record's end (window at least the limit) and not before this record's
                // start. Example: off duty 0h–6h, then sleeper 6h–12h, with a 10-hour rest limit.
                // The first window of 6h yields null. The second window of 12h reaches 10h, which
                // is not before 6h, so only the sleeper gets the time.
                DateTime breakLengthReached = currentWindow.toDuration().isShorterThan(breakLength) ? null : offDutyStart.plus(breakLength);
                if (breakLengthReached != null && breakLengthReached.isBefore(currentHos.getEventTime())) {
                    breakLengthReached = null;
                }

                // Stays null while the restart preference is off, which leaves findResetTime
                // nothing to return but the epoch.
                DateTime restartLimitReached = getPreferences().getUse34HourRestart() && !offDutyDuration.isShorterThan(restartLimit) ? offDutyStart.plus(restartLimit) : null;
                if (restartLimitReached != null && restartLimitReached.isBefore(currentHos.getEventTime())) {
                    restartLimitReached = null;
                }

                DateTime restLimitReached = offDutyDuration.isShorterThan(restLimit) ? null : offDutyStart.plus(restLimit);
                if (restLimitReached != null && restLimitReached.isBefore(currentHos.getEventTime())) {
                    restLimitReached = null;
                }

                // The break-reached time is stored only for USA. This calc replaces the record's
                // whole calc, including any violations it held.
                ICalc calc = new Calc.Builder()
                        .setBreakResetTimestamp(getCountry() == Country.USA ? breakLengthReached : null)
                        .setCycleResetTimestamp(restartLimitReached)
                        .setShiftResetTimestamp(restLimitReached)
                        .build();

                currentHos.setCalc(calc);
            }
        }
    }

    /**
     * Searches back from the cycle index of time over active rest-type records. It returns the
     * newest restart time stamped by applyLimitWindows that is not after time and whose record has
     * the cycle-reset flag set. The epoch is returned when none qualifies.
     */
    protected DateTime findResetTime(DateTime time) {
        for (int i = getCycleIndex(time); i >= 0; --i) {
            if (!getAllDriverHos().get(i).isStatusActive()) {
                continue;
            }

            IDriverHos hos = getAllDriverHos().get(i);
            if (!hos.getEventType().isOffDutyOrPersonal()
                    && hos.getEventType() != EventType.Sleeper
                    && hos.getEventType() != EventType.WaitingAtSite
                    && !hos.isPersonalConveyance()) {
                continue;
            }

            // Relies on applyLimitWindows having set these times. The most recent qualifying
            // restart time not after the given time is returned, or the epoch if there is none.
            DateTime resetDeadline = getAllDriverHos().get(i).getCalc().getCycleResetTimestamp();
            if (resetDeadline != null && !resetDeadline.isAfter(time) && getAllDriverHos().get(i).getUseCycleReset()) {
                return resetDeadline;
            }
        }

        return new DateTime(0);
    }

    @Override
    public IDriverDaily getDailyForDate(LocalDate date) {
        return dailyCache.getDailyFor(date);
    }

    /**
     * @return the driver daily record applicable for the given time
     */
    @Override
    public IDriverDaily getDriverDaily(DateTime time) {
        // The daily record is looked up by log date, not calendar date, so early-morning times
        // before the day start use the previous day's record.
        return getDailyForDate(toLogDate(time));
    }

    @Override
    public IDriverHos getDriverHos() {
        return lastActiveRecord;
    }

    @Override
    public IDriverHos getPreviousDriverHos() {
        return lastStatusRecord;
    }

    @Override
    public IDriverHos getLastHosDuty() {
        return lastStatusRecord;
    }

    @Override
    public List<IDriverHos> getHosList() {
        return records;
    }

    @Override
    public TriSpan calcBreakTime(DateTime time) {
        return getBreakTimeSpan(time);
    }

    @Override
    public LocalDate getLogDate(DateTime time) {
        return toLogDate(time);
    }

    @Override
    public boolean isActive() {
        // Reports whether any record has a change request pending, as found at construction.
        return hasInactiveChange;
    }

    @Override
    public IDriverHos getDriverHosById(long id) {
        // Search from the newest record backwards
        for (int i = records.size() - 1; i >= 0; --i) {
            IDriverHos h = records.get(i);
            if (h.getLocalId() == id) {
                return h;
            }
        }
        return null;
    }

    @Override
    public List<IDriverHos> getDriverHosList(UUID deviceEventUuid) {
        SortedSet<IDriverHos> set = recordsByUuid.get(deviceEventUuid);
        // Returns a new list, newest valid-begin time first, or an empty list for an unknown uuid.
        return set == null ? Collections.<IDriverHos>emptyList() : new ArrayList<IDriverHos>(set);
    }

    @Override
    public List<IDriverHos> getAllDriverHos() {
        return records;
    }

    /**
     * collectViolations evaluates every rule returned here, in array order, against one record and
     * time.
     */
    protected abstract IDrivingRule[] rulesFor(IDriverDaily daily);

    @Override
    public int getHosDayIndex(DateTime time) {
        return indexAtOrBefore(records, time);
    }

    @Override
    public int getCycleIndex(DateTime time) {
        return indexEndingAtOrBefore(records, time);
    }

    public IUserPreferences getPreferences() {
        return preferences;
    }

    @Override
    public Country getCountry() {
        return country;
    }

    @Override
    public DateTime getDayStart(DateTime time) {
        // The daily record is chosen by the calendar date of time. Example: with a 04:00 day
        // start, 02:00 on day D shifts to 22:00 on D-1, truncates to 00:00 on D-1 and becomes
        // 04:00 on D-1. 05:00 on D becomes 04:00 on D.
        int millisecondsOfDay = getDailyForDate(time.toLocalDate()).getStartTimeOfDay()
                .getMillisOfDay();
        return time.minusMillis(millisecondsOfDay)
                .withTimeAtStartOfDay()
                .plusMillis(millisecondsOfDay);
    }

    @Override
    public LocalDate toLogDate(DateTime dateTime) {
        // Example: with a 04:00 day start, 02:00 on day D belongs to log date D-1, and 04:00 on D
        // belongs to D.
        return dateTime.minusMillis(getDailyForDate(dateTime.toLocalDate()).getStartTimeOfDay().getMillisOfDay()).toLocalDate();
    }

    @Override
    public void updateDriverHos(DateTime time, IDriverHos updated) {
        // Re-stamps limit-reached times first, so the reset timestamps copied below reflect rest
        // up to time.
        advanceTo(time);
        // The record's current violations are passed as the previous set.
        RuleResult result = collectViolations(updated, time, updated.getCalc().getViolations());
        SortedSet<IDriverWarning> warnings = result.warnings;
        SortedSet<IDriverViolation> violations = result.violations;

        // If the record reaches into the current day, also evaluate it at every day start it spans
        DateTime currentDayStart = getDayStart(time);
        // Interval is half-open, so this holds when the record starts at or before today's day
        // start and time is strictly after it.
        if (new Interval(updated.getEventTime(), time).contains(currentDayStart)) {
            DateTime scannedEnd = updated.getEventTime();

            // Start at the first day start at or after the beginning of the record
            if (!scannedEnd.isEqual(getDayStart(scannedEnd))) {
                // Example: with a 04:00 day start, a record starting at 22:00 on D-1 and time
                // 06:00 on D, scanning starts at 04:00 on D. It evaluates once there, then stops
                // because 04:00 on D+1 is after time.
                scannedEnd = getDayStart(scannedEnd).plusDays(1);
            }

            // This is needed in case the event crosses into a new duty day
            while (!scannedEnd.isAfter(time)) {
                RuleResult scannedDuty = collectViolations(updated, scannedEnd, updated.getCalc().getViolations());
                // Only violations from these extra passes are merged; their warnings are not.
                violations.addAll(scannedDuty.violations);
                scannedEnd = scannedEnd.plusDays(1);
            }
        }

        // There may be two instances of the same type of violation, so we dedup them here
        Map<DrivingRuleType, IDriverViolation> deduppedViolations = new HashMap<DrivingRuleType, IDriverViolation>();
        // The set is iterated in its sorted order, so the first violation of each rule type in
        // that order is kept.
        for (IDriverViolation v : violations) {
            if (!deduppedViolations.containsKey(v.getRuleType())) {
                deduppedViolations.put(v.getRuleType(), v);
            }
        }

        // Carries over the three reset times, tags the calc with the record's local id and user
        // server id, and stores the merged violations and the warnings from the evaluation at
        // time.
        ICalc updatedCalc = new Calc.Builder()
                .setBreakResetTimestamp(updated.getCalc().getBreakResetTimestamp())
                .setCycleResetTimestamp(updated.getCalc().getCycleResetTimestamp())
                .setShiftResetTimestamp(updated.getCalc().getShiftResetTimestamp())
                .setDriverHistoryId(updated.getLocalId())
                .setUserId(updated.getUserServerId())
                .setViolations(new TreeSet<IDriverViolation>(deduppedViolations.values()))
                .setWarnings(warnings)
                .build();

        updated.setCalc(updatedCalc);
    }

    public void recalculateFrom(int startIndex) {
        List<IDriverHos> records = getAllDriverHos();
        if (records.isEmpty()) {
            return;
        }

        // Only records from the last active, non-zero-length record before startIndex onwards get new calcs
        int firstLive = startIndex - 1;

        // Evaluation starts at the driving record that follows the last qualifying break before startIndex
        startIndex = Math.max(1, findBreakStartIndex(records.get(Math.max(startIndex - 1, 0)).getEventTime()));

        // Example: for startIndex 5, firstLive starts at 4 and moves back past zero-length or
        // non-Active records, stopping at 0. With startIndex 0, firstLive is -1 and every
        // evaluated record is rewritten.
        while (firstLive > 0 && (getAllDriverHos().get(firstLive).calculateDurationToEnd().isEqual(Duration.ZERO)
                || getAllDriverHos().get(firstLive).getRecordStatus() != RecordStatus.Active)) {
            --firstLive;
        }

        for (int i = startIndex; i < getAllDriverHos().size(); ++i) {
            IDriverHos updated = getAllDriverHos().get(i);
            if (!updated.isStatusActive()) {
                continue;
            }

            DateTime evaluationEndTime = updated.getEndTimestamp();

            // An open-ended record is evaluated up to the wall-clock time now.
            if (evaluationEndTime.isEqual(TimeUtils.FAR_FUTURE)) {
                evaluationEndTime = DateTime.now();
            }

            SortedSet<IDriverViolation> violations = new TreeSet<IDriverViolation>();

            DateTime scannedEnd = getDayStart(updated.getEventTime());
            while (!scannedEnd.isAfter(evaluationEndTime)) {
                // Evaluates at each log-day end the record spans, capped at its end. Example: with
                // a 04:00 day start, a record from 10:00 on D to 08:00 on D+1 is evaluated at
                // 04:00 on D+1, then at 08:00 on D+1. Earlier passes' violations are fed back as
                // the previous set.
                RuleResult result = collectViolations(updated, TimeUtils.earlierOf(evaluationEndTime, scannedEnd.plusDays(1)), violations);
                violations.addAll(result.violations);
                scannedEnd = scannedEnd.plusDays(1);
            }

            // There may be two instances of the same type of violation, so we dedup them here
            Map<DrivingRuleType, IDriverViolation> deduppedViolations = new HashMap<DrivingRuleType, IDriverViolation>();
            for (IDriverViolation v : violations) {
                if (!deduppedViolations.containsKey(v.getRuleType())) {
                    deduppedViolations.put(v.getRuleType(), v);
                }
            }

            // Records before firstLive are still evaluated but keep their existing calc.
            if (i >= firstLive) {
                // Unlike updateDriverHos, this calc is built without warnings.
                ICalc updatedCalc = new Calc.Builder()
                        .setBreakResetTimestamp(updated.getCalc().getBreakResetTimestamp())
                        .setCycleResetTimestamp(updated.getCalc().getCycleResetTimestamp())
                        .setShiftResetTimestamp(updated.getCalc().getShiftResetTimestamp())
                        .setDriverHistoryId(updated.getLocalId())
                        .setUserId(updated.getUserServerId())
                        .setViolations(new TreeSet<IDriverViolation>(deduppedViolations.values()))
                        .build();

                updated.setCalc(updatedCalc);
            }
        }
    }

    /**
     * Does nothing unless time is later than lastUpdate, so repeated or older times do not
     * re-stamp.
     */
    private void advanceTo(DateTime time) {
        if (time.isAfter(lastUpdate)) {
            // Start from the beginning of the off-duty run holding the previous update time
            int start = getHosDayIndex(lastUpdate);
            // Moves back to the first record of the rest-or-inactive run that held the previous
            // update. This re-stamps the whole run, because every limit time is measured from the
            // run's start.
            while (start > 0 && isRestOrInactive(getAllDriverHos().get(start)) && isRestOrInactive(getAllDriverHos().get(start - 1))) {
                --start;
            }
            DateTime from = getAllDriverHos().isEmpty() ? lastUpdate : getAllDriverHos().get(start).getEventTime();
            lastUpdate = time;
            // getHosDayIndex maps from back to the lowest index with that event time, so stamping
            // begins at the run's first record.
            applyLimitWindows(from);
        }
    }

    private static boolean isRestOrInactive(IDriverHos hos) {
        // Inactive records count as part of a rest run, which matches how applyLimitWindows steps
        // over them.
        return !hos.isStatusActive()
                || hos.getEventType().isOffDutyOrPersonal()
                || hos.getEventType() == EventType.Sleeper
                || hos.getEventType() == EventType.WaitingAtSite
                || hos.isPersonalConveyance();
    }

    private RuleResult collectViolations(IDriverHos status, DateTime evaluationTime, SortedSet<IDriverViolation> previous) {

        SortedSet<IDriverViolation> violations = new TreeSet<IDriverViolation>();
        SortedSet<IDriverWarning> warnings = new TreeSet<IDriverWarning>();

        DateTime dayStart = getDayStart(evaluationTime);
        // An evaluation exactly at a day start closes out the previous log day, so that day's
        // daily record and rules are used.
        IDriverDaily daily = dayStart.isEqual(evaluationTime) ? getDriverDaily(evaluationTime.minusDays(1)) : getDriverDaily(evaluationTime);

        // Exempt days produce no violations or warnings
        if (HosExceptionChecks.hasAnyExemption(daily, getCountry())) {
            return new RuleResult(violations, warnings);
        }

        Duration diff = new Duration(status.getEventTime(), status.getEndTimestamp());

        // Records shorter than one minute from event time to end produce no findings and keep
        // their next violation.
        if (diff.isShorterThan(Duration.standardMinutes(1))) {
            return new RuleResult(violations, warnings);
        }

        // Cleared here, then set to the earliest upcoming limit time across all rules.
        status.setNextViolation(null);

        for (IDrivingRule rule : rulesFor(daily)) {
            Duration timeRemaining = rule.evaluateSpan(status, evaluationTime, daily).left;

            // The violation and upcoming-limit branch applies only to duty or driving records that
            // are not personal conveyance.
            if (!status.getEventType().isNotDutyOrDriving() && !status.isPersonalConveyance()) {
                if (timeRemaining.isShorterThan(Duration.ZERO)) {
                    // Example: evaluation at 18:00 with 30 minutes over gives 17:30. If the record
                    // began at 17:45, the violation is clamped to 17:45.
                    DateTime violationTime = evaluationTime.plus(timeRemaining);
                    // The violation cannot start before the record itself
                    if (violationTime.isBefore(status.getEventTime())) {
                        violationTime = status.getEventTime();
                    }
                    DriverViolation violation = new DriverViolation(rule.describeViolation(status, evaluationTime, daily), rule.getRuleType(), rule.evaluateMessage(status, evaluationTime, daily, violationTime), violationTime, rule.getRuleDescription(), rule.describeWarning(status, evaluationTime, daily, violationTime));

                    // A violation not already in the previous set that falls before the daily's expected time is moved to that time
                    DateTime expectedCurrentTime = daily.getStartDateTime();
                    // Membership in previous is judged by the sorted set's ordering of violations.
                    if (violationTime.isBefore(expectedCurrentTime) && !previous.contains(violation)) {
                        violation = new DriverViolation(rule.describeViolation(status, evaluationTime, daily), rule.getRuleType(), rule.evaluateMessage(status, evaluationTime, daily, expectedCurrentTime), expectedCurrentTime, rule.getRuleDescription(), rule.describeWarning(status, evaluationTime, daily, expectedCurrentTime));
                    }

                    violations.add(violation);
                } else if (!timeRemaining.isEqual(TimeUtils.MAX_DURATION)) {
                    DateTime warningTime = evaluationTime.plus(timeRemaining);
                    // Keeps the earliest upcoming time. Example: rules with limits reached at
                    // 19:00 and 17:00 leave 17:00 as the next violation.
                    if (status.getNextViolation() == null || status.getNextViolation().getOccurredAt().isAfter(warningTime)) {
                        DriverViolation warning = new DriverViolation(rule.describeViolation(status, evaluationTime, daily), rule.getRuleType(), rule.evaluateMessage(status, evaluationTime, daily, warningTime), warningTime, rule.getRuleDescription(), rule.describeWarning(status, evaluationTime, daily, warningTime));
                        status.setNextViolation(warning);
                    }
                }
            } else {
                // For rest and personal-conveyance records, only the daily off-duty-hours rule is
                // considered, and only when off-duty deferral is enabled.
                if (rule.getRuleType() == DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS) {
                    if (timeRemaining.isShorterThan(Duration.ZERO) && getPreferences().getCanUseOffDutyDeferral()) {
                        Duration hDiff = status.getCanDoubleDip() != null ? status.getCanDoubleDip() : Duration.ZERO;
                        // The shortfall is applied only while the stored duration stays
                        // non-negative. Example: 2h stored with 30 minutes short becomes 1h30.
                        // With 3h short, the sum would be -1h, so 2h stays.
                        if (!hDiff.plus(timeRemaining).isShorterThan(Duration.ZERO)) {
                            status.setCanDoubleDip(hDiff.plus(timeRemaining));
                        }
                    }
                }
            }
        }

        return new RuleResult(violations, warnings);
    }

    @Override
    public TriSpan getBreakTimeSpan(DateTime time) {
        IDriverDaily daily = getDriverDaily(time);
        // In the USA, a hazardous-materials attendance-break exception on that day switches to a
        // scan based on record notes.
        if (getCountry() == Country.USA && HosExceptionChecks.hasHazMatAttendanceBreak(daily)) {
            return hazMatBreakSpan(time, daily);
        } else {
            return breakTimeSpan(time, daily);
        }
    }

    private TriSpan hazMatBreakSpan(DateTime time, IDriverDaily daily) {
        Duration limit = daily.getDriveLimits(getCountry()).getBreakLength();

        // Scans back from the day index for time, taking the newest Active record that ends the
        // scan. Only an exact "Beginning…" note yields elapsed time from that record's start to
        // time.
        for (int i = getHosDayIndex(time); i >= 0; --i) {
            IDriverHos hos = getAllDriverHos().get(i);

            if (hos.getRecordStatus() != RecordStatus.Active) {
                continue;
            }

            if (hos.isStatusActive()) {
                return new TriSpan(limit, Duration.ZERO);
            } else if (hos.getNote().equals("Ending HazMat 30 Minute In-attendance Break")) {
                return new TriSpan(limit, Duration.ZERO);
            } else if (hos.getNote().equals("Beginning HazMat 30 Minute In-attendance Break")) {
                return new TriSpan(limit, new Interval(hos.getEventTime(), time).toDuration());
            }
        }

        return new TriSpan(limit, Duration.ZERO);
    }

    private TriSpan breakTimeSpan(DateTime time, IDriverDaily daily) {
        // The break limit is always read from USA limits here, whatever the configured country.
        Duration limit = daily.getDriveLimits(Country.USA).getBreakLength();

        IDriverHos offDutyHos = null;
        // The bound check covers an empty list, where getHosDayIndex returns 0. offDutyHos then
        // stays null and a zero span is returned.
        for (int i = getHosDayIndex(time); i >= 0 && i < getAllDriverHos().size(); --i) {
            if (getAllDriverHos().get(i).isStatusActive()) {
                offDutyHos = getAllDriverHos().get(i);
                break;
            }
        }

        // Break time is counted only while the nearest active record is off-duty, personal or
        // personal conveyance and its note is exactly "Break Time".
        if (offDutyHos == null || (!offDutyHos.getEventType().isOffDutyOrPersonal() && !offDutyHos.isPersonalConveyance()) || !offDutyHos.getNote().equals("Break Time")) {
            return new TriSpan(limit, Duration.ZERO);
        }

        // Walks back over the contiguous active off-duty or personal-conveyance records to the
        // earliest one. Example: off duty from 12:00 and 12:20 with time 12:45 gives 45 minutes.
        for (int i = getHosDayIndex(time); i >= 0; --i) {
            if (!getAllDriverHos().get(i).isStatusActive()) {
                continue;
            }

            IDriverHos hos = getAllDriverHos().get(i);
            if (!hos.getEventType().isOffDutyOrPersonal() && !hos.isPersonalConveyance()) {
                break;
            }

            offDutyHos = hos;
        }

        return new TriSpan(limit, new Duration(offDutyHos.getEventTime(), time));
    }

    /**
     * On-duty time in the cycle window since the last restart, against the cycle duty limit.
     */
    @Override
    public TriSpan getCycleDutySpan(DateTime serverTimeNow, IDriverDaily daily) {
        IDriveLimits limits = daily.getDriveLimits(getCountry());
        int days = limits.getCycleDays().getDays();

        DateTime current;
        // Example: with an 8-day cycle and time 10:00 inside a log day, days drops to 7, so the
        // window covers today plus the seven prior log days. At exactly a day start, it spans the
        // eight full previous days.
        if (getDayStart(serverTimeNow).isEqual(serverTimeNow)) {
            current = getDayStart(serverTimeNow);
        } else {
            current = getDayStart(serverTimeNow);
            --days;
        }
        DateTime cycleWindowStart = current.minusDays(days);
        DateTime reset = findResetTime(serverTimeNow);
        // A later restart cuts off cycle time counted before it.
        DateTime cycleStart = TimeUtils.laterOf(cycleWindowStart, reset);

        Interval cycleWindow = new Interval(cycleStart, serverTimeNow);

        Duration cycleDutyTime = Duration.ZERO;

        int restartIndex = findBreakStartIndex(serverTimeNow);
        // Only records from the restart index onward count toward cycle duty time.
        for (int i = getCycleIndex(serverTimeNow); i >= restartIndex; --i) {
            IDriverHos hos = getAllDriverHos().get(i);
            if (!hos.isStatusActive() || hos.isPersonalConveyance()) {
                continue;
            }

            if (hos.getEventType() != EventType.Driving && !hos.getEventType().isOnDutyOrYardMoves() && !hos.isYardMoves()) {
                continue;
            }

            // Record ends are capped at the wall-clock time now, not serverTimeNow. Ends before
            // the start are clamped, giving a zero-length interval.
            DateTime hosEnd = TimeUtils.earlierOf(hos.getEndTimestamp(), DateTime.now());
            if (hosEnd.getMillis() < hos.getEventTime().getMillis()) {
                hosEnd = hos.getEventTime();
            }
            Interval recordWindow = new Interval(hos.getEventTime(), hosEnd);

            // overlap returns null when the record lies outside the cycle window, and such records
            // add nothing.
            Interval inWindow = cycleWindow.overlap(recordWindow);
            if (inWindow == null) {
                continue;
            }

            // Only the overlapping part counts, after excludeExemptDuration removes exempt time.
            cycleDutyTime = cycleDutyTime.plus(DrivingIntervals.excludeExemptDuration(hos, inWindow));
        }

        return new TriSpan(limits.getCycleLimit(), cycleDutyTime);
    }

    /**
     * Pairs the violation and warning sets returned by each collectViolations call.
     */
    private class RuleResult {
        final SortedSet<IDriverViolation> violations;
        final SortedSet<IDriverWarning> warnings;

        RuleResult(SortedSet<IDriverViolation> violations, SortedSet<IDriverWarning> warnings) {
            this.violations = violations;
            this.warnings = warnings;
        }
    }
}
