/*
 * Applies the cycle duty-hours check to driving events. evaluateSpan hands the work to the shared
 * HosLimitCalculator. The text methods build violation and warning strings from the daily's US
 * cycle limit. Non-driving events and events under the agricultural exception get a fixed span
 * instead of a calculated one.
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

public class CycleDutyRule implements IDrivingRule {

    private final HosLimitCalculator calculator;

    public CycleDutyRule(HosLimitCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos event, DateTime at, IDriverDaily driverDaily) {

        // Any event that is not Driving, or that carries the agricultural exception, skips the
        // calculator and gets a span built from TimeUtils.MAX_DURATION and zero.
        if (event.getEventType() != EventType.Driving || event.isAgricultureException()) {
            return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
        }

        return calculator.getCycleDutySpan(at, driverDaily);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CYCLE_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos event, DateTime at, IDriverDaily driverDaily) {
        // The limit is always read from the USA drive limits and truncated to whole hours, so a
        // 70-hour cycle limit yields "70".
        Duration span = driverDaily.getDriveLimits(Country.USA).getCycleLimit();
        return String.valueOf(span.getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        Duration span = driverDaily.getDriveLimits(Country.USA).getCycleLimit();
        // Locale.US keeps the formatting of the %d value fixed whatever the default locale is.
        return String.format(Locale.US, "You have exceeded your maximum cycle duty time of %d hours", span.getStandardHours());
    }

    @Override
    public String getRuleDescription() {
        return "Cycle Duty Hours";
    }

    @Override
    public String describeWarning(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        Duration span = driverDaily.getDriveLimits(Country.USA).getCycleLimit();
        return String.valueOf(span.getStandardHours()) + " Hour Cycle Violation at " + TimeUtils.formatDateTimeShort(when);
    }

}
