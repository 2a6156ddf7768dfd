/*
 * Daily on-duty check for Canadian hours of service. evaluateSpan pairs the on-duty time that the
 * shared calculator sums from the day start with the day's getDailyDutyLimitFor limit. Each text
 * method looks that limit up again to show whole hours.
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
 * Daily on-duty rule limited by getDailyDutyLimitFor. It is evaluated only while the current event is
 * driving and not exempt.
 */
public class CanDailyDutyRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanDailyDutyRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos currentHos, DateTime hosTime, IDriverDaily activeDay) {
        if (currentHos.getEventType() == EventType.Driving && !currentHos.isAgricultureException()) {
            // Calculator's start of the day holding hosTime; the on-duty sum below is measured
            // from here.
            DateTime d = calculator.getDayStart(hosTime);
            // On the exact day-start instant, the window from d to hosTime is empty, so the whole
            // preceding day is summed; any later instant sums from d up to hosTime. Example: with
            // a 00:00 day start, an event at 00:00 gives yesterday's on-duty total, and an event
            // at 14:00 gives today's first 14 hours.
            Duration todayDuty = d.isEqual(hosTime)
                    ? calculator.sumOnDutyBetween(d.minusDays(1), d)
                    : calculator.sumOnDutyBetween(d, hosTime);

            Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDutyLimitFor(activeDay);
            return new TriSpan(timeLimit, todayDuty);
        }

        // Non-driving or exempt events get TimeUtils.MAX_DURATION as the limit and zero used.
        return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_DAILY_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDutyLimitFor(activeDay);
        // getStandardHours drops the minutes, so a 14 h 20 min limit yields "14".
        return String.valueOf(timeLimit.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime when) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDutyLimitFor(activeDay);
        return String.format(Locale.US, "Can Section 12(2). You have exceeded your daily duty time of %d hours",
                timeLimit.getStandardHours());
    }

    @Override
    public String getRuleDescription(){
        return "Can Section 12(2). Daily Duty Hours";
    }

    @Override
    public String describeWarning(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime hosId) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getDailyDutyLimitFor(activeDay);
        return "Can Section 12(2). " + timeLimit.getStandardHours() + " Daily Duty Hour Violation at "
                + TimeUtils.formatDateTimeShort(hosId);
    }
}
