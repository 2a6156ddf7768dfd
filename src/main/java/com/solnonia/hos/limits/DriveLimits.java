/*
 * Holds one set of hours-of-service limits per duty cycle and answers limit queries, some of which
 * are widened or narrowed for a driver's day by exception flags from HosExceptionChecks. Instances
 * are built only through the nested LimitsBuilder, and their fields are final. A static registry,
 * filled at class load from HosRuleSets and LimitPresets, lets findLimits return the shared
 * instance for a cycle, and findCycleForState picks a state cycle by name. The per-day methods
 * return a fixed override, or the stored value plus or minus 2 h, when a flag is set, and the
 * stored value otherwise.
 */
package com.solnonia.hos.limits;

import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.model.IDriveLimits;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.IftaState;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.Duration;

public class DriveLimits implements IDriveLimits {

    /**
     * Filled by the static block and read by findLimits. A later put with the same key replaces an
     * earlier one, so the Canadian and Alberta presets win over any state rule with the same cycle
     * name.
     */
    private static Map<String, IDriveLimits> limitsByKey = new HashMap<>();
    private final Cycle cycle;
    private final Cargo cargo;
    private final Days cycleDays;
    private final Duration breakDriveHours;
    private final Duration dailyLimitHours;
    private final Duration offDutyLimit;
    private final Duration cycle2Off24Hours;
    private final Duration driveLimit;
    private final Duration extensionHours;
    private final Duration breakDuration;
    private final Duration breakInterval;
    private final Duration minOffDuty;
    private final Duration onDutyWindow;
    private final Duration restartHours;
    private final Duration cycleHours;
    private final Duration dailyDutyHours;
    private final Duration shiftDutyHours;

    // The first rule set is keyed by cycle and cargo name, the others by cycle name only.
    static {
        for (DriveLimits l : HosRuleSets.usAndAlaskaRules) {
            String cycleCargoKey = l.getCycle().name() + l.getCargo().name();
            limitsByKey.put(cycleCargoKey, l);
        }

        for (DriveLimits l : HosRuleSets.stateRules) {
            String cycleKey = l.getCycle().name();
            limitsByKey.put(cycleKey, l);
        }

        for (DriveLimits l : LimitPresets.CANADIAN_CYCLES) {
            String cycleKey = l.getCycle().name();
            limitsByKey.put(cycleKey, l);
        }

        for (DriveLimits l : LimitPresets.ALBERTA_CYCLES) {
            String cycleKey = l.getCycle().name();
            limitsByKey.put(cycleKey, l);
        }
    }

    /**
     * Copies every builder field as is, so a value left unset on the builder stays null here and
     * its getter returns null.
     */
    private DriveLimits(LimitsBuilder builder) {
        this.cycle = builder.cycle;
        this.cargo = builder.cargo;
        this.breakInterval = builder.breakInterval;
        this.cycleDays = builder.cycleDays;
        this.cycleHours = builder.cycleHours;
        this.restartHours = builder.restartHours;
        this.driveLimit = builder.driveLimit;
        this.onDutyWindow = builder.onDutyWindow;
        this.breakDuration = builder.breakDuration;
        this.breakDriveHours = builder.breakDriveHours;
        this.minOffDuty = builder.minOffDuty;
        this.extensionHours = builder.extensionHours;
        this.cycle2Off24Hours = builder.cycle2Off24Hours;
        this.dailyLimitHours = builder.dailyLimitHours;
        this.offDutyLimit = builder.offDutyLimit;
        this.dailyDutyHours = builder.dailyDutyHours;
        this.shiftDutyHours = builder.shiftDutyHours;
    }

    /**
     * Tries the bare cycle name first, which finds the state, Canadian and Alberta entries, then
     * the cycle-plus-cargo key used for the US and Alaska set; returns null when neither exists.
     * cargo is read only on the second path, so it may be null when the cycle is registered by
     * name alone.
     */
    public static IDriveLimits findLimits(Cycle cycle, Cargo cargo) {
        IDriveLimits limits = null;
        if (limitsByKey.containsKey(cycle.name())) {
            limits = limitsByKey.get(cycle.name());
        } else {
            String cycleCargoKey = cycle.name() + cargo.name();
            if (limitsByKey.containsKey(cycleCargoKey)) {
                limits = limitsByKey.get(cycleCargoKey);
            }
        }
        return limits;
    }

    public static Cycle findCycleForState(IftaState state, int days) {
        // Whitespace is removed and case folded, so a state name such as North Dakota is compared
        // as northdakota against the lowercased cycle names.
        String name = state.getStateName().replaceAll("\\s+", "").toLowerCase();
        for (DriveLimits limits : HosRuleSets.stateRules) {
            Cycle cycle = limits.getCycle();
            String key = cycle.name().toLowerCase();
            // A cycle matches when its lowercased name starts with the state text and ends with
            // the day count followed by days, such as 7days. The first match in rule order wins,
            // and null means nothing matched.
            if (key.startsWith(name) && key.endsWith(days + "days")) {
                return cycle;
            }
        }
        return null;
    }

