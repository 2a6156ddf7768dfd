package com.solnonia.model;

import com.solnonia.model.impl.DrivingRuleType;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Warning about a violation still to come. Warnings are Comparable, so they sit in the sorted
 * sets of ICalc.getWarnings.
 */
public interface IDriverWarning extends Comparable {

    Duration getWarningInterval();
    DrivingRuleType getDrivingRuleType();
    String getMessage();
    DateTime getTimeWhenViolationWillOccur();
    String getTitle();
}
