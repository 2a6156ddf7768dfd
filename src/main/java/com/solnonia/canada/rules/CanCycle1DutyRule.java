/*
 * Checks on-duty hours in the Canadian 7-day cycle for driving events. evaluateSpan either returns
 * an inactive span, holding the configured cycle limit with zero used, or delegates to the
 * calculator's getCycleDutySpan. evaluateMessage runs evaluateSpan again to place the violation
 * time. describeViolation and describeWarning read the cycle limit straight from the day's drive
 * limits.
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

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CanCycle1DutyRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanCycle1DutyRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos driverHos, DateTime dt,
                                IDriverDaily driverDaily) {
        // Any one of these conditions skips the check: a log not on the 7-day cycle, a non-driving
        // event, an oil-well-service permit, or an agriculture exception.
        if (!HosExceptionChecks.isCanada7DayCycle(driverDaily) ||
                driverHos.getEventType() != EventType.Driving || HosExceptionChecks.hasCanOilWellServicePermit(driverDaily) ||
                driverHos.isAgricultureException()) {
            // A skipped check still reports the configured cycle limit, with zero rather than an
            // empty span as the second value.
            Duration max = driverDaily.getDriveLimits(Country.Canada).getCycleLimit();
            return new TriSpan(max, Duration.ZERO);
        }

        return calculator.getCycleDutySpan(dt, driverDaily);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE1_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos driverHos, DateTime dt,
                                    IDriverDaily driverDaily) {
        // getStandardHours truncates, so a limit of 70 h 30 min is shown as "70".
        return String.valueOf(driverDaily.getDriveLimits(Country.Canada).getCycleLimit().getStandardHours());
    }

    @Override
    public String evaluateMessage(IDriverHos driverHos,
                                  DateTime dt, IDriverDaily driverDaily,
                  DateTime violationTime) {
        TriSpan triSpan = evaluateSpan(driverHos, dt, driverDaily);
        // The reported time is dt moved forward by the span's left value, but never earlier than
        // the event's own time. For example, an event at 09:00, with dt at 08:00 and 30 minutes
        // left, reports 09:00.
        DateTime violationOrConnect = TimeUtils.laterOf(driverHos.getEventTime(), dt.plus(triSpan.left));
        // The hours come from the span's limit here. describeWarning instead reads the configured
        // limit directly and formats the caller's violationTime.
        return String.format(Locale.US, "Can Section 26. Driving after %d hours on-duty in 7 days at %s",
                triSpan.limit.getStandardHours(),
                TimeUtils.formatDateTimeShort(violationOrConnect));
    }

    @Override
    public String getRuleDescription() {
        return "Can Section 26. Cycle Duty Hours";
    }

    @Override
    public String describeWarning(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                                  DateTime violationTime) {
        Duration limit = driverDaily.getDriveLimits(Country.Canada).getCycleLimit();
        return String.format(Locale.US, "Can Section 26. Driving after %d hours on-duty in 7 days at %s",
                limit.getStandardHours(),
                TimeUtils.formatDateTimeShort(violationTime));
    }
}
