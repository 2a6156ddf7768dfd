/*
 * Elapsed-shift check for Canadian hours of service. During non-exempt driving, the calculator
 * returns the entire span, limit included. The describe and message methods take their hour figure
 * from getShiftLimitFor on the active day, which is a separate source from the span.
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
 * Elapsed-shift rule. The whole span comes from the calculator's shift elapsed span, which also receives
 * the active day.
 */
public class CanShiftElapsedRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanShiftElapsedRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos currentHos, DateTime hosTime, IDriverDaily activeDay) {
        if (currentHos.getEventType() == EventType.Driving && !currentHos.isAgricultureException()) {
            // No limit is read from the day here, so the span's limit and the hours shown in the
            // texts agree only if the calculator uses the same getShiftLimitFor value.
            return calculator.getShiftElapsedSpan(hosTime, activeDay);
        }

        // Non-driving or exempt events get TimeUtils.MAX_DURATION and zero used.
        return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_SHIFT_ELAPSED_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay) {
        Duration baseRate = activeDay.getDriveLimits(Country.Canada).getShiftLimitFor(activeDay);
        // Whole hours of getShiftLimitFor; a 16 h 30 min limit would print "16".
        return String.valueOf(baseRate.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime when) {
        Duration baseRate = activeDay.getDriveLimits(Country.Canada).getShiftLimitFor(activeDay);
        return String.format(Locale.US, "Can Section 13(3). You have exceeded your shift duty elapsed limit of %d hours",
                baseRate.getStandardHours());
    }

    @Override
    public String getRuleDescription(){
        // The 16 here is fixed text and does not follow getShiftLimitFor.
        return "Can Section 13(3). Driving after 16 hours of elapsed time";
    }

    @Override
    public String describeWarning(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime hosId) {
        Duration baseRate = activeDay.getDriveLimits(Country.Canada).getShiftLimitFor(activeDay);
        return "Can Section 13(3). " + baseRate.getStandardHours() + " Shift Duty Elapsed Time Violation at "
                + TimeUtils.formatDateTimeShort(hosId);
    }
}
