/*
 * Checks whether a driving event falls more than 14 days after the driver's last 24-hour off-duty
 * rest. evaluateSpan gets that elapsed time from the shared CanadaHosRules calculator and pairs it
 * with a fixed 14-day limit. The message methods return fixed text; only describeWarning adds the
 * caller's violation time.
 */
package com.solnonia.canada.rules;

import com.solnonia.hos.CanadaHosRules;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Can24OffDutyRule implements IDrivingRule {

    private final CanadaHosRules calculator;

    public Can24OffDutyRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos driverHos, DateTime dt,
                                IDriverDaily driverDaily) {
        // The limit is 14 days whether or not the rule applies, so callers always receive the same
        // limit.
        Duration limit = Duration.standardDays(14);

        // Non-driving events, logs with an oil-well-service permit and agriculture-exempt events
        // are not measured; they get zero as the second span value.
        if (driverHos.getEventType() != EventType.Driving ||
                HosExceptionChecks.hasCanOilWellServicePermit(driverDaily) ||
                driverHos.isAgricultureException()) {
            return new TriSpan(limit, Duration.ZERO);
        }
        // The elapsed time since the last 24-hour rest is counted against the limit; for example,
        // 10 days since that rest is compared with the 14-day limit.
        Duration currentOnDuty = calculator.durationSinceLast24HourRest(dt, driverDaily);

        return new TriSpan(limit, currentOnDuty);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.CAN_24MAN_OFF_DUTY_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos driverHos, DateTime dt,
                                    IDriverDaily driverDaily) {
        // This is fixed text and is not derived from the limit above.
        return "24";
    }

    @Override
    public String evaluateMessage(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                  DateTime violationTime) {
        return "Can Section 25. You have not taken the required 24 hours off-duty every 14 consecutive work days";
    }

    @Override
    public String getRuleDescription() {
        return "Can Section 25. 24 Consecutive Hours Off Duty every 14 days";
    }

    @Override
    public String describeWarning(IDriverHos driverHos, DateTime dt,
                                  IDriverDaily driverDaily,
                                  DateTime violationTime) {
        return "CAN 24 consecutive hours off-duty Required every 14 days. Rule 25(b) at " +
                TimeUtils.formatDateTimeShort(violationTime);
    }
}
