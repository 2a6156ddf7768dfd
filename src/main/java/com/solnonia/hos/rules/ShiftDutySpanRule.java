/*
 * Applies the shift duty-span check, which uses the calculator's shift elapsed span rather than
 * its drive span. Driving events outside the agricultural exception go to the calculator, and the
 * rest get a fixed span. The message methods report the shift limit that getShiftLimitFor picks
 * from the USA drive limits for this daily.
 */
package com.solnonia.hos.rules;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.HosLimitCalculator;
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

public class ShiftDutySpanRule implements IDrivingRule {

    private final HosLimitCalculator calculator;

    public ShiftDutySpanRule(HosLimitCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos event, DateTime at, IDriverDaily driverDaily) {

        // Only Driving events reach the calculator. Other event types and agricultural-exempt
        // events get TimeUtils.MAX_DURATION and zero.
        if (event.getEventType() != EventType.Driving || event.isAgricultureException()) {
            return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
        }

        return calculator.getShiftElapsedSpan(at, driverDaily);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.SHIFT_ELAPSED_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos event, DateTime at, IDriverDaily driverDaily) {
        // This uses getShiftLimitFor, not the shift drive limit used by ShiftDriveRule, and
        // truncates to whole hours, so 14 hours gives "14".
        Duration span = driverDaily.getDriveLimits(Country.USA).getShiftLimitFor(driverDaily);
        return String.valueOf(span.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        Duration span = driverDaily.getDriveLimits(Country.USA).getShiftLimitFor(driverDaily);
        // Locale.US fixes the formatting of the %d value.
        return String.format(Locale.US, "You have exceeded your shift duty span limit of %d hours", span.getStandardHours());
    }

    @Override
    public String getRuleDescription() {
        return "Duty Span Hours In Shift";
    }

    @Override
    public String describeWarning(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        Duration span = driverDaily.getDriveLimits(Country.USA).getShiftLimitFor(driverDaily);
        return String.valueOf(span.getStandardHours()) + " Shift Duty Span Hour Violation at " + TimeUtils.formatDateTimeShort(when);
    }

}
