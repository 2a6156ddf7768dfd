/*
 * Applies the shift driving-hours check. Driving events outside the agricultural exception are
 * measured by the calculator's shift drive span, and all others get a fixed span of
 * TimeUtils.MAX_DURATION and zero. The text methods report the shift drive limit, which
 * getShiftDriveLimitFor chooses from the USA drive limits using the daily itself.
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

public class ShiftDriveRule implements IDrivingRule {

    private final HosLimitCalculator calculator;

    public ShiftDriveRule(HosLimitCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos event, DateTime at, IDriverDaily driverDaily) {

        // This is the same guard as in the other rules, so only driving outside the agricultural
        // exception reaches the calculator.
        if (event.getEventType() != EventType.Driving || event.isAgricultureException()) {
            return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
        }

        return calculator.getShiftDriveSpan(at, driverDaily);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.SHIFT_DRIVE_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos event, DateTime at, IDriverDaily driverDaily) {
        // getStandardHours truncates, so a limit of 11 hours 30 minutes would print as "11".
        Duration span = driverDaily.getDriveLimits(Country.USA).getShiftDriveLimitFor(driverDaily);
        return String.valueOf(span.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        Duration span = driverDaily.getDriveLimits(Country.USA).getShiftDriveLimitFor(driverDaily);
        return String.format(Locale.US, "You have exceeded your shift driving time of %d hours", span.getStandardHours());
    }

    @Override
    public String getRuleDescription() {
        return "Driving Hours In Shift";
    }

    @Override
    public String describeWarning(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        Duration span = driverDaily.getDriveLimits(Country.USA).getShiftDriveLimitFor(driverDaily);
        // The warning starts with the bare hour count, for example "11 Shift Driving Hour
        // Violation at ", followed by the short-formatted time.
        return String.valueOf(span.getStandardHours()) + " Shift Driving Hour Violation at " + TimeUtils.formatDateTimeShort(when);
    }

}
