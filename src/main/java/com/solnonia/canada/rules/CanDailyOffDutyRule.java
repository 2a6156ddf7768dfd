/*
 * Works out how much daily off-duty time a driver can still fit into the current day. Each
 * evaluation first stores the limit for that day, then follows one of two paths. One path applies
 * off-duty deferral and split rest. The other plainly compares rest already taken plus the time
 * left in the day against the limit. Both paths return the limit paired with that limit minus a
 * computed margin. Both also set or clear the deferral marker on the day being evaluated, which a
 * later day reads back through getCanOffDutyDeferral.
 */
package com.solnonia.canada.rules;

import com.solnonia.hos.CanadaHosRules;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.TriSpan;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CanDailyOffDutyRule implements IDrivingRule {

    private final CanadaHosRules calculator;
    /**
     * Holds the limit from the most recent evaluateSpan call. The three text methods read it, so
     * evaluateSpan must run on this instance before any of them.
     */
    private Duration offDutyLimit;

    public CanDailyOffDutyRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos driverHos, DateTime dt,
                                IDriverDaily driverDaily) {
        // This is set on every evaluation, so a shared instance always reflects the last day it
        // evaluated.
        offDutyLimit = driverDaily.getDriveLimits(Country.Canada).getDailyOffDutyLimitFor(driverDaily);

        // A true result from isNotAlbertaCanada selects the deferral and split-rest path;
        // otherwise the plain calculation runs.
        if (HosExceptionChecks.isNotAlbertaCanada(Country.Canada, driverDaily)) {
            return evaluateWithExemption(driverHos, dt, driverDaily);
        } else {
            return evaluateStandard(driverHos, dt, driverDaily);
        }
    }

    private TriSpan evaluateWithExemption(IDriverHos driverHos, DateTime dt,
                                          IDriverDaily driverDaily) {
        boolean dailyOffWithSplitOff = calculator.getPreferences().getCanUseOffDutyDeferral();
        DateTime startOfDay = calculator.getDayStart(dt);
        // A dt exactly on the day boundary moves the window back one day, so an evaluation at
        // midnight covers the day that just ended rather than an empty one.
        if (startOfDay.isEqual(dt)) {
            startOfDay = dt.minusDays(1);
        }
        DateTime endOfDay = startOfDay.plusDays(1);
        // The previous day's deferral marker decides which of the two deferral formulas below
        // applies.
        IDriverDaily prevDay = calculator.getDriverDaily(startOfDay.minusDays(1));
        Duration continuousOffDuty = calculator.sumRestBetween(startOfDay, dt);
        Duration splitOffDutyTimeToday = calculator.sumSplitRestBetween(startOfDay, dt);
        // Work time since the last break, plus all time left in the day, gives the most work the
        // day could still contain.
        Duration workTimeWinLimit = calculator.durationSinceLastBreak(startOfDay, dt).plus(new Duration(dt, endOfDay));
        // All time left in the day, assuming it could all be taken off duty.
        Duration offDutyWinLimit = new Duration(dt, endOfDay);

        Duration requiredToday;
        if (dailyOffWithSplitOff && !HosExceptionChecks.hasCanSpecialPermit(driverDaily)
                && !HosExceptionChecks.hasAnyExemption(driverDaily, Country.Canada)) {
            // No deferral was carried from the previous day, so this day may start one.
            if (prevDay.getCanOffDutyDeferral() == null) {
                Duration today = (continuousOffDuty.plus(offDutyWinLimit));
                Duration todaySplit = splitOffDutyTimeToday.plus(offDutyWinLimit);
                // The margin is the smaller of two values: off-duty time reachable today minus 10
                // h, and split rest reachable today minus 2 h. For example, 2 h off so far, 2 h of
                // split rest so far and 6 h left in the day give min(8-10, 8-2) = -2 h.
                requiredToday = (TimeUtils.shorterOf(today.minus(Duration.standardHours(10)),
                        todaySplit.minus(Duration.standardHours(2))));
                // Once reachable off-duty time exceeds the limit, the margin is recomputed from
                // the work-time window instead.
                if (today.isLongerThan(offDutyLimit)) {
                    requiredToday = workTimeWinLimit.minus(offDutyLimit);
                }
                // A shortfall of up to 2 hours is recorded as deferred off-duty time
                if (dailyOffWithSplitOff && requiredToday.isShorterThan(Duration.ZERO)
                        && !requiredToday.isShorterThan(Duration.standardHours(-2))
                        && workTimeWinLimit.isShorterThan(Duration.standardHours(10))) {
                    driverDaily.setCanOffDutyDeferral(dt.plus(requiredToday));
                    requiredToday = TimeUtils.shorterOf(requiredToday.plus(Duration.standardHours(2)),
                            workTimeWinLimit.minus(Duration.standardHours(8)));
                } else {
                    // Any other outcome clears a deferral that may have been recorded by an
                    // earlier evaluation of this day.
                    driverDaily.setCanOffDutyDeferral(null);
                }
            } else {
                Duration today = (continuousOffDuty.plus(offDutyWinLimit));
                // Off-duty time reachable today that was not split rest, less the limit.
                Duration minusSplit = today.minus(splitOffDutyTimeToday).minus(offDutyLimit);
                // Reachable off-duty time over both days must reach 20 h; this value is the amount
                // above or below that.
                Duration plusConn = today.plus(
                        calculator.sumRestBetween(startOfDay.minusDays(1), startOfDay))
                        .minus(Duration.standardHours(20));
                Duration driven1 = calculator.sumDrivingBetween(startOfDay.minusDays(1), startOfDay);
                Duration driven2 = calculator.sumDrivingBetween(startOfDay, dt);
                // The smallest of the four values wins. The driving term allows 26 h over the two
                // days; for example, 13 h yesterday and 10 h today leave 3 h.
                requiredToday = TimeUtils.shorterOf(minusSplit, plusConn,
                        Duration.standardHours(26).minus(driven2.plus(driven1)),
                        workTimeWinLimit.minus(Duration.standardHours(8)));
            }

            // A negative margin makes this value exceed the limit; for example, a 10-hour limit
            // and a -2 h margin give 12 h.
            Duration sparePastNeed = offDutyLimit.minus(requiredToday);
            return new TriSpan(offDutyLimit, sparePastNeed);
        } else {
            Duration today = continuousOffDuty.plus(offDutyWinLimit);
            Duration todayWithSplit = splitOffDutyTimeToday.plus(offDutyWinLimit);
            // A special permit or any Canadian exemption drops the 2 h split-rest requirement to
            // zero.
            Duration splitRequired = ((HosExceptionChecks.hasCanSpecialPermit(driverDaily) ||
                    HosExceptionChecks.hasAnyExemption(driverDaily, Country.Canada)))
                    ? Duration.ZERO : Duration.standardHours(2);
            requiredToday = TimeUtils.shorterOf(today.minus(offDutyLimit),
                    todayWithSplit.minus(splitRequired));
            // Without deferral this path never keeps a marker, so the next day takes the
            // no-deferral branch.
            driverDaily.setCanOffDutyDeferral(null);
            Duration sparePastNeed = offDutyLimit.minus(requiredToday);
            return new TriSpan(offDutyLimit, sparePastNeed);
        }
    }

    private TriSpan evaluateStandard(IDriverHos driverHos, DateTime dt,
                                     IDriverDaily driverDaily) {
        DateTime startOfDay = calculator.getDayStart(dt);
        if (startOfDay.isEqual(dt)) {
            startOfDay = dt.minusDays(1);
        }
        DateTime endOfDay = startOfDay.plusDays(1);
        driverDaily.setCanOffDutyDeferral(null);
        // Rest taken so far plus all time left in the day, less the limit. For example, a 10-hour
        // limit, 4 h rested and 5 h remaining give -1 h, so the second value is 11 h.
        Duration contDutyOff = calculator.sumRestBetween(startOfDay, dt)
                .plus(new Duration(dt, endOfDay)).minus(offDutyLimit);
        Duration sparePastNeed = offDutyLimit.minus(contDutyOff);
        return new TriSpan(offDutyLimit, sparePastNeed);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_OFF_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos driverHos, DateTime dt,
                                    IDriverDaily driverDaily) {
        // offDutyLimit is null until evaluateSpan has run on this instance.
        return String.valueOf(offDutyLimit.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                  DateTime violationTime) {
        return String.format(Locale.US, "Can Section 14. You will be unable to meet your " +
                        "daily off duty requirement of %d hours", offDutyLimit.getStandardHours());
    }

    @Override
    public String getRuleDescription() {
        return "Can Section 14. Daily Off Duty Hours";
    }

    @Override
    public String describeWarning(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                                  DateTime violationTime) {
        return "Can Section 14. " + String.valueOf(offDutyLimit.getStandardHours())
                + " Daily Off Duty Violation at " + TimeUtils.formatDateTimeShort(violationTime);
    }
}
