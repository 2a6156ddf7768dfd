package com.solnonia.hos;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.canada.rules.AlbertaBreakRule;
import com.solnonia.canada.rules.AlbertaShiftDriveRule;
import com.solnonia.canada.rules.AlbertaShiftDutyRule;
import com.solnonia.canada.rules.CanCycle1DutyRule;
import com.solnonia.canada.rules.CanCycle2DutyRule;
import com.solnonia.canada.rules.CanCycle2Off24Rule;
import com.solnonia.canada.rules.CanDailyDriveRule;
import com.solnonia.canada.rules.CanDailyDutyRule;
import com.solnonia.canada.rules.CanDailyOffDutyRule;
import com.solnonia.canada.rules.CanOilWellServiceRule;
import com.solnonia.canada.rules.CanShiftDriveRule;
import com.solnonia.canada.rules.CanShiftDutyRule;
import com.solnonia.canada.rules.CanShiftElapsedRule;
import com.solnonia.canada.rules.Can24OffDutyRule;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverDailyCache;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.TriSpan;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class CanadaHosRules extends BaseHosAlgorithm {

    public CanadaHosRules(IUserPreferences prefs, IDriverDailyCache driverDailyCache, List<IDriverHos> driverHosList, int firstDayOfMonthInDays) {
        super(prefs, driverDailyCache, driverHosList, Country.Canada, firstDayOfMonthInDays);
    }

    @Override
    protected IDrivingRule[] rulesFor(IDriverDaily driverDaily) {
        // Any rule set not listed here returns null.
        switch (driverDaily.getCycleCan()) {
            case Can70hr7daysSouth:
            case Can120hr14daysSouth:
            case Can80hr7daysNorth:
            case Can120hr14daysNorth:
                return new IDrivingRule[] {
                        new CanDailyOffDutyRule(this), new CanDailyDriveRule(this),
                        new CanDailyDutyRule(this), new CanShiftDriveRule(this),
                        new CanShiftDutyRule(this), new CanShiftElapsedRule(this),
                        new Can24OffDutyRule(this), new CanCycle1DutyRule(this),
                        new CanCycle2DutyRule(this), new CanCycle2Off24Rule(this),
                        new CanOilWellServiceRule(this)
                };

            case Alberta:
                return new IDrivingRule[] {
                        new AlbertaShiftDriveRule(this), new AlbertaShiftDutyRule(this),
                        new AlbertaBreakRule(this)
                };
        }

        return null;
    }

    /**
     * Sums driving and on-duty time going back until a duty period that follows at least 24 hours of rest.
     *
     * @param time time to calculate for
     * @return the summed driving and on-duty time
     */
    public Duration dutySinceLast24HourRest(DateTime time) {
        Duration total = Duration.ZERO;
        int edi = findBreakStartIndex(time);
        int bdi = getCycleIndex(time);

        for (int ei = bdi; ei >= edi; ei--) {
            IDriverHos driverHos = getAllDriverHos().get(ei);
            // Inactive and zero-length records are skipped.
            if (driverHos.getRecordStatus() != RecordStatus.Active || driverHos.calculateDurationToEnd().equals(Duration.ZERO))
                continue;

            EventType eventType = driverHos.getEventType();
            if (!driverHos.isPersonalConveyance() && (eventType == EventType.Driving || eventType == EventType.OnDuty)) {
                Duration amount = driverHos.calculateDurationAt(time);
                // The duty record is added before its preceding rest is checked, so the duty that
                // follows a 24h rest is included in the total.
                total = total.plus(amount);

                DateTime afterBreak = driverHos.getEventTime();
                for (int bi = ei - 1; bi >= 0; bi--) {
                    IDriverHos br = getAllDriverHos().get(bi);
                    if (br.isStatusActive()) {
                        // A preceding duty record ends this rest search, and the outer loop moves
                        // on to earlier records.
                        if (!br.isPersonalConveyance() && !br.getEventType().isNotDutyOrDriving())
                            break;
                        // Measured from the start of the earliest rest record reached so far to
                        // the start of the duty record, so consecutive rest and personal-use
                        // records add up. Example: rest starting at 16:00 with duty at 18:00 the
                        // next day is 26h, which reaches 24h.
                        Duration breakAmount = new Duration(br.getEventTime(), afterBreak);
                        if (!breakAmount.isShorterThan(Duration.standardHours(24)))
                            return total;
                    }
                }
            }
        }

        return total;
    }

    /**
     * Finds the latest duty period that follows at least 24 hours of rest.
     *
     * @param time The time to calculate for
     * @return The time from the start of that duty period's day until time, else zero
     */
    public Duration durationSinceLast24HourRest(DateTime time, IDriverDaily daily) {
        int edi = findBreakStartIndex(time);
        int bdi = getCycleIndex(time);

        for (int ei = bdi; ei >= edi; ei--) {
            IDriverHos driverHos = getAllDriverHos().get(ei);
            if (!driverHos.isStatusActive())
                continue;

            EventType eventType = driverHos.getEventType();
            if (!driverHos.isPersonalConveyance() && (eventType == EventType.Driving || eventType == EventType.OnDuty)) {
                DateTime afterBreak = driverHos.getEventTime();
                for (int bi = ei - 1; bi >= 0; bi--) {
                    IDriverHos br = getAllDriverHos().get(bi);
                    if (br.isStatusActive()) {
                        if (!br.isPersonalConveyance() && !br.getEventType().isNotDutyOrDriving())
                            break;
                        Duration breakAmount = new Duration(br.getEventTime(), afterBreak);
                        if (!breakAmount.isShorterThan(Duration.standardHours(24))) {
                            // Measures from the start of the day containing the duty start, not
                            // from the duty start itself.
                            DateTime lastReset = getDayStart(afterBreak);
                            return new Duration(lastReset, time);
                        }
                    }
                }
            }
        }

        return Duration.ZERO;
    }

    /**
     * Sums, in whole days, the rest periods of at least 24 hours that precede duty within the look-back window.
     *
     * @param date The time to calculate for
     * @return The summed whole days as a duration.
     */
    public Duration sum24HourRestDays(DateTime date) {
        Days singleDay = Days.ZERO; // accumulator for days available
        // The window starts 23 days before the start of date's day and ends at the end of that
        // day. Example: for a date on day 30 the window begins at the start of day 7.
        DateTime startOfWindow = getDayStart(date).plusDays(1).minusDays(24);

        int ei = getCycleIndex(date);

        for (int bi = ei; bi >= 0; bi--) {
            IDriverHos daySpan = getAllDriverHos().get(bi);
            if (!daySpan.isStatusActive()) {
                continue;
            }

            if (!daySpan.getEndTimestamp().isAfter(startOfWindow)) {
                break; // completely out of window
            }

            EventType startingEventType = daySpan.getEventType();
            if (!daySpan.isPersonalConveyance() && (startingEventType == EventType.Driving
                                             || startingEventType == EventType.OnDuty
                                             || startingEventType == EventType.YardMoves)) {
                DateTime dutyEnd = daySpan.getEventTime();

                // go back to the start of the rest run before this duty
                DateTime dutyStart = daySpan.getEventTime();
                // Only effective records in the run are walked. When two duty records are
                // adjacent, the run before the later one is empty, so that run adds nothing and
                // the same rest is not counted twice.
                for (int i = bi - 1; i >= 0; i--) {
                    IDriverHos restHos = getAllDriverHos().get(i);
                    if (restHos.isStatusActive()) {
                        // rest or personal use that still ends inside the window extends the run
                        if ((restHos.getEventType().isNotDutyOrDriving() || restHos.isPersonalConveyance())
                            && restHos.getEndTimestamp().isAfter(startOfWindow)) {
                            dutyStart = restHos.getEventTime();
                        } else {
                            break;
                        }
                    }
                }

                // Rest that began before the window is clipped to the window start.
                Duration timeToAdv = new Duration(TimeUtils.laterOf(dutyStart, startOfWindow), dutyEnd);
                if (timeToAdv.isShorterThan(Duration.standardHours(24))) {
                    continue;
                }

                // toStandardDays truncates. Example: 47h gives 1 day and 48h gives 2 days.
                Days days = timeToAdv.toStandardDays();
                singleDay = singleDay.plus(days);
            }
        }

        return singleDay.toStandardDuration();
    }

    // Sleeper berth periods can split the shift, so drive, duty and elapsed totals are computed here.
    private Duration[] computeSplitTotals(DateTime upto) {
        // When getShiftRestSpan(upto).left is not positive, all three totals are zero.
        if (!getShiftRestSpan(upto).left.isLongerThan(Duration.ZERO)) {
            return new Duration[] { Duration.ZERO, Duration.ZERO, Duration.ZERO };
        }

        Duration driveAmount = Duration.ZERO;
        Duration dutyAmount = Duration.ZERO;
        Duration elapsedAmount = Duration.ZERO; // Shift elapsed
        Duration driveAmountBefore = Duration.ZERO;
        Duration dutyAmountBefore = Duration.ZERO;
        Duration elapsedBefore = Duration.ZERO;

        // The scan starts at the latest duty record preceded by the reset hours of rest, or at
        // index 0 when there is none.
        int ei = findResetStartIndex(upto);
        IDriverHos splitRest = null; // Start of any split rest period

        for (; ei < getAllDriverHos().size(); ei++) {
            IDriverHos day = getAllDriverHos().get(ei);
            if (!day.isStatusActive())
                continue;

            // Records starting at or after upto end the scan. getDurationUntil clips the record in
            // progress to upto.
            if (!day.getEventTime().isBefore(upto))
                break; // completely out of range

            IDriverHos activeDay = day;
            Duration daySpan = activeDay.calculateDurationAt(upto);

            // A long enough sleeper period does not count toward shift elapsed time and may split the shift
            if (activeDay.getEventType() == EventType.Sleeper) {
                DateTime dt = activeDay.getEventTime();
                IDriverDaily driverDaily = getDriverDaily(dt);
                Duration split1min = isExempt(driverDaily) ? Duration.standardHours(4) : Duration.standardHours(2);
                Duration split2min = isExempt(driverDaily) ? Duration.standardHours(8)
                        : driverDaily.getDriveLimits(Country.Canada).getDailyOffDutyLimitFor(driverDaily);

                if (!daySpan.isShorterThan(split1min)) {
                    // Pairs this sleeper period with the previous qualifying one, each counted up
                    // to upto. Example with the exempt split: a 4h sleeper, then another 4h
                    // sleeper, gives 8h, which meets split2min.
                    Duration splitRestTotal = (splitRest == null ? Duration.ZERO : splitRest.calculateDurationAt(upto))
                            .plus(activeDay.calculateDurationAt(upto));
                    boolean splitPasses = !splitRestTotal.isShorterThan(split2min);

                    // A shift rule violation since the previous sleeper period prevents the roll back
                    boolean allowTwoShiftRuleViolations = true;
                    // Scans back only to the previous sleeper record. Any CAN shift drive, duty or
                    // elapsed violation on the records in between blocks the roll back.
                    for (int i = ei - 1; i > 0; i--) {
                        IDriverHos hos = getAllDriverHos().get(i);
                        if (hos.isStatusActive()) {
                            if (hos.getEventType() == EventType.Sleeper)
                                break;

                            for (IDriverViolation violation : hos.getCalc().getViolations()) {
                                if (violation.getRuleType() == DrivingRuleType.CAN_SHIFT_DRIVE_HOURS
                                        || violation.getRuleType() == DrivingRuleType.CAN_SHIFT_DUTY_HOURS
                                        || violation.getRuleType() == DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS) {
                                    allowTwoShiftRuleViolations = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Totals reached before this sleeper period become the next roll back point
                    Duration driveAmountPrior = driveAmount;
                    Duration dutyAmountPrior = dutyAmount;
                    Duration elapsedPrior = elapsedAmount;

                    // If both split rests together reach the reset and no shift violation was found,
                    // roll the totals back to the previous roll back point
                    if (splitPasses & allowTwoShiftRuleViolations) {
                        driveAmount = driveAmount.minus(driveAmountBefore);
                        dutyAmount = dutyAmount.minus(dutyAmountBefore);
                        elapsedAmount = elapsedAmount.minus(elapsedBefore);
                    }
                    // Offsets the elapsed time added below for this sleeper period
                    elapsedAmount = elapsedAmount.minus(activeDay.calculateDurationAt(upto));

                    splitRest = activeDay;
                    driveAmountBefore = driveAmountPrior;
                    dutyAmountBefore = dutyAmountPrior;
                    elapsedBefore = elapsedPrior;
                }
            }

            if (activeDay.getEventType() == EventType.Driving) {
                driveAmount = driveAmount.plus(daySpan);
            }

            if (!activeDay.isPersonalConveyance()
                    && (activeDay.getEventType() == EventType.Driving
                            || activeDay.getEventType() == EventType.OnDuty)) {
                dutyAmount = dutyAmount.plus(daySpan);
            }

            elapsedAmount = elapsedAmount.plus(activeDay.calculateDurationAt(upto));
        }

        return new Duration[] { driveAmount, dutyAmount, elapsedAmount };
    }

    @Override
    public TriSpan getShiftDriveSpan(DateTime time, IDriverDaily driverDaily) {
        // Usage is the drive total from computeSplitTotals, compared against the Canadian shift
        // drive limit.
        Duration used = getDrivingTotal(time);
        Duration available = driverDaily.getDriveLimits(Country.Canada).getCanShiftDriveLimitFor(driverDaily);
        return new TriSpan(available, used);
    }

    @Override
    public TriSpan getShiftElapsedSpan(DateTime time, IDriverDaily driverDaily) {
        // Daily usage is the shift elapsed total, not on-duty time.
        Duration used = getElapsedTotal(time);
        Duration available = driverDaily.getDriveLimits(Country.Canada).getShiftLimitFor(driverDaily);
        return new TriSpan(available, used);
    }

    @Override
    public TriSpan getDrivingSpan(DateTime time, IDriverDaily driverDaily) {
        // Shift driving, as CanShiftDriveRule counts it.
        return getShiftDriveSpan(time, driverDaily);
    }

    @Override
    public TriSpan getBreakDriveSpan(DateTime time) {
        // No break-drive limit applies: the maximum duration is available and nothing is used.
        return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
    }

    /**
     * Picks whichever of the 6 hour / 30 minute and 4 hour / 10 minute break limits leaves more time.
     *
     * @param time
     *            The time being processed.
     */
    public TriSpan getBreakRequirement(DateTime time) {
        Duration amount30 = findBreakStart(time, Duration.standardMinutes(30));
        Duration amount10 = findBreakStart(time, Duration.standardMinutes(10));
        // Compares the time left under each limit and uses the one with more. Example: 2h since a
        // 30 minute break leaves 4h, and 1h since a 10 minute break leaves 3h, so the 6 hour limit
        // is used. On a tie the 4 hour limit is used. Joda treats a null amount from
        // findBreakStart as zero here.
        return (Duration.standardHours(6).minus(amount30).isLongerThan(Duration.standardHours(4).minus(amount10)))
                ? new TriSpan(Duration.standardHours(6), amount30)
                : new TriSpan(Duration.standardHours(4), amount10);
    }

    // Time since the end of the latest non-driving run at least breakLength long, or null if none.
    private Duration findBreakStart(DateTime time, Duration breakLength) {
        int ei = getHosDayIndex(time);

        for (int bi = ei; bi >= 0; bi--) {
            IDriverHos daySpan = getAllDriverHos().get(bi);
            if (!daySpan.isStatusActive()) {
                continue;
            }

            // The run's end is clipped to time, so a record still in progress counts only up to
            // time.
            DateTime spanEnd = TimeUtils.earlierOf(daySpan.getEndTimestamp(), time);
            // Walk back through the contiguous non-driving records ending at spanEnd
            while (daySpan.getEventType() != EventType.Driving || daySpan.isPersonalConveyance()) {
                // The run is measured from the current record's start to the fixed spanEnd, so
                // each step back lengthens it. Personal-use driving counts as non-driving.
                if (!new Interval(daySpan.getEventTime(), spanEnd).toDuration().isShorterThan(breakLength))
                    return new Interval(spanEnd, time).toDuration();
                // Skips ineffective records while stepping back.
                do {
                    bi--;
                    if (bi < 0)
                        return null;
                    daySpan = getAllDriverHos().get(bi);
                } while (!daySpan.isStatusActive());
            }
        }

        return null;
    }

    @Override
    public TriSpan getCycleRestSpan(DateTime time) {
        // Cycle limits are based on rest.
        return getCycleRest(time);
    }

    @Override
    public TriSpan getShiftRestSpan(DateTime time) {
        // Shift limits are based on rest.
        return getShiftRest(time);
    }

    /**
     * Sums the driving time that overlaps the given range.
     *
     * @param lower
     *            The low bound for the sum
     * @param upper
     *            The high bound for the sum
     */
    public Duration sumDrivingBetween(DateTime lower, DateTime upper) {
        // Joda rejects an interval whose end is before its start, so lower must not be after
        // upper. The same holds for each record's start and end.
        Interval collectingWindow = new Interval(lower, upper);
        int startOfSearch;
        int edix;

       startOfSearch = getHosDayIndex(lower);
       edix = getCycleIndex(upper);

        Duration ret = Duration.ZERO;
        for (int six = startOfSearch; six <= edix; six++) {
            IDriverHos recordFile = getAllDriverHos().get(six);
            if (!recordFile.isStatusActive() || recordFile.getEventType() != EventType.Driving
                    || recordFile.isPersonalConveyance()) {
                continue;
            }

            Interval overlappedDuration = collectingWindow
                    .overlap(new Interval(recordFile.getEventTime(), recordFile.getEndTimestamp()));

            // Joda returns null when the intervals do not overlap, including when they only touch.
            if (overlappedDuration == null)
                continue;

            ret = ret.plus(overlappedDuration.toDuration());
        }

        return ret;
    }

    /**
     * Sums the driving, on-duty and yard move time that overlaps the given range.
     *
     * @param lower
     *            The low bound for the sum
     * @param upper
     *            The high bound for the sum
     */
    public Duration sumOnDutyBetween(DateTime lower, DateTime upper) {
        Interval collectingWindow = new Interval(lower, upper);
        int startOfSearch;
        int edix;

        startOfSearch = getHosDayIndex(lower);
        edix = getCycleIndex(upper);

        Duration ret = Duration.ZERO;
        for (int six = startOfSearch; six <= edix; six++) {
            IDriverHos recordFile = getAllDriverHos().get(six);
            // Unlike sumDrivingBetween, yard moves count here, and personal use is excluded for
            // every event type.
            if (!recordFile.isStatusActive()
                    || recordFile.isPersonalConveyance()
                    || !(recordFile.getEventType() == EventType.Driving
                         || recordFile.getEventType() == EventType.OnDuty
                         || recordFile.getEventType() == EventType.YardMoves)) {
                continue;
            }

            Interval overlappedDuration = collectingWindow
                    .overlap(new Interval(recordFile.getEventTime(), recordFile.getEndTimestamp()));

            if (overlappedDuration == null)
                continue;

            ret = ret.plus(overlappedDuration.toDuration());
        }

        return ret;
    }

    /**
     * Sums the rest and personal use time that overlaps the given range, counting only overlaps of at least 30 minutes.
     *
     * @param lower
     *            The low bound for the sum
     * @param upper
     *            The high bound for the sum
     */
    public Duration sumRestBetween(DateTime lower, DateTime upper) {
        Interval collectingWindow = new Interval(lower, upper);
        int startOfSearch;
        int edix;

        startOfSearch = getHosDayIndex(lower);
        edix = getCycleIndex(upper);

        // Step the starting index back to the nearest effective HOS
        List<IDriverHos> hosRecords = getAllDriverHos();
         while (startOfSearch > 0 && !hosRecords.get(startOfSearch).isStatusActive()) {
             hosRecords = getAllDriverHos();
             startOfSearch--;
         }

        Duration ret = Duration.ZERO;
        for (int six = startOfSearch; six <= edix; six++) {
            IDriverHos recordFile = getAllDriverHos().get(six);
            if (!recordFile.isStatusActive() || !recordFile.getEventType().isNotDutyOrDriving() && !recordFile.isPersonalConveyance()) {
                continue;
            }

            Interval overlappedDuration = collectingWindow
                    .overlap(new Interval(recordFile.getEventTime(), recordFile.getEndTimestamp()));

            // Each record's overlap must reach 30 minutes on its own. Two adjacent 20 minute rests
            // add nothing.
            if (overlappedDuration == null || overlappedDuration.toDuration().isShorterThan(Duration.standardMinutes(30)))
                continue;

            ret = ret.plus(overlappedDuration.toDuration());
        }

        return ret;
    }

    /**
     * Length of the rest run just before the shift start found for dayCreditCountStart,
     * not reaching back before lastWindowDept.
     *
     * @param lastWindowDept
     *            Earliest time counted
     * @param dayCreditCountStart
     *            Time whose shift start is used
     */
    public Duration durationSinceLastBreak(DateTime lastWindowDept, DateTime dayCreditCountStart) {
        int cycleStartingIndex = findResetStartIndex(dayCreditCountStart);
        DateTime dayCredCountEnd = getAllDriverHos().get(cycleStartingIndex).getEventTime();
        // Starts at zero length, so the result is zero when no rest directly precedes the shift
        // start.
        Interval intv = new Interval(dayCredCountEnd, dayCredCountEnd);
        int i = cycleStartingIndex - 1;
        for (; i >= 0; i--) {
            IDriverHos spnPtr = getAllDriverHos().get(i);

            if (!spnPtr.isStatusActive())
                continue;

            EventType evCat = spnPtr.getEventType();

            if (spnPtr.getEndTimestamp().isBefore(lastWindowDept))
                break;
            if (!spnPtr.isPersonalConveyance() && (evCat == EventType.Driving || evCat == EventType.OnDuty)) {
                break;
            }

            intv = new Interval(TimeUtils.laterOf(spnPtr.getEventTime(), lastWindowDept), dayCredCountEnd);
        }

        return intv.toDuration();
    }

    public Duration sumSplitRestBetween(DateTime lastDutyEnd, DateTime dayCreditCountStart) {
        Interval collectingWindow = new Interval(lastDutyEnd, dayCreditCountStart);
        int startOfSearch;
        int edix;

        startOfSearch = getHosDayIndex(lastDutyEnd);
        edix = getCycleIndex(dayCreditCountStart);

        Duration ret = Duration.ZERO;
        for (int six = startOfSearch; six <= edix; six++) {
            IDriverHos recordFile = getAllDriverHos().get(six);

            if (!recordFile.isStatusActive() || !recordFile.getEventType().isNotDutyOrDriving() && !recordFile.isPersonalConveyance())
                continue;

            // Walk back to the start of the rest run
            int aheadIndex = six;

            while (aheadIndex >= 0) {
                if (getAllDriverHos().get(aheadIndex).getEventType().isNotDutyOrDriving()
                        || getAllDriverHos().get(aheadIndex).isPersonalConveyance()
                        || recordFile.getRecordStatus() != RecordStatus.Active
                        || recordFile.calculateDurationToEnd().equals(Duration.ZERO)) {
                    recordFile = getAllDriverHos().get(aheadIndex);
                    aheadIndex--;
                } else
                    break;
            }

            DateTime splitStart = recordFile.getEventTime();

            // Walk forward to the end of the rest run
            int backIndex = -1;
            while (six < getAllDriverHos().size()) {
                if (!getAllDriverHos().get(six).getEventType().isNotDutyOrDriving()
                        && !getAllDriverHos().get(six).isPersonalConveyance()
                        && recordFile.getRecordStatus() == RecordStatus.Active
                        && !recordFile.calculateDurationToEnd().equals(Duration.ZERO)) {
                    break;
                }
                recordFile = getAllDriverHos().get(six);
                backIndex = six++;
            }

            // Moves six to the last record of the rest run, so the for loop does not credit the
            // same run again from a later record.
            if (backIndex != -1)
                six = backIndex;

            Interval driver = new Interval(splitStart, recordFile.getEndTimestamp());
            Interval credited;
            Interval ni = null; // Second credited part of a rest of 8 hours or more
            Duration splitIneligibleLimit = Duration.standardHours(8);
            // Rest runs of 8h or more are credited in two parts: the part after the first 8h and
            // the part before the last 8h. Example: a 10h run from 20:00 to 06:00 credits
            // 04:00-06:00 and 20:00-22:00, 2h each. A run of exactly 8h credits nothing.
            if (!driver.toDuration().isShorterThan(splitIneligibleLimit)) {
                // Credit the rest after its first 8 hours and the rest before its last 8 hours
                DateTime getOff = driver.getStart().plus(splitIneligibleLimit);
                DateTime endtime = TimeUtils.earlierOf(driver.getEnd(), dayCreditCountStart);
                // laterOf keeps the interval from ending before it starts when dayCreditCountStart
                // comes before getOff. In that case the part has zero length.
                credited = new Interval(getOff, TimeUtils.laterOf(getOff, endtime));
                getOff = driver.getStart();
                endtime = TimeUtils.earlierOf(driver.getEnd().minus(splitIneligibleLimit), dayCreditCountStart);
                ni = new Interval(getOff, TimeUtils.laterOf(getOff, endtime));
            } else {
                // Clip the rest to the region within the window
                DateTime getOff = TimeUtils.laterOf(driver.getStart(), lastDutyEnd);
                DateTime endtime = TimeUtils.earlierOf(driver.getEnd(), dayCreditCountStart);
                credited = new Interval(getOff, TimeUtils.laterOf(getOff, endtime));
            }
            Interval overlappedDuration = collectingWindow.overlap(credited);
            if (overlappedDuration != null) {
                // Each credited part must reach 30 minutes on its own to count.
                if (!overlappedDuration.toDuration().isShorterThan(Duration.standardMinutes(30)))
                    ret = ret.plus(overlappedDuration.toDuration());
            }

            if (ni != null) {
                overlappedDuration = collectingWindow.overlap(ni);
                if (overlappedDuration != null) {
                    if (!overlappedDuration.toDuration().isShorterThan(Duration.standardMinutes(30)))
                        ret = ret.plus(overlappedDuration.toDuration());
                }
            }
        }
        return ret;
    }

    /**
     * Each call runs the full computeSplitTotals pass, so reading all three totals repeats the
     * work three times.
     */
    public Duration getDrivingTotal(DateTime time) {
        Duration[] splits = computeSplitTotals(time);
        return splits[0];
    }

    public Duration getOnDutyTotal(DateTime time) {
        Duration[] splits = computeSplitTotals(time);
        return splits[1];
    }

    private Duration getElapsedTotal(DateTime time) {
        Duration[] splits = computeSplitTotals(time);
        return splits[2];
    }

    /**
     * A driver daily with a non-empty exemption note uses the 4 and 8 hour sleeper split.
     *
     * @param driverDaily DriverDaily object to check
     * @return whether the exemption note is set
     */
    private boolean isExempt(IDriverDaily driverDaily) {
        String exemptionNote = driverDaily.getExceptionRemarks();
        // A null or empty note both mean not exempt.
        if (exemptionNote == null)
            return false;
        return !exemptionNote.isEmpty();
    }

    private TriSpan getShiftRest(DateTime time) {
        int startSearchIdx = getHosDayIndex(time); // find start index
        IDriverHos shift = getAllDriverHos().get(startSearchIdx); // initialize with the current record

        IDriverDaily driverDaily = getDriverDaily(time);
        Duration available = driverDaily.getDriveLimits(Country.Canada).getRestLimit();

        // If we're on duty now, the rest taken is zero.
        if (!shift.isPersonalConveyance()
                && (shift.getEventType() == EventType.OnDuty
                        || shift.getEventType() == EventType.Driving)) {
            // Zero rest is returned while the current record is on duty or driving and not
            // personal use.
            return new TriSpan(available, Duration.ZERO);
        }

        // Find where the current rest run started.
        for (int i = startSearchIdx; i >= 0; i--) {
            IDriverHos spanCalendarLocal = getAllDriverHos().get(i);

            if (spanCalendarLocal.isStatusActive()) {
                EventType evCat = spanCalendarLocal.getEventType();

                // Only off duty, sleeper or personal use extend the run. Any other effective event
                // type ends it.
                if (evCat != EventType.OffDuty && evCat != EventType.Sleeper && !spanCalendarLocal.isPersonalConveyance()) {
                    break;
                }

                shift = spanCalendarLocal;
            }
        }

        // Rest is measured from the start of the earliest record in the run up to time.
        return new TriSpan(available, new Duration(shift.getEventTime(), time));
    }

    /**
     * Returns the cycle rest requirement and the time since the end of the latest effective duty record.
     *
     * @param time DateTime
     * @return TriSpan
     */
    private TriSpan getCycleRest(DateTime time) {
        int startSearchIdx = getHosDayIndex(time); // find start index
        // Step back to the nearest effective record
        List<IDriverHos> spanCalendar = getAllDriverHos();
        IDriverHos rest = spanCalendar.get(startSearchIdx);

        while (!rest.isStatusActive() && startSearchIdx > 0) {
            spanCalendar = getAllDriverHos();
            rest = spanCalendar.get(--startSearchIdx);
        }

        IDriverDaily driverDaily = getDriverDaily(time);
        Duration available = driverDaily.getDriveLimits(Country.Canada).getRestartLimitFor(driverDaily);

        // If we're on duty now, the rest taken is zero.
        if (!rest.isPersonalConveyance()
                && (rest.getEventType() == EventType.OnDuty
                        || rest.getEventType() == EventType.Driving)) {
            return new TriSpan(available, Duration.ZERO);
        }

        // Walk back to the latest effective duty record
        for (int i = startSearchIdx; i >= 0; i--) {
            rest = getAllDriverHos().get(i);
            if (rest.isStatusActive() && !rest.getEventType().isNotDutyOrDriving() && !rest.isPersonalConveyance())
                return new TriSpan(available, new Duration(rest.getEndTimestamp(), time));
        }

        return new TriSpan(available, new Duration(rest.getEventTime(), time));
    }

    /**
     * Finds the latest driving or on-duty record that is preceded by at least the reset hours of rest.
     *
     * @return index of that record, or 0 if none
     */
    private int findResetStartIndex(DateTime time) {
        Duration restLimit = getDriverDaily(time).getDriveLimits(Country.Canada).getRestLimit();

        for (int idx = getHosDayIndex(time); idx >= 0; idx--) {
            IDriverHos spnPtr = getAllDriverHos().get(idx);
            if (spnPtr.isStatusActive()
                    && !spnPtr.isPersonalConveyance()
                    && (spnPtr.getEventType() == EventType.Driving || spnPtr.getEventType() == EventType.OnDuty)) {
                Duration tot = Duration.ZERO; // rest before this record

                // Survey back until the rest before idx meets or exceeds the reset hours.
                for (int i = idx - 1; i >= 0; i--) {
                    IDriverHos prior = getAllDriverHos().get(i);
                    if (prior.isStatusActive() && !prior.getEventType().isNotDutyOrDriving() && !prior.isPersonalConveyance())
                        break;

                    if (prior.isStatusActive()) {
                        // Rest still in progress counts only up to time, and each record's extra
                        // duration is added to the total.
                        tot = tot.plus(new Duration(prior.getEventTime(), TimeUtils.earlierOf(prior.getEndTimestamp(), time)))
                                .plus(prior.getCanDoubleDip());
                        if (!tot.isShorterThan(restLimit)) {
                            return idx;
                        }
                    }
                }
            }
        }
        // Also returned when no record qualifies, which is the same value as the first record's
        // index.
        return 0;
    }

}
