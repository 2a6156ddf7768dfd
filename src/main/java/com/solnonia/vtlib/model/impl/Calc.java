/*
 * Holds the result of a driver hours calculation: three reset timestamps, a driver history id, a
 * user id and sorted sets of violations and warnings. Instances come only from Builder.build,
 * which hands its values to the private constructor. Afterwards only the driver history id has a
 * setter, though the getters return the live internal sets. equals and hashCode compare timestamps
 * by instant, and equalsIgnoringWarnings repeats the equals checks minus the warnings.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.IDriverWarning;

import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

public class Calc implements ICalc {
    /**
     * Elements are kept in TreeSet natural order, so they must be mutually comparable, and two
     * elements that compare as 0 are stored once.
     */
    private final SortedSet<IDriverViolation> violations = new TreeSet<IDriverViolation>();
    private final transient SortedSet<IDriverWarning> warnings = new TreeSet<IDriverWarning>();

    private final DateTime breakResetTimestamp;
    private final DateTime shiftResetTimestamp;
    private final DateTime cycleResetTimestamp;

    private long driverHistoryId;
    private final long userId;

    /**
     * The sets are copied with addAll rather than shared, so later changes to the builder's sets
     * do not reach this object; a null set from the builder makes addAll throw
     * NullPointerException.
     */
    private Calc(Builder builder) {
        breakResetTimestamp = builder.breakResetTimestamp;
        cycleResetTimestamp = builder.cycleResetTimestamp;
        shiftResetTimestamp = builder.shiftResetTimestamp;
        driverHistoryId = builder.driverHistoryId;
        userId = builder.userId;

        violations.addAll(builder.violations);
        warnings.addAll(builder.warnings);
    }

    @Override
    public DateTime getBreakResetTimestamp() {
        return breakResetTimestamp;
    }

    @Override
    public DateTime getCycleResetTimestamp() {
        return cycleResetTimestamp;
    }

    @Override
    public DateTime getShiftResetTimestamp() {
        return shiftResetTimestamp;
    }

    /**
     * Returns the internal set itself, so adding or removing through it changes this object's
     * equals and hashCode results.
     */
    @Override
    public SortedSet<IDriverViolation> getViolations() {
        return violations;
    }

    @Override
    public SortedSet<IDriverWarning> getWarnings() {
        return warnings;
    }

    @Override
    public long getDriverHistoryId() {
        return driverHistoryId;
    }

    @Override
    public void setDriverHistoryId(long driverHistoryId) {
        this.driverHistoryId = driverHistoryId;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ICalc)) {
            return false;
        }

        ICalc that = (ICalc) o;

        // isEqual compares instants only, so 12:00 UTC and 07:00 at offset -05:00 match even
        // though their zones differ.
        if (breakResetTimestamp != null) {
            if (!breakResetTimestamp.isEqual(that.getBreakResetTimestamp())) {
                return false;
            }
        } else if (that.getBreakResetTimestamp() != null) {
            return false;
        }

        if (shiftResetTimestamp != null) {
            if (!shiftResetTimestamp.isEqual(that.getShiftResetTimestamp())) {
                return false;
            }
        } else if (that.getShiftResetTimestamp() != null) {
            return false;
        }

        if (cycleResetTimestamp != null) {
            if (!cycleResetTimestamp.isEqual(that.getCycleResetTimestamp())) {
                return false;
            }
        } else if (that.getCycleResetTimestamp() != null) {
            return false;
        }

        if (driverHistoryId != that.getDriverHistoryId()) {
            return false;
        }

        if (userId != that.getUserId()) {
            return false;
        }

        // Equal sizes plus containsAll stand in for set equality, and TreeSet membership goes
        // through compareTo; {a, b} against {a} fails on size, and {a, b} against {a, c} fails on
        // containsAll.
        if (warnings.size() == that.getWarnings().size()) {
            if (!warnings.containsAll(that.getWarnings())) {
                return false;
            }
        } else {
            return false;
        }

        if (violations.size() == that.getViolations().size()) {
            return violations.containsAll(that.getViolations());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Timestamps are hashed by their millisecond instant, matching the isEqual checks in
        // equals, so equal objects share a hash code.
        int result = breakResetTimestamp != null ? Long.valueOf(breakResetTimestamp.getMillis()).hashCode() : 0;
        result = 31 * result + (shiftResetTimestamp != null ? Long.valueOf(shiftResetTimestamp.getMillis()).hashCode() : 0);
        result = 31 * result + (cycleResetTimestamp != null ? Long.valueOf(cycleResetTimestamp.getMillis()).hashCode() : 0);
        // Each long is folded to an int by XORing its high and low halves; for example, 4294967296
        // (1L << 32) XORed with its top half 1 leaves low bits equal to 1.
        result = 31 * result + (int) (driverHistoryId ^ (driverHistoryId >>> 32));
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + (warnings != null ? warnings.hashCode() : 0);
        result = 31 * result + (violations != null ? violations.hashCode() : 0);
        return result;
    }

    /**
     * Compares like {@link #equals(Object)}, but without the warnings.
     */
    @Override
    public boolean equalsIgnoringWarnings(ICalc other) {
        if (breakResetTimestamp != null) {
            if (!breakResetTimestamp.isEqual(other.getBreakResetTimestamp())) {
                return false;
            }
        } else if (other.getBreakResetTimestamp() != null) {
            return false;
        }

        if (shiftResetTimestamp != null) {
            if (!shiftResetTimestamp.isEqual(other.getShiftResetTimestamp())) {
                return false;
            }
        } else if (other.getShiftResetTimestamp() != null) {
            return false;
        }

        if (cycleResetTimestamp != null) {
            if (!cycleResetTimestamp.isEqual(other.getCycleResetTimestamp())) {
                return false;
            }
        } else if (other.getCycleResetTimestamp() != null) {
            return false;
        }

        if (driverHistoryId != other.getDriverHistoryId()) {
            return false;
        }

        if (userId != other.getUserId()) {
            return false;
        }

        // Violations are matched the same way as in equals: the same size and containsAll.
        return (violations.size() == other.getViolations().size()) && violations.containsAll(
                other.getViolations());
    }

    /**
     * Collects values through chained setters; unset timestamps stay null, ids stay 0 and both
     * sets default to empty TreeSets. Each build call makes a new Calc with copies of the current
     * sets, so one builder can yield several independent instances.
     */
    public static class Builder {
        private DateTime breakResetTimestamp;
        private DateTime cycleResetTimestamp;
        private DateTime shiftResetTimestamp;

        private long driverHistoryId;
        private long userId;

        private SortedSet<IDriverViolation> violations = new TreeSet<IDriverViolation>();
        private SortedSet<IDriverWarning> warnings = new TreeSet<IDriverWarning>();

        public Builder setBreakResetTimestamp(DateTime breakResetTimestamp) {
            this.breakResetTimestamp = breakResetTimestamp;
            return this;
        }

        public Builder setCycleResetTimestamp(DateTime cycleResetTimestamp) {
            this.cycleResetTimestamp = cycleResetTimestamp;
            return this;
        }

        public Builder setShiftResetTimestamp(DateTime shiftResetTimestamp) {
            this.shiftResetTimestamp = shiftResetTimestamp;
            return this;
        }

        public Builder setDriverHistoryId(long driverHistoryId) {
            this.driverHistoryId = driverHistoryId;
            return this;
        }


        public Builder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        /**
         * The given set is held by reference until build copies it; it must not be null, or build
         * fails.
         */
        public Builder setViolations(SortedSet<IDriverViolation> violations) {
            this.violations = violations;
            return this;
        }

        public Builder setWarnings(SortedSet<IDriverWarning> warnings) {
            this.warnings = warnings;
            return this;
        }

        public ICalc build() {
            return new Calc(this);
        }
    }
}
