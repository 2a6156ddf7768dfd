/*
 * For a given moment, works out which hours-of-service reset comes next, when it lands and how
 * much time it frees up. The constructor asks IHosAlgorithm for the remaining shift and cycle
 * rest, and for cycle duty and shift drive spans measured at the shift reset point. It then picks
 * one of three ResetType cases. The getters expose values that are fixed once the constructor has
 * run.
 */
package com.solnonia.vtlib.services.service_violation;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.TriSpan;
import com.solnonia.vtlib.model.IHosAlgorithm;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ResetInfo {

    public DateTime getResetTime() {
        return resetTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public ResetType getType() {
        return type;
    }

    /**
     * Each label is the display text for its case.
     */
    public enum ResetType {

        RESET_COMPLETE("NA - Reset Complete"),
        SHIFT_RESET("Shift Reset"),
        CYCLE_RESET("Cycle Reset");

        private String label;

        ResetType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private DateTime resetTime;
    private Duration duration;
    private ResetType type;

    public ResetInfo(IHosAlgorithm algo, DateTime time) {

        IDriverDaily driverDaily = algo.getDriverDaily(time);

        // If no shift rest remains, or the value is negative, timeAtZero is not after time and the
        // shift case is skipped.
        DateTime timeAtZero = time.plus(algo.getShiftRestSpan(time).left);

        TriSpan cycleSpan = algo.getCycleDutySpan(timeAtZero, driverDaily);
        TriSpan driveSpan = algo.getShiftDriveSpan(timeAtZero, driverDaily);
        // The smaller of the cycle span's left and the drive span's limit is used as the shift
        // reset duration.
        Duration lessRemaining = TimeUtils.shorterOf(cycleSpan.left, driveSpan.limit);

        DateTime cycleResetTime = time.plus(algo.getCycleRestSpan(time).left);

        // The shift case is tested first, so it wins whenever both rests are pending. For example,
        // with 2h of shift rest and 30h of cycle rest left, the result is SHIFT_RESET at time+2h.
        if (timeAtZero.isAfter(time)) { // SHIFT_RESET
            type = ResetType.SHIFT_RESET;
            duration = lessRemaining;
            resetTime = timeAtZero;
        } else if (cycleResetTime.isAfter(time)) { // CYCLE_RESET
            type = ResetType.CYCLE_RESET;
            // A cycle reset is credited with the full shift drive limit instead of the smaller
            // value used for a shift reset.
            duration = driveSpan.limit;
            resetTime = cycleResetTime;
        } else { // RESET_COMPLETE
            type = ResetType.RESET_COMPLETE;
            duration = Duration.ZERO;
            resetTime = new DateTime(0L); // This reset type is 1/1/1970
        }
    }
}
