/*
 * Checks on-duty hours in the Canadian 14-day cycle for driving events, with the same structure as
 * the 7-day cycle rule. The one difference in the gate is isCanada14DayCycle. Once the gate
 * passes, the span comes from the same calculator method, getCycleDutySpan. Violation, message and
 * warning text are fixed at 120 hours rather than read from the configured limit.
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

public class CanCycle2DutyRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanCycle2DutyRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos driverHos, DateTime dt,
                                IDriverDaily driverDaily) {
        // The check is skipped for logs not on the 14-day cycle, non-driving events,
        // oil-well-service permits and agriculture exceptions.
        if (!HosExceptionChecks.isCanada14DayCycle(driverDaily) ||
                driverHos.getEventType() != EventType.Driving ||
                HosExceptionChecks.hasCanOilWellServicePermit(driverDaily) ||
                driverHos.isAgricultureException()) {
            Duration max = driverDaily.getDriveLimits(Country.Canada).getCycleLimit();
            return new TriSpan(max, Duration.ZERO);
        }

        // This is the same calculator call that the 7-day rule makes, so the two cycles are told
        // apart only by which gate lets the event through.
        return calculator.getCycleDutySpan(dt, driverDaily);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE2_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos driverHos, DateTime dt,
                                    IDriverDaily driverDaily) {
        // This is a fixed string, not read from getCycleLimit, so changing the configured limit
        // does not change it.
        return "120";
    }

    @Override
    public String evaluateMessage(IDriverHos driverHos,
                                  DateTime dt, IDriverDaily driverDaily,
                  DateTime violationTime) {
        return "Can Section 27(a). You have exceeded your maximum of 120 on-duty hours in 14 days";
    }

    @Override
    public String getRuleDescription() {
        return "Can Section 27(a). Duty Hours In Cycle";
    }

    @Override
    public String describeWarning(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                                  DateTime violationTime) {
        // violationTime is the only part of this warning that varies.
        return "Can Section 27(a). " +
                "No driving after 120 on-duty hours in 14 days at " +
                TimeUtils.formatDateTimeShort(violationTime);
    }

}
