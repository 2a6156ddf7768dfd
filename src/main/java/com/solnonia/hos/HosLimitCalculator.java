package com.solnonia.hos;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.rules.CycleDutyRule;
import com.solnonia.hos.rules.RestBreakRule;
import com.solnonia.hos.rules.ShiftDriveRule;
import com.solnonia.hos.rules.ShiftDutySpanRule;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverDailyCache;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * US hours of service: shift driving, shift duty span, driving before a break and cycle duty,
 * each against the US limits of the daily.
 */
public class HosLimitCalculator extends BaseHosAlgorithm {

    public HosLimitCalculator(IUserPreferences prefs, IDriverDailyCache driverDailyCache, List<IDriverHos> driverHosList, int firstDayOfMonthInDays) {
        super(prefs, driverDailyCache, driverHosList, Country.USA, firstDayOfMonthInDays);
    }

    @Override
    protected IDrivingRule[] rulesFor(IDriverDaily driverDaily) {
        return new IDrivingRule[] {
                new ShiftDriveRule(this), new ShiftDutySpanRule(this),
                new RestBreakRule(this), new CycleDutyRule(this)
        };
    }

    /**
     * Driving since the start of the shift, against the shift driving limit.
     */
    @Override
    public TriSpan getShiftDriveSpan(DateTime time, IDriverDaily driverDaily) {
        Duration limit = driverDaily.getDriveLimits(Country.USA).getShiftDriveLimitFor(driverDaily);
        DateTime shiftStart = findShiftStart(time);
        return new TriSpan(limit, shiftStart == null ? Duration.ZERO : sumDrivingBetween(shiftStart, time));
    }

    /**
     * Time elapsed since the start of the shift, against the shift duty span limit.
     */
    @Override
    public TriSpan getShiftElapsedSpan(DateTime time, IDriverDaily driverDaily) {
        Duration limit = driverDaily.getDriveLimits(Country.USA).getShiftLimitFor(driverDaily);
        DateTime shiftStart = findShiftStart(time);
        return new TriSpan(limit, shiftStart == null ? Duration.ZERO : new Duration(shiftStart, time));
    }

    /**
     * Driving since the end of the latest non-driving run at least as long as the break, against
     * the break-drive limit.
     */
    @Override
    public TriSpan getBreakDriveSpan(DateTime time) {
        IDriverDaily driverDaily = getDriverDaily(time);
        Duration limit = driverDaily.getDriveLimits(Country.USA).getRestBreakLimit();
        Duration breakLength = driverDaily.getDriveLimits(Country.USA).getBreakLength();

        DateTime breakEnd = new DateTime(0L);
        for (int bi = getHosDayIndex(time); bi >= 0; bi--) {
            IDriverHos daySpan = getAllDriverHos().get(bi);
            if (!daySpan.isStatusActive() || isDriving(daySpan)) {
                continue;
            }

            // Walk back through the contiguous non-driving records ending here
            DateTime spanEnd = TimeUtils.earlierOf(daySpan.getEndTimestamp(), time);
            DateTime spanStart = daySpan.getEventTime();
            for (int i = bi - 1; i >= 0; i--) {
                IDriverHos prior = getAllDriverHos().get(i);
                if (!prior.isStatusActive())
                    continue;
                if (isDriving(prior))
                    break;
                spanStart = prior.getEventTime();
                bi = i;
            }

            if (!new Duration(spanStart, spanEnd).isShorterThan(breakLength)) {
                breakEnd = spanEnd;
                break;
            }
        }

        return new TriSpan(limit, sumDrivingBetween(breakEnd, time));
    }

    @Override
    public TriSpan getDrivingSpan(DateTime time, IDriverDaily driverDaily) {
        return getShiftDriveSpan(time, driverDaily);
    }

    @Override
    public TriSpan getShiftRestSpan(DateTime time) {
        // Shift limits are based on rest.
        IDriverDaily driverDaily = getDriverDaily(time);
        return getRestSpan(time, driverDaily.getDriveLimits(Country.USA).getRestLimit());
    }

    @Override
    public TriSpan getCycleRestSpan(DateTime time) {
        // Cycle limits are based on the restart.
        IDriverDaily driverDaily = getDriverDaily(time);
        return getRestSpan(time, driverDaily.getDriveLimits(Country.USA).getRestartLimitFor(driverDaily));
    }

    /**
     * Sums the driving time, personal use excluded, that overlaps the given range.
     */
    public Duration sumDrivingBetween(DateTime lower, DateTime upper) {
        Duration ret = Duration.ZERO;
        for (IDriverHos recordFile : getAllDriverHos()) {
            if (!recordFile.isStatusActive() || !isDriving(recordFile)) {
                continue;
            }
            DateTime start = TimeUtils.laterOf(recordFile.getEventTime(), lower);
            DateTime end = TimeUtils.earlierOf(recordFile.getEndTimestamp(), upper);
            if (start.isBefore(end)) {
                ret = ret.plus(new Duration(start, end));
            }
        }
        return ret;
    }

    // The rest requirement and the rest taken since the latest effective duty record.
    private TriSpan getRestSpan(DateTime time, Duration available) {
        DateTime restStart = time;
        for (int i = getHosDayIndex(time); i >= 0; i--) {
            IDriverHos rest = getAllDriverHos().get(i);
            if (!rest.isStatusActive())
                continue;
            if (isDuty(rest))
                break;
            restStart = rest.getEventTime();
        }
        return new TriSpan(available, new Duration(restStart, time));
    }

    /**
     * Start of the latest driving or on-duty record preceded by at least the rest limit of rest,
     * or null when that rest has been taken again since, or when there is no such record.
     */
    private DateTime findShiftStart(DateTime time) {
        // A full rest taken up to time ends the shift
        if (!getShiftRestSpan(time).left.isLongerThan(Duration.ZERO)) {
            return null;
        }
        Duration restLimit = getDriverDaily(time).getDriveLimits(Country.USA).getRestLimit();

        for (int idx = getHosDayIndex(time); idx > 0; idx--) {
            IDriverHos spnPtr = getAllDriverHos().get(idx);
            if (!isDuty(spnPtr) || !spnPtr.getEventTime().isBefore(time))
                continue;

            DateTime restStart = spnPtr.getEventTime();
            for (int i = idx - 1; i >= 0; i--) {
                IDriverHos prior = getAllDriverHos().get(i);
                if (!prior.isStatusActive())
                    continue;
                if (isDuty(prior))
                    break;
                restStart = prior.getEventTime();
            }

            if (!new Duration(restStart, spnPtr.getEventTime()).isShorterThan(restLimit)) {
                return spnPtr.getEventTime();
            }
        }
        return null;
    }

    private static boolean isDriving(IDriverHos hos) {
        return !hos.isPersonalConveyance() && hos.getEventType() == EventType.Driving;
    }

    private static boolean isDuty(IDriverHos hos) {
        return hos.isStatusActive() && !hos.isPersonalConveyance()
                && (hos.getEventType() == EventType.Driving || hos.getEventType() == EventType.OnDuty);
    }
}
