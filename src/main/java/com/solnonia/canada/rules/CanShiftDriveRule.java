/*
 * Shift driving check for Canadian hours of service. Unlike the daily rules, it picks no day
 * window: where the shift begins is left entirely to the shared calculator. Every text method
 * rebuilds the same getCanShiftDriveLimitFor value and prints its whole hours. Non-driving and
 * agriculture-exempt events return TimeUtils.MAX_DURATION with zero used.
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
 * Shift driving rule. The calculator's driving total at the event time is compared against the
 * getCanShiftDriveLimitFor limit. AlbertaShiftDriveRule reuses this span, so changes here apply to both.
 */
public class CanShiftDriveRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanShiftDriveRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay) {
        if (currentHos.getEventType() == EventType.Driving && !currentHos.isAgricultureException()) {
            // Shift limit taken from the active day's Canadian limits; AlbertaShiftDriveRule reads
            // the same value for its own texts.
            Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDriveLimitFor(activeDay);
            // No start time is passed, so the boundary this total runs from is the calculator's
            // choice alone.
            Duration todayDrive = calculator.getDrivingTotal(hosTime);
            return new TriSpan(timeLimit, todayDrive);
        }

        // Outside non-exempt driving, the span is TimeUtils.MAX_DURATION with zero used.
        return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
    }

    @Override
    public DrivingRuleType getRuleType(){
        return DrivingRuleType.CAN_SHIFT_DRIVE_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDriveLimitFor(activeDay);
        // Only whole hours reach the string; a 13 h 45 min limit becomes "13".
        return String.valueOf(timeLimit.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime when) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDriveLimitFor(activeDay);
        return String.format(Locale.US, "Can Section 13(1). You have exceeded your shift driving time of %d hours",
                timeLimit.getStandardHours());
    }

    @Override
    public String getRuleDescription(){
        return "Can Section 13(1). Driving Hours In Shift";
    }

    @Override
    public String describeWarning(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime hosId) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDriveLimitFor(activeDay);
        return "Can Section 13(1). " + timeLimit.getStandardHours() + " Shift Driving Hour Violation at "
                + TimeUtils.formatDateTimeShort(hosId);
    }
}
