package com.solnonia.model;

import org.joda.time.Days;
import org.joda.time.Duration;

public interface IDriveLimits {

    /**
     * The getters without a parameter take no per-day input. The ...For and ...Used methods are
     * computed against the IDriverDaily passed in.
     */
    Duration getDailyLimit();

    Duration getDailyLimitFor(IDriverDaily daily);

    Duration getWeeklyLimitFor(IDriverDaily daily);

    Duration getShiftLimitFor(IDriverDaily daily);

    Days getCycleDays();

    Duration getDriveTimeUsed(IDriverDaily daily);

    Duration getBreakLimit();

    Duration getBreakUsed(IDriverDaily daily);

    Duration getRestLimit();

    Duration getRestUsed(IDriverDaily daily);

    Duration getRestBreakLimit();

    Duration getRestBreakUsed(IDriverDaily daily);

    Duration getCycleLimit();

    Duration getCycleUsed(IDriverDaily daily);

    Duration getOffDutyLimit();

    Duration getMaxDriveLimit();

}
