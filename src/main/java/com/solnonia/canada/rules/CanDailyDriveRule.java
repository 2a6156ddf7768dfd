/*
 * Daily driving check for Canadian hours of service. During non-exempt driving, evaluateSpan asks
 * the shared calculator for the day start and the driving summed from it, then pairs that total
 * with the day's limit. The describe and message methods read the same limit again and show only
 * its whole hours. Any other event returns TimeUtils.MAX_DURATION as the limit with zero used.
 */
package com.solnonia.canada.rules;

import com.solnonia.hos.CanadaHosRules;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Daily driving rule. It compares driving since the calculator's day start against the limit from
 * getDailyDriveLimitFor.
 */
public class CanDailyDriveRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanDailyDriveRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos currentHos, DateTime hosTime, IDriverDaily activeDay) {
        if (currentHos.getEventType() == EventType.Driving && !currentHos.isAgricultureException()) {
            // Start of the day that contains hosTime, as the calculator defines it; the sum below
            // runs from here.
            DateTime d = calculator.getDayStart(hosTime);
            // If the event sits exactly on the day start, d to hosTime would be empty, so the
            // preceding day (d minus one day up to d) is summed instead. Example: with a 00:00 day
            // start, an event at 09:30 sums 00:00 to 09:30, while an event at 00:00 sums all of
            // the day just ended.
            Duration todayDrive = d.isEqual(hosTime)
                    ? calculator.sumDrivingBetween(d.minusDays(1), d)
                    : calculator.sumDrivingBetween(d, hosTime);

            Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDriveLimitFor(activeDay);
            return new TriSpan(timeLimit, todayDrive);
        }

        // Non-driving or agriculture-exempt events get the TimeUtils.MAX_DURATION limit and
        // nothing used.
        return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_DRIVE_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDriveLimitFor(activeDay);
        // getStandardHours keeps whole hours only, so a 10 h 45 min limit yields "10".
        return String.valueOf(timeLimit.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime when) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDriveLimitFor(activeDay);
        return String.format(Locale.US, "Can Section 12(1). You have exceeded your daily driving time of %d hours",
                timeLimit.getStandardHours());
    }

    @Override
    public String getRuleDescription(){
        return "Can Section 12(1). Daily Driving Hours";
    }

    @Override
    public String describeWarning(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime hosId) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDriveLimitFor(activeDay);
        return "Can Section 12(1). " + timeLimit.getStandardHours() + " Daily Driving Hour Violation at "
                + TimeUtils.formatDateTimeShort(hosId);
    }
}
