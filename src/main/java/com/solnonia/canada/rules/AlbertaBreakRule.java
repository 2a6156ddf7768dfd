/*
 * Alberta 7(1) rest-break check under the IDrivingRule contract. During non-exempt driving,
 * evaluateSpan returns the span that the shared CanadaHosRules calculator builds for hosTime. The
 * text methods return fixed wording; only describeWarning uses an argument, the time it formats.
 */
package com.solnonia.canada.rules;

import com.solnonia.hos.CanadaHosRules;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IDrivingRule;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.TriSpan;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class AlbertaBreakRule implements IDrivingRule {

    /**
     * Shared calculator whose break requirement supplies the whole span; this rule adds no limit
     * of its own.
     */
    private final CanadaHosRules calculator;

    public AlbertaBreakRule(CanadaHosRules calculator) {
        this.calculator = calculator;
    }

    @Override
    public TriSpan evaluateSpan(IDriverHos currentHos, DateTime hosTime, IDriverDaily activeDay) {
        if (currentHos.getEventType() == EventType.Driving && !currentHos.isAgricultureException()) {
            return calculator.getBreakRequirement(hosTime);
        }

        // Non-driving or agriculture-exempt events get TimeUtils.MAX_DURATION as the limit with
        // zero used.
        return new TriSpan(TimeUtils.MAX_DURATION, Duration.ZERO);
    }

    @Override
    public DrivingRuleType getRuleType() {
        return DrivingRuleType.ALBERTA_BREAK_HOURS;
    }

    @Override
    public String describeViolation(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay) {
        // A constant detail string, unlike the sibling hour rules, which read their figure from
        // the day's limits.
        return "30";
    }

    @Override
    public String evaluateMessage(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime when) {
        return "Alberta 7(1) Time Breaks. You have exceeded your driving limit of 6 hours without taking a 30 minute break";
    }

    @Override
    public String getRuleDescription(){
        return "Alberta 7(1) Time Breaks. Alberta Driving Hours Without 30 Minute Break";
    }

    @Override
    public String describeWarning(IDriverHos  currentHos,  DateTime hosTime, IDriverDaily activeDay, DateTime hosId) {
        return "Alberta 7(1) Time Breaks. Alberta 30 Minute Rest Break Violation at " + TimeUtils.formatDateTimeShort(hosId);
    }

}
