/*
 * Applies the driving-before-break check. A driving event is measured by the calculator's break
 * drive span only when HosExceptionChecks.requiresRestBreak says a break is owed for the USA;
 * every other case gets a fixed span. evaluateMessage reports the daily's US rest-break limit,
 * while describeViolation and describeWarning use fixed text.
 */
package com.solnonia.hos.rules;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.HosLimitCalculator;
import com.solnonia.hos.util.HosExceptionChecks;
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

public class RestBreakRule implements IDrivingRule {

    private final HosLimitCalculator calculator;

    public RestBreakRule(HosLimitCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos event, DateTime at, IDriverDaily driverDaily) {

        if (event.getEventType() != EventType.Driving || event.isAgricultureException()) {
            return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
        }

        // Country.USA is passed whatever the daily's country, so the Canada branch in
        // requiresRestBreak is never taken here. Passenger cargo, an exempting exception or a zero
        // rest-break limit all lead to the fixed span below.
        if (HosExceptionChecks.requiresRestBreak(Country.USA, driverDaily)) {
            // Unlike the other rules, getBreakDriveSpan receives only the time and not the daily.
            return calculator.getBreakDriveSpan(at);
        } else {
            return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
        }
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.BREAK_DRIVE_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos event, DateTime at, IDriverDaily driverDaily) {
        // Returns a constant rather than reading a limit from the daily.
        return "30";
    }

    @Override
    public String evaluateMessage(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        Duration span = driverDaily.getDriveLimits(Country.USA).getRestBreakLimit();
        return String.format(Locale.US, "You have exceeded your driving limit of %d hours before taking a 30 minute break", span.getStandardHours());
    }

    @Override
    public String getRuleDescription() {
        return "Driving Hours Before 30 Minute Break";
    }

    @Override
    public String describeWarning(IDriverHos event, DateTime at, IDriverDaily driverDaily, DateTime when) {
        return "30 Minute Rest Break Violation at " + TimeUtils.formatDateTimeShort(when);
    }

}
