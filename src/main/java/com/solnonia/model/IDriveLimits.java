package com.solnonia.model;

import org.joda.time.Days;
import org.joda.time.Duration;

public interface IDriveLimits {

    /**
     * The getters without a parameter take no per-day input. The ...For methods are computed
     * against the IDriverDaily passed in.
     */
    Duration getBreakLength();

    Duration getRestartLimitFor(IDriverDaily daily);

    Duration getShiftDriveLimitFor(IDriverDaily daily);

    Duration getShiftLimitFor(IDriverDaily daily);

    Days getCycleDays();

    Duration getDailyDriveLimitFor(IDriverDaily daily);

    Duration getCycleLimit();

    Duration getDailyDutyLimitFor(IDriverDaily daily);

    Duration getRestLimit();

    Duration getDailyOffDutyLimitFor(IDriverDaily daily);

    Duration getRestBreakLimit();

    Duration getCanShiftDriveLimitFor(IDriverDaily daily);

    Duration getExtensionHours();

    Duration getCanShiftDutyLimitFor(IDriverDaily daily);

    Duration getOffDutyLimit();

    Duration getCycle2Off24Limit();

}
