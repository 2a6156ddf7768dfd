/*
 * Defines the fixed limit sets for the four Canadian cycles and the Alberta cycle, each built once
 * at class load through DriveLimits.LimitsBuilder. Only the two arrays are visible to the package,
 * and the static block in DriveLimits registers each entry under its cycle name, so findLimits
 * finds them without a cargo. Values not set here keep the builder defaults, so every preset has
 * an 8 h break drive limit, zero extension, a 30 min break length and a 2 h minimum off-duty. No
 * preset sets a cargo, so getCargo returns null for all five.
 */
package com.solnonia.hos.limits;

import com.solnonia.model.impl.Cycle;

/**
 * Package-private holder with only static members, so the presets cannot be reached from outside
 * com.solnonia.hos.limits.
 */
class LimitPresets {


    /**
     * No cycle 2 off-24 limit is set, so getCycle2Off24Limit returns null for this preset and for the 80-hour
     * north preset. With a special permit or adverse conditions, getDailyOffDutyLimitFor gives 10 − 2 = 8 h.
     */
    private static final DriveLimits CANADA_70HR_7DAY_SOUTH = new DriveLimits.LimitsBuilder()
                                                                      .setCycle(Cycle.Can70hr7daysSouth)
                                                                      .setDailyLimitHours(13)
                                                                      .setOffDutyLimit(10)
                                                                      .setDailyDutyHours(14)
                                                                      .setDriveLimit(13)
                                                                      .setOnDutyWindow(16)
                                                                      .setShiftDutyHours(14)
                                                                      .setBreakDuration(8)
                                                                      .setCycleHours(70)
                                                                      .setCycleDays(7)
                                                                      .setRestartHours(36)
                                                                      .build();
    /**
     * Same daily values as the 70-hour south preset. Only cycle hours, cycle days, restart hours
     * and cycle 2 off-24 limit differ.
     */
    private static final DriveLimits CANADA_120HR_14DAY_SOUTH = new DriveLimits.LimitsBuilder()
                                                                        .setCycle(Cycle.Can120hr14daysSouth)
                                                                        .setDailyLimitHours(13)
                                                                        .setOffDutyLimit(10)
                                                                        .setDailyDutyHours(14)
                                                                        .setDriveLimit(13)
                                                                        .setOnDutyWindow(16)
                                                                        .setShiftDutyHours(14)
                                                                        .setBreakDuration(8)
                                                                        .setCycleHours(120)
                                                                        .setCycleDays(14)
                                                                        .setRestartHours(72)
                                                                        .setCycle2Off24Hours(70)
                                                                        .build();
    /**
     * Raises daily drive, daily duty and window figures to 15, 18 and 20 h, and lowers the off-duty
     * limit to 8 h. With a special permit, getDailyOffDutyLimitFor gives 8 − 2 = 6 h.
     */
    private static final DriveLimits CANADA_80HR_7DAY_NORTH = new DriveLimits.LimitsBuilder()
                                                                      .setCycle(Cycle.Can80hr7daysNorth)
                                                                      .setDailyLimitHours(15)
                                                                      .setOffDutyLimit(8)
                                                                      .setDailyDutyHours(18)
                                                                      .setDriveLimit(15)
                                                                      .setOnDutyWindow(20)
                                                                      .setShiftDutyHours(18)
                                                                      .setBreakDuration(8)
                                                                      .setCycleHours(80)
                                                                      .setCycleDays(7)
                                                                      .setRestartHours(36)
                                                                      .build();
    /**
     * Same daily values as the 80-hour north preset. It differs in 120 cycle hours over 14 days, a
     * 72 h restart and a cycle 2 off-24 limit of 80.
     */
    private static final DriveLimits CANADA_120HR_14DAY_NORTH = new DriveLimits.LimitsBuilder()
                                                                        .setCycle(Cycle.Can120hr14daysNorth)
                                                                        .setDailyLimitHours(15)
                                                                        .setOffDutyLimit(8)
                                                                        .setDailyDutyHours(18)
                                                                        .setDriveLimit(15)
                                                                        .setOnDutyWindow(20)
                                                                        .setShiftDutyHours(18)
                                                                        .setBreakDuration(8)
                                                                        .setCycleHours(120)
                                                                        .setCycleDays(14)
                                                                        .setRestartHours(72)
                                                                        .setCycle2Off24Hours(80)
                                                                        .build();

    /**
     * The order of entries does not affect lookup, because each cycle name is distinct and becomes
     * its own key in the DriveLimits registry. With a special permit, getCanShiftDutyLimitFor
     * gives 14 + 2 = 16 h for the southern presets and 18 + 2 = 20 h for the northern ones.
     */
    static final DriveLimits[] CANADIAN_CYCLES = new DriveLimits[] {CANADA_70HR_7DAY_SOUTH, CANADA_120HR_14DAY_SOUTH, CANADA_80HR_7DAY_NORTH, CANADA_120HR_14DAY_NORTH};

    /**
     * Sets 24 h for daily drive, daily duty and the window, a 13 h drive limit, 15 h shift duty,
     * an 8 h restart and 168 h over 7 days, which is 24 h times 7. cycle2Off24Hours is not set, so
     * that limit is null. With a Canadian special permit or adverse conditions, daily drive
     * becomes 26 h, daily off-duty 8 − 2 = 6 h, shift drive 15 h and shift duty 17 h.
     */
    private static final DriveLimits ALBERTA = new DriveLimits.LimitsBuilder()
                                                       .setCycle(Cycle.Alberta)
                                                       .setDailyLimitHours(24)
                                                       .setOffDutyLimit(8)
                                                       .setDailyDutyHours(24)
                                                       .setDriveLimit(13)
                                                       .setOnDutyWindow(24)
                                                       .setShiftDutyHours(15)
                                                       .setBreakDuration(8)
                                                       .setCycleHours(168)
                                                       .setRestartHours(8)
                                                       .setCycleDays(7)
                                                       .build();
    /**
     * A one-element array, which DriveLimits registers in its own loop under the key Alberta.
     */
    static final DriveLimits[] ALBERTA_CYCLES = new DriveLimits[] {ALBERTA};

}
