/*
 * Alberta 6(1) variant of the Canadian shift-duty rule. evaluateSpan and describeViolation come
 * unchanged from CanShiftDutyRule, so the span and detail value match that rule exactly. Only the
 * rule type and the three text methods are swapped for Alberta wording.
 */
package com.solnonia.canada.rules;

import com.solnonia.hos.CanadaHosRules;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.DrivingRuleType;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class AlbertaShiftDutyRule extends CanShiftDutyRule {

    public AlbertaShiftDutyRule(CanadaHosRules calculator) {
        // The calculator lives in the parent class; nothing extra is stored here.
        super(calculator);
    }

    @Override
    public DrivingRuleType getRuleType(){
        return DrivingRuleType.ALBERTA_SHIFT_DUTY_HOURS;
    }

    @Override
    public String evaluateMessage(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime when) {
        // Same getCanShiftDutyLimitFor value the inherited span uses as its limit. getStandardHours
        // truncates, so 13 h 30 min shows as 13 hours.
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDutyLimitFor(activeDay);
        return String.format(Locale.US, "Alberta 6(1) ShiftDutyHours. You have exceeded your shift duty time of %d hours",
                timeLimit.getStandardHours());
    }

    @Override
    public String getRuleDescription(){
        return "Alberta 6(1) ShiftDutyHours. Duty (Work) Hours In Shift";
    }

    @Override
    public String describeWarning(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime hosId) {
        // Uses the same limit lookup as evaluateMessage, so the warning and the message show the
        // same hour count; keep them in step.
        Duration timeLimit = activeDay.getDriveLimits(Country.Canada).getCanShiftDutyLimitFor(activeDay);
        return "Alberta 6(1) ShiftDutyHours. " + timeLimit.getStandardHours()
                + " Shift Duty Hour Violation at "
                + TimeUtils.formatDateTimeShort(hosId);
    }
}
