/*
 * Immutable description of one hours-of-service rule violation. Values passed to the constructor
 * come back through IDriverViolation getters whose names differ from the fields. Violations sort
 * by time and then rule type, while equals and hashCode use all six fields.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;

import org.joda.time.DateTime;

public class DriverViolation implements IDriverViolation {
    private final DrivingRuleType drivingRuleType;
    private final String iconLabel;
    private final String message;
    private final DateTime timestamp;
    private final String title;
    private final String toolTipText;

    /**
     * Delegates to compareToViolation, so both orderings stay identical.
     */
    @Override
    public int compareTo(IDriverViolation obj) {
        return compareToViolation((IDriverViolation)obj);
    }

    /**
     * Argument order differs from field order: iconLabel comes first, then the rule type.
     */
    public DriverViolation(String iconLabel, DrivingRuleType drivingRuleType, String message, DateTime timestamp, String title, String toolTipText) {
        this.iconLabel = iconLabel;
        this.drivingRuleType = drivingRuleType;
        this.message = message;
        this.timestamp = timestamp;
        this.title = title;
        this.toolTipText = toolTipText;
    }

    @Override
    public DrivingRuleType getRuleType() {
        return this.drivingRuleType;
    }

    /**
     * Pairings to keep in mind when renaming: rule name comes from iconLabel, description from
     * message, severity from title and reason from toolTipText.
     */
    @Override
    public String getRuleName() {
        return this.iconLabel;
    }

    @Override
    public String getDescription() {
        return this.message;
    }

    @Override
    public DateTime getOccurredAt() {
        return this.timestamp;
    }

    @Override
    public String getSeverity() {
        return this.title;
    }

    @Override
    public String getReason() {
        return this.toolTipText;
    }

    /**
     * Orders by timestamp first. Only equal timestamps fall through to comparing the rule types'
     * enum constant names as strings, so at the same instant a constant named "A…" sorts before
     * "B…". Both timestamps and both rule types are dereferenced directly and must be non-null.
     */
    public int compareToViolation(IDriverViolation violation) {
        int c = this.timestamp.compareTo(violation.getOccurredAt());
        if (c != 0) {
            return c;
        }
        return this.drivingRuleType.name().compareTo(violation.getRuleType().name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;

        } else if (!(o instanceof DriverViolation)) {
            return false;

        } else {
            DriverViolation violation = (DriverViolation) o;
            // The timestamp is compared null-safely. The four strings are then compared with
            // equals on this object's values, so they must be non-null.
            if (this.timestamp != null ? this.timestamp.equals(violation.timestamp) : violation.timestamp == null) {
                return this.drivingRuleType == violation.drivingRuleType &&
                        this.iconLabel.equals(violation.iconLabel) &&
                        this.message.equals(violation.message) &&
                        this.title.equals(violation.title) &&
                        this.toolTipText.equals(violation.toolTipText);
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        int hashCode;
        if (this.timestamp != null) {
            hashCode = this.timestamp.hashCode();
        } else {
            hashCode = 0;
        }
        // Starts from the timestamp and rule type hashes (0 for null), then folds in the same four
        // strings equals checks, multiplying by 31 at each step.
        int result = ((hashCode * 31) + (this.drivingRuleType != null ? this.drivingRuleType.hashCode() : 0)) * 31;
        return (((((((result + this.iconLabel.hashCode()) * 31) + this.message.hashCode()) * 31) + this.title.hashCode()) * 31) + this.toolTipText.hashCode());
    }
}