    @Override
    public Duration getBreakLength() {
        // LimitsBuilder has no setter for breakInterval, so this is always its 30 min default.
        return breakInterval;
    }

    public Cycle getCycle() {
        return cycle;
    }

    public Cargo getCargo() {
        return cargo;
    }

    @Override
    public Days getCycleDays() {
        return cycleDays;
    }

    @Override
    public Duration getCycleLimit() {
        return cycleHours;
    }

    @Override
    public Duration getRestartLimitFor(IDriverDaily daily) {
        // Either the oil field flag or the 24-hour restart flag sets the restart to a fixed 24 h
        // whatever the preset holds, for example replacing the 36 h or 72 h of the Canadian
        // presets.
        if (HosExceptionChecks.isOilFieldUs70(daily) || HosExceptionChecks.hasTwentyFourHourRestart(daily)) {
            return Duration.standardHours(24);
        } else {
            return restartHours;
        }
    }

    @Override
    public Duration getShiftDriveLimitFor(IDriverDaily daily) {
        // The adverse conditions check comes first, so with both flags set the result is 13 h, not
        // 12 h.
        boolean hasAdverseDrivingConditionException = HosExceptionChecks.hasAdverseDrivingConditions(daily, Country.USA);
        if (hasAdverseDrivingConditionException) {
            return Duration.standardHours(13);
        }

        boolean hosCycleReset2RestPeriods = HosExceptionChecks.hasCycleReset2RestPeriods(daily);
        if (hosCycleReset2RestPeriods) {
            return Duration.standardHours(12);
        } else {
            return driveLimit;
        }
    }

    @Override
    public Duration getShiftLimitFor(IDriverDaily daily) {
        boolean isOdonExtensionEligible = HosExceptionChecks.hasDrivingWindow16HourException(daily, Country.USA);
        boolean hosCycleReset2RestPeriod = HosExceptionChecks.hasCycleReset2RestPeriods(daily);
        boolean globalRouteEnabled = HosExceptionChecks.hasHiRailExemption(daily);

        // Any of the three flags returns a fixed 16 h in place of the preset window, whatever its
        // length, so the 20 h window of the northern Canadian presets becomes 16 h.
        if (isOdonExtensionEligible || hosCycleReset2RestPeriod || globalRouteEnabled) {
            return Duration.standardHours(16);
        } else {
            return onDutyWindow;
        }
    }

    @Override
    public Duration getOffDutyLimit() {
        // Returns minOffDuty, which is 2 h unless the preset calls setMinOffDuty. offDutyLimit is
        // a separate value, read by getDailyOffDutyLimitFor.
        return minOffDuty;
    }

    @Override
    public Duration getCycle2Off24Limit() {
        // Null for presets that never call setCycle2Off24Hours.
        return cycle2Off24Hours;
    }

    @Override
    public Duration getDailyDriveLimitFor(IDriverDaily daily) {
        boolean hasDailyDetails = HosExceptionChecks.hasDailyDetails(daily);
        boolean hasCanSpecialPermitExemption = HosExceptionChecks.hasCanSpecialPermit(daily);
        boolean hasCanAdverseDrivingCondition = HosExceptionChecks.hasCanAdverseDrivingConditions(daily);

        // Any of the three flags adds 2 h: the southern Canadian 13 h becomes 15 h, and Alberta's
        // 24 h becomes 26 h.
        if (hasDailyDetails || hasCanSpecialPermitExemption || hasCanAdverseDrivingCondition) {
            Duration duration = Duration.standardHours(2);
            return dailyLimitHours.plus(duration);
        } else {
            return dailyLimitHours;
        }
    }

    @Override
    public Duration getDailyDutyLimitFor(IDriverDaily daily) {
        boolean hasDailyDetails = HosExceptionChecks.hasDailyDetails(daily);
        boolean hasCanSpecialPermitExemption = HosExceptionChecks.hasCanSpecialPermit(daily);
        boolean hasCanAdverseDrivingCondition = HosExceptionChecks.hasCanAdverseDrivingConditions(daily);

        // Same rule as getDailyDriveLimitFor: dailyDutyHours 14 gives 16.
        if (hasDailyDetails || hasCanSpecialPermitExemption || hasCanAdverseDrivingCondition) {
            Duration duration = Duration.standardHours(2);
            return dailyDutyHours.plus(duration);
        } else {
            return dailyDutyHours;
        }
    }

    @Override
    public Duration getDailyOffDutyLimitFor(IDriverDaily daily) {
        // Unlike the daily drive and duty limits, hasDailyDetails is not consulted here, and the
        // flags shorten the limit rather than extend it.
        boolean hasCanSpecialPermitExemption = HosExceptionChecks.hasCanSpecialPermit(daily);
        boolean hasCanAdverseDrivingCondition = HosExceptionChecks.hasCanAdverseDrivingConditions(daily);

        if (hasCanSpecialPermitExemption || hasCanAdverseDrivingCondition) {
            Duration duration = Duration.standardHours(2);
            // Example: an off-duty limit of 10 h gives 8 h.
            return offDutyLimit.minus(duration);
        }
        return offDutyLimit;
    }

