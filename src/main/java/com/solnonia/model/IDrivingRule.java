/*
 * Defines one driving rule. From a starting HOS record, an end time and the daily log, it computes
 * a TriSpan and builds violation and warning messages.
 */
package com.solnonia.model;

import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.model.impl.TriSpan;

import org.joda.time.DateTime;

public interface IDrivingRule {
    DrivingRuleType getRuleType();

    TriSpan evaluateSpan(IDriverHos start, DateTime endTime, IDriverDaily daily);

    String evaluateMessage(IDriverHos start, DateTime endTime, IDriverDaily daily, DateTime calcTime);

    String getRuleDescription();

    String describeViolation(IDriverHos hos, DateTime calcTime, IDriverDaily daily);

    String describeWarning(IDriverHos hos, DateTime endTime, IDriverDaily daily, DateTime calcTime);
}
