/*
 * Shift on-duty check for Canadian hours of service. Unlike the daily rules, no day window is
 * chosen here; the calculator alone decides the span that its on-duty total covers. Each text
 * method rebuilds the getCanShiftDutyLimitFor value and shows its whole hours. Events that are not
 * driving, or that are agriculture-exempt, get TimeUtils.MAX_DURATION with zero used.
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
 * Shift duty rule. The calculator's on-duty total at the event time is compared against the
 * getCanShiftDutyLimitFor limit. AlbertaShiftDutyRule reuses this span, so changes here apply to both.
 */
public class CanShiftDutyRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanShiftDutyRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos currentHos, DateTime hosTime, IDriverDaily activeDay) {
        if (currentHos.getEventType() == EventType.Driving && !currentHos.isAgricultureException()) {
            // Only hosTime is passed, so where the shift starts for this total is decided inside
            // the calculator.
            Duration todayDuty = calculator.getOnDutyTotal(hosTime);
            // The same limit is read by AlbertaShiftDutyRule for its wording.
            Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDutyLimitFor(activeDay);
            return new TriSpan(timeLimit, todayDuty);
        }

        // Non-driving or exempt events get TimeUtils.MAX_DURATION and zero used.
        return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_SHIFT_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDutyLimitFor(activeDay);
        // Minutes are dropped; a 14 h 30 min limit is reported as "14".
        return String.valueOf(timeLimit.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime when) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDutyLimitFor(activeDay);
        return String.format(Locale.US, "Can Section 13(2). You have exceeded your shift duty time of %d hours",
                timeLimit.getStandardHours());
    }

    @Override
    public String getRuleDescription(){
        return "Can Section 13(2). Duty (Work) Hours In Shift";
    }

    @Override
    public String describeWarning(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime hosId) {
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDutyLimitFor(activeDay);
        return "Can Section 13(2). " + timeLimit.getStandardHours() + " Shift Duty Hour Violation at "
                + TimeUtils.formatDateTimeShort(hosId);
    }
}
