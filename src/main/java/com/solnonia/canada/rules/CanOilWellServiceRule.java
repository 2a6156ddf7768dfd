/*
 * Checks drivers holding an oil-well-service permit against the rule of three 24-hour off-duty
 * periods in 24 days. evaluateSpan turns the calculator's count of 24-hour rest days into a day
 * total and compares it with a fixed 24-day limit. Every other driver, and every non-driving or
 * agriculture-exempt event, gets an inactive span. The message methods return fixed text, and
 * describeWarning appends the violation time.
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
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CanOilWellServiceRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanOilWellServiceRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos driverHos, DateTime dt,
                                IDriverDaily driverDaily) {
        // Only driving events from permit holders without an agriculture exception are measured,
        // which is the reverse of the permit gate in the other Canadian rules.
        if (!HosExceptionChecks.hasCanOilWellServicePermit(driverDaily) ||
                driverHos.getEventType() != EventType.Driving ||
                driverHos.isAgricultureException()) {
            // A skipped check reports the configured cycle limit with zero as the second value,
            // not the 24-day limit used below.
            Duration limit = driverDaily.getDriveLimits(Country.Canada).getCycleLimit();
            return new TriSpan(limit, Duration.ZERO);
        }

        // sum24HourRestDays gives the whole days of 24-hour off-duty periods in the 24-day window; each
        // day short of the three required counts as a day over the window.
        Duration remainingWork = Duration.standardDays(27).minus(calculator.sum24HourRestDays(dt));
        // The limit is fixed at 24 days and does not come from the drive limits.
        Duration total = Duration.standardDays(24);

        // For example, three rest days give 27 - 3 = 24 days, exactly the limit, while one rest
        // day gives 26 days against 24.
        return new TriSpan(total, remainingWork);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_OIL_WELL_SERVICE;
    }

    @Override
    public String describeViolation(IDriverHos driverHos, DateTime dt,
                                    IDriverDaily driverDaily) {
        // This is fixed text for the three required rest periods, not computed from the span.
        return "3";
    }

    @Override
    public String evaluateMessage(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                  DateTime violationTime) {
        return "Can Section 63. You have exceeded your maximum of 24 days without 3 off-duty periods of 24 hours each";
    }

    @Override
    public String getRuleDescription() {
        return "Can Section 63. 24 Days without 3 off-duty periods of 24 hours each";
    }

    @Override
    public String describeWarning(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                                  DateTime violationTime) {
        return "Can Section 63. " +
                "24 Days without 3 off-duty periods of 24 hours each at " +
                TimeUtils.formatDateTimeShort(violationTime);
    }

}
