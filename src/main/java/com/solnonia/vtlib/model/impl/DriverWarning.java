/*
 * Warning that a rule violation is approaching, exposing rule type, message, title, the predicted
 * violation time and a warning interval. It declares no constructor or setters, so only the
 * implicit no-argument constructor creates it. Ordering uses time, interval and rule type;
 * equality uses all five fields.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.IDriverWarning;
import com.solnonia.model.impl.DrivingRuleType;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DriverWarning implements IDriverWarning {
    private DrivingRuleType drivingRuleType;
    private String message;
    private DateTime timeWhenViolationWillOccur;
    private String title;
    private Duration warningInterval;

    /**
     * Accepts a raw Object and casts it, so an argument that is not an IDriverWarning throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object obj) {
        return compareToWarning((IDriverWarning)obj);
    }

    /**
     * Sorts by predicted violation time, then by interval length, then by the rule type's enum
     * name. For example, two warnings for the same instant with 30- and 15-minute intervals put
     * the 15-minute one first.
     */
    public int compareToWarning(IDriverWarning warning) {
        int c = this.timeWhenViolationWillOccur.compareTo(warning.getTimeWhenViolationWillOccur());
        if (c != 0) {
            return c;
        }
        c = this.warningInterval.compareTo(warning.getWarningInterval());
        if (c != 0) {
            return c;
        }
        return this.drivingRuleType.name().compareTo(warning.getDrivingRuleType().name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;

        } else if (!(o instanceof DriverWarning)) {
            return false;

        } else {
            DriverWarning warning = (DriverWarning) o;
            // Rule types are compared by identity and message and title with equals; only then are
            // the time (null-safe) and the interval checked.
            if (this.drivingRuleType == warning.drivingRuleType &&
                    this.message.equals(warning.message) &&
                    this.title.equals(warning.title)) {
                return (this.timeWhenViolationWillOccur != null ? this.timeWhenViolationWillOccur.equals(warning.timeWhenViolationWillOccur) : warning.timeWhenViolationWillOccur == null) && this.warningInterval.equals(warning.warningInterval);
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        int hashCode;
        if (this.drivingRuleType != null) {
            hashCode = this.drivingRuleType.hashCode();
        } else {
            hashCode = 0;
        }
        // Hashes the same five fields as equals, in the same order, with 31 as the multiplier.
        int result = ((((((hashCode * 31) + this.message.hashCode()) * 31) + this.title.hashCode()) * 31) + (this.timeWhenViolationWillOccur != null ? this.timeWhenViolationWillOccur.hashCode() : 0)) * 31;
        return this.warningInterval.hashCode() + result;
    }

    @Override
    public Duration getWarningInterval() {
        return this.warningInterval;
    }

    @Override
    public DrivingRuleType getDrivingRuleType() {
        return this.drivingRuleType;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public DateTime getTimeWhenViolationWillOccur() {
        return this.timeWhenViolationWillOccur;
    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
