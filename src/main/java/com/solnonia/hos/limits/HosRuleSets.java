/*
 * Fixed DriveLimits tables: one per cycle and, for the federal and Alaska sets, one per cargo.
 * Each is built once when the class initializes, by chaining DriveLimits.LimitsBuilder setters and
 * calling build(). The private sets are referenced only by the two package-visible arrays
 * usAndAlaskaRules and stateRules, so code in com.solnonia.hos.limits reaches them only through
 * those arrays. A set carries only the setters it calls; anything not set is left to the builder.
 * Static fields initialize in textual order, and Java rejects a forward reference by simple name
 * here, so each array must stay below the sets it lists.
 */
package com.solnonia.hos.limits;

import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Cycle;

/**
 * Limits
 */
class HosRuleSets {

    // ======================== US Rule Sets ===================================================

    private static final DriveLimits US60hr7daysProperty
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.US60hr7days)
            .setCargo(Cargo.PROPERTY)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setExtensionHours(8)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    /**
     * Differs from the property set above in five values: restart 24 instead of 34, extension 10
     * instead of 8, drive limit 10 instead of 11, on-duty window 15 instead of 14, and break
     * duration 8 instead of 10.
     */
    private static final DriveLimits US60hr7daysPassenger
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.US60hr7days)
            .setCargo(Cargo.PASSENGER)
            .setCycleHours(60)
            .setCycleDays(7)
            .setRestartHours(24)
            .setExtensionHours(10)
            .setDriveLimit(10)
            .setOnDutyWindow(15)
            .setBreakDuration(8)
            .build();

    /**
     * Same values as the 60-hour property set except cycle days 8 and cycle hours 70.
     */
    private static final DriveLimits US70hr8daysProperty
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.US70hr8days)
            .setCargo(Cargo.PROPERTY)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setExtensionHours(8)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    /**
     * Same values as the 60-hour passenger set except cycle days 8 and cycle hours 70, so the
     * passenger-versus-property gaps hold for this cycle too.
     */
    private static final DriveLimits US70hr8daysPassenger
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.US70hr8days)
            .setCargo(Cargo.PASSENGER)
            .setCycleHours(70)
            .setCycleDays(8)
            .setRestartHours(24)
            .setExtensionHours(10)
            .setDriveLimit(10)
            .setOnDutyWindow(15)
            .setBreakDuration(8)
            .build();

    /**
     * Alaska sets call no setExtensionHours, unlike the four US sets above; drive limit 15 and
     * on-duty window 20 are the largest figures in this file.
     */
    static final private DriveLimits Alaska70hr7daysProperty
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Alaska70hr7days)
            .setCargo(Cargo.PROPERTY)
            .setCycleDays(7)
            .setRestartHours(34)
            .setCycleHours(70)
            .setDriveLimit(15)
            .setOnDutyWindow(20)
            .setBreakDuration(10)
            .build();

    /**
     * Differs from the Alaska 70-hour property set only in cargo and in break duration, 8 instead
     * of 10. Restart stays 34, unlike the US passenger sets, which use 24.
     */
    static final private DriveLimits Alaska70hr7daysPassenger
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Alaska70hr7days)
            .setCargo(Cargo.PASSENGER)
            .setCycleDays(7)
            .setRestartHours(34)
            .setCycleHours(70)
            .setDriveLimit(15)
            .setOnDutyWindow(20)
            .setBreakDuration(8)
            .build();

    /**
     * Matches the Alaska 70-hour passenger set except cycle days 8 and cycle hours 80.
     */
    static final private DriveLimits Alaska80hr8daysPassenger
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Alaska80hr8days)
            .setCargo(Cargo.PASSENGER)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(15)
            .setOnDutyWindow(20)
            .setBreakDuration(8)
            .build();

    /**
     * Matches the Alaska 70-hour property set except cycle days 8 and cycle hours 80.
     */
    static final private DriveLimits Alaska80hr8daysProperty
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Alaska80hr8days)
            .setCargo(Cargo.PROPERTY)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(15)
            .setOnDutyWindow(20)
            .setBreakDuration(10)
            .build();

    /**
     * Eight entries, with each cycle appearing twice and passenger listed before property, so a
     * cycle alone does not single out one entry here; cargo tells each pair apart.
     */
    static final DriveLimits[] usAndAlaskaRules = {US60hr7daysPassenger, US60hr7daysProperty,
            US70hr8daysPassenger, US70hr8daysProperty, Alaska70hr7daysPassenger, Alaska70hr7daysProperty,
            Alaska80hr8daysPassenger, Alaska80hr8daysProperty};

    // =============================== State Rule Sets ==============================


    private static final DriveLimits Alabama60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Alabama60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(10)
            .setOnDutyWindow(15)
            .setBreakDuration(8)
            .setBreakDriveHours(2)
            .setMinOffDuty(2)
            .build();

    /**
     * Alabama is the only state that sets break drive hours and min off duty, both 2. Keep them in
     * step with the 60-hour Alabama set.
     */
    private static final DriveLimits Alabama70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Alabama70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(10)
            .setOnDutyWindow(15)
            .setBreakDuration(8)
            .setBreakDriveHours(2)
            .setMinOffDuty(2)
            .build();

    /**
     * California has only an 80-hour, 8-day set; with drive 12, window 16 and break 10, it matches
     * Florida80hr8days in every set value but the cycle.
     */
    private static final DriveLimits California80hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.California80hr8days)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(10)
            .build();

    /**
     * Florida pairs a 70-hour, 7-day set with an 80-hour, 8-day one and, unlike Maryland, the
     * Carolinas, Virginia and Texas, keeps break duration 10 alongside drive limit 12.
     */
    private static final DriveLimits Florida70hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Florida70hr7days)
            .setCycleDays(7)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(10)
            .build();

    /**
     * Only cycle, cycle days and cycle hours differ from Florida70hr7days.
     */
    private static final DriveLimits Florida80hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Florida80hr8days)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(10)
            .build();

    /**
     * Illinois opens the group of 60-hour, 7-day and 70-hour, 8-day states with drive 11, window
     * 14 and break 10. These are the US property figures, but with no extension hours and no
     * cargo.
     */
    private static final DriveLimits Illinois60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Illinois60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    /**
     * Same as Illinois60hr7days except cycle days 8 and cycle hours 70.
     */
    private static final DriveLimits Illinois70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Illinois70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();


    /**
     * Maryland, North Carolina, South Carolina and Virginia share one shape: 70 hours over 7 days
     * or 80 over 8, with drive 12, window 16 and break 8.
     */
    private static final DriveLimits Maryland70hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Maryland70hr7days)
            .setCycleDays(7)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();

    /**
     * Only the cycle fields differ from Maryland70hr7days.
     */
    private static final DriveLimits Maryland80hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Maryland80hr8days)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();


    /**
     * Identical to the Illinois sets in every set value but the cycle.
     */
    private static final DriveLimits Massachusetts60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Massachusetts60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    private static final DriveLimits Massachusetts70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Massachusetts70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();


    /**
     * Michigan adds setExtensionHours(8) to the Illinois-style values; Michigan and Wisconsin are
     * the only state sets that set extension hours.
     */
    private static final DriveLimits Michigan60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Michigan60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .setExtensionHours(8)
            .build();

    /**
     * Keep the extension hours in step with Michigan60hr7days; only the cycle fields differ.
     */
    private static final DriveLimits Michigan70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Michigan70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .setExtensionHours(8)
            .build();


    /**
     * Same values as the Illinois sets apart from the cycle.
     */
    private static final DriveLimits NewHampshire60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.NewHampshire60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    private static final DriveLimits NewHampshire70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.NewHampshire70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();


    /**
     * New York repeats the Illinois values; only the cycle differs.
     */
    private static final DriveLimits NewYork60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.NewYork60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    private static final DriveLimits NewYork70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.NewYork70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();


    /**
     * Follows the Maryland pattern: drive 12, window 16, break 8.
     */
    private static final DriveLimits NorthCarolina70hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.NorthCarolina70hr7days)
            .setCycleDays(7)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();

    private static final DriveLimits NorthCarolina80hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.NorthCarolina80hr8days)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();


    /**
     * Pennsylvania repeats the Illinois values for both cycles.
     */
    private static final DriveLimits Pennsylvania60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Pennsylvania60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    private static final DriveLimits Pennsylvania70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Pennsylvania70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();


    /**
     * Follows the Maryland pattern; only the cycle fields differ between the South Carolina pair.
     */
    private static final DriveLimits SouthCarolina70hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.SouthCarolina70hr7days)
            .setCycleDays(7)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();

    private static final DriveLimits SouthCarolina80hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.SouthCarolina80hr8days)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();


    /**
     * Tennessee repeats the Illinois values for both cycles.
     */
    private static final DriveLimits Tennessee60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Tennessee60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    private static final DriveLimits Tennessee70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Tennessee70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    /**
     * Texas has a single 70-hour, 7-day set and is the only set in this file that pairs drive
     * limit 12 with an on-duty window of 15.
     */
    private static final DriveLimits Texas70hr7days = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Texas70hr7days)
            .setDriveLimit(12)
            .setOnDutyWindow(15)
            .setBreakDuration(8)
            .setCycleHours(70)
            .setCycleDays(7)
            .setRestartHours(34)
            .build();

    /**
     * Vermont repeats the Illinois values for both cycles.
     */
    private static final DriveLimits Vermont60hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Vermont60hr7days)
            .setCycleDays(7)
            .setCycleHours(60)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();

    private static final DriveLimits Vermont70hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Vermont70hr8days)
            .setCycleDays(8)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(11)
            .setOnDutyWindow(14)
            .setBreakDuration(10)
            .build();


    /**
     * Follows the Maryland pattern for both Virginia cycles.
     */
    private static final DriveLimits Virginia70hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Virginia70hr7days)
            .setCycleDays(7)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();

    private static final DriveLimits Virginia80hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Virginia80hr8days)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(8)
            .build();


    /**
     * Wisconsin takes Florida's values, drive 12, window 16 and break 10, and adds extension hours
     * 8 like Michigan.
     */
    private static final DriveLimits Wisconsin70hr7days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Wisconsin70hr7days)
            .setCycleDays(7)
            .setCycleHours(70)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(10)
            .setExtensionHours(8)
            .build();

    /**
     * Only the cycle fields differ from Wisconsin70hr7days.
     */
    private static final DriveLimits Wisconsin80hr8days
            = new DriveLimits.LimitsBuilder()
            .setCycle(Cycle.Wisconsin80hr8days)
            .setCycleDays(8)
            .setCycleHours(80)
            .setRestartHours(34)
            .setDriveLimit(12)
            .setOnDutyWindow(16)
            .setBreakDuration(10)
            .setExtensionHours(8)
            .build();

    /**
     * All 32 state sets declared above, each cycle exactly once and none calling setCargo, grouped
     * by state in alphabetical order. A new state set must be added here as well, or nothing
     * outside this class can reach it.
     */
    static final DriveLimits[] stateRules = {
            Alabama60hr7days,
            Alabama70hr8days,
            California80hr8days,
            Florida70hr7days,
            Florida80hr8days,
            Illinois60hr7days,
            Illinois70hr8days,
            Maryland70hr7days,
            Maryland80hr8days,
            Massachusetts60hr7days,
            Massachusetts70hr8days,
            Michigan60hr7days,
            Michigan70hr8days,
            NewHampshire60hr7days,
            NewHampshire70hr8days,
            NewYork60hr7days,
            NewYork70hr8days,
            NorthCarolina70hr7days,
            NorthCarolina80hr8days,
            Pennsylvania60hr7days,
            Pennsylvania70hr8days,
            SouthCarolina70hr7days,
            SouthCarolina80hr8days,
            Tennessee60hr7days,
            Tennessee70hr8days,
            Texas70hr7days,
            Vermont60hr7days,
            Vermont70hr8days,
            Virginia70hr7days,
            Virginia80hr8days,
            Wisconsin70hr7days,
            Wisconsin80hr8days,
    };
}
