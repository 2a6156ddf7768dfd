/*
 * Checks, for drivers on the Canadian 14-day cycle, how much on-duty time has built up since the
 * last 24 consecutive off-duty hours. evaluateSpan compares the calculator's
 * dutySinceLast24HourRest against the configured getCycle2Off24Limit. evaluateMessage runs
 * evaluateSpan again to take the hours for its text. describeWarning reads the same limit straight
 * from the drive limits.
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

public class CanCycle2Off24Rule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public CanCycle2Off24Rule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos driverHos, DateTime dt,
                                IDriverDaily driverDaily) {
        if (!HosExceptionChecks.isCanada14DayCycle(driverDaily) ||
                driverHos.getEventType() != EventType.Driving ||
                HosExceptionChecks.hasCanOilWellServicePermit(driverDaily) ||
                driverHos.isAgricultureException()) {
            // A skipped check reports TimeUtils.MAX_DURATION as the limit, unlike the cycle rules,
            // which report the configured cycle limit.
            return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
        }

        // driverDaily is not passed to this call; only the limit below is taken from it.
        Duration unpaidBreak = calculator.dutySinceLast24HourRest(dt);
        Duration limit = driverDaily.getDriveLimits(Country.Canada).getCycle2Off24Limit();

        // For example, with a 70-hour limit, 50 on-duty hours since the last 24-hour rest are
        // compared against those 70 hours.
        return new TriSpan(limit, unpaidBreak);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_CYCLE2_24OFF_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos driverHos, DateTime dt,
                                    IDriverDaily driverDaily) {
        return "24";
    }

    @Override
    public String evaluateMessage(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                  DateTime violationTime) {
        TriSpan span = evaluateSpan(driverHos, dt, driverDaily);
        // The hours are the configured cycle-2 limit only when the gate passed; for a skipped
        // event they are the hours of MAX_DURATION.
        return String.format(Locale.US,
                "Can Section 27(b),52(b). No driving after %d hours on-duty " +
                        "at any time in the cycle without taking 24 consecutive hours off-duty",
                span.limit.getStandardHours());
    }

    @Override
    public String getRuleDescription() {
        return "Can Section 27(b),52(b). OnDuty Hours In Cycle without 24 OffDuty hours";
    }

    @Override
    public String describeWarning(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                                  DateTime violationTime) {
        // Unlike evaluateMessage, this reads the configured limit whatever the gate says. It also
        // formats with the default locale.
        return String.format("Can Section 27(b),52(b). " +
                        " No driving after %d hours on-duty at any time in the cycle without taking 24 consecutive hours off-duty at %s",
                driverDaily.getDriveLimits(Country.Canada).getCycle2Off24Limit().getStandardHours(),
                TimeUtils.formatDateTimeShort(violationTime));
    }

}