    @Override
    public Duration getCanShiftDriveLimitFor(IDriverDaily daily) {
        boolean hasCanSpecialPermitExemption = HosExceptionChecks.hasCanSpecialPermit(daily);
        boolean hasCanAdverseDrivingCondition = HosExceptionChecks.hasCanAdverseDrivingConditions(daily);

        if (hasCanSpecialPermitExemption || hasCanAdverseDrivingCondition) {
            Duration duration = Duration.standardHours(2);
            // Example: a drive limit of 13 h gives 15 h. getShiftDriveLimitFor reads the same
            // driveLimit but under different flags.
            return driveLimit.plus(duration);
        }
        return driveLimit;
    }

    @Override
    public Duration getCanShiftDutyLimitFor(IDriverDaily daily) {
        boolean hasCanSpecialPermitExemption = HosExceptionChecks.hasCanSpecialPermit(daily);
        boolean hasCanAdverseDrivingCondition = HosExceptionChecks.hasCanAdverseDrivingConditions(daily);

        // Only the two Canadian flags apply: shiftDutyHours 14 gives 16.
        if (hasCanSpecialPermitExemption || hasCanAdverseDrivingCondition) {
            Duration duration = Duration.standardHours(2);
            return shiftDutyHours.plus(duration);
        }
        return shiftDutyHours;
    }

    @Override
    public Duration getRestLimit() {
        // Returns breakDuration, the 8 h that the Canadian and Alberta presets set.
        return breakDuration;
    }

    @Override
    public Duration getRestBreakLimit() {
        // Returns breakDriveHours, which is 8 h unless the preset calls setBreakDriveHours.
        return breakDriveHours;
    }

    @Override
    public Duration getExtensionHours() {
        // Zero unless the preset calls setExtensionHours.
        return extensionHours;
    }

    /**
     * Setters take whole hours and are package-private, so presets can only be built inside this
     * package. Fields without a default stay null unless set. The defaults are breakDriveHours 8 h,
     * extensionHours 0, breakInterval 30 min and minOffDuty 2 h.
     */
    public static class LimitsBuilder {

        /**
         * Fields are private but read directly by the DriveLimits constructor, which Java allows
         * for a nested class.
         */
        private Cycle cycle;
        private Cargo cargo;
        private Days cycleDays;
        private Duration breakDriveHours = Duration.standardHours(8);
        private Duration dailyLimitHours;
        private Duration offDutyLimit;
        private Duration cycle2Off24Hours;
        private Duration driveLimit;
        private Duration extensionHours = Duration.ZERO;
        private Duration breakDuration;
        private Duration breakInterval = Duration.standardMinutes(30);
        private Duration minOffDuty = Duration.standardHours(2);
        private Duration onDutyWindow;
        private Duration restartHours;
        private Duration cycleHours;
        private Duration dailyDutyHours;
        private Duration shiftDutyHours;

        LimitsBuilder setCycle(Cycle cycle) {
            this.cycle = cycle;
            return this;
        }

        LimitsBuilder setCargo(Cargo cargo) {
            this.cargo = cargo;
            return this;
        }

        /**
         * Cycle days are kept as a Days count rather than a Duration, so 7 becomes Days.days(7).
         */
        LimitsBuilder setCycleDays(int days) {
            this.cycleDays = Days.days(days);
            return this;
        }

        LimitsBuilder setCycleHours(int hours) {
            this.cycleHours = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setRestartHours(int hours) {
            this.restartHours = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setDriveLimit(int hours) {
            this.driveLimit = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setOnDutyWindow(int hours) {
            this.onDutyWindow = Duration.standardHours(hours);
            return this;
        }

        /**
         * Takes whole hours, so a break shorter than an hour cannot be set through this method.
         */
        LimitsBuilder setBreakDuration(int hours) {
            this.breakDuration = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setBreakDriveHours(int hours) {
            this.breakDriveHours = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setMinOffDuty(int hours) {
            this.minOffDuty = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setExtensionHours(int hours) {
            this.extensionHours = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setCycle2Off24Hours(int hours) {
            this.cycle2Off24Hours = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setOffDutyLimit(int hours) {
            this.offDutyLimit = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setDailyDutyHours(int hours) {
            this.dailyDutyHours = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setShiftDutyHours(int hours) {
            this.shiftDutyHours = Duration.standardHours(hours);
            return this;
        }

        LimitsBuilder setDailyLimitHours(int hours) {
            this.dailyLimitHours = Duration.standardHours(hours);
            return this;
        }

        /**
         * Each call makes a new DriveLimits from the builder's current values. Joda Duration
         * values are immutable, so later setter calls do not affect instances already built.
         */
        DriveLimits build() {
            return new DriveLimits(this);
        }
    }
}
