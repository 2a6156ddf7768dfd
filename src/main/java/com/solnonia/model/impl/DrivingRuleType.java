/*
 * Enumerates driving-rule kinds, each bound to a fixed string label returned by getLabel.
 */
package com.solnonia.model.impl;

public enum DrivingRuleType {
	SHIFT_DRIVE_HOURS("DriveHoursInShift"),
	SHIFT_ELAPSED_HOURS("ElapsedHoursInShift"),
	CYCLE_DUTY_HOURS("DutyHoursInCycle"),
	BREAK_DRIVE_HOURS("DriveHours30MinBreak"),
    CAN_DAILY_DRIVE_HOURS("Can12_1DailyDriveHours"),
    CAN_DAILY_DUTY_HOURS("Can12_2DailyDutyHours"),
    CAN_SHIFT_DRIVE_HOURS("Can13_1ShiftDriveHours"),
    CAN_SHIFT_DUTY_HOURS("Can13_2ShiftDutyHours"),
    CAN_SHIFT_ELAPSED_HOURS("Can13_3ShiftElapsedHours"),
    CAN_DAILY_OFF_DUTY_HOURS("Can14DailyOffDuty"),
    CAN_24MAN_OFF_DUTY_HOURS("Can_24ManOffDutyHours"),
    CAN_CYCLE1_DUTY_HOURS("Can_DutyHoursInCycle1"),
    CAN_CYCLE2_DUTY_HOURS("Can_DutyHoursInCycle2"),
    CAN_CYCLE2_24OFF_DUTY_HOURS("Can_24OffDutyHoursInCycle2"),
    CAN_OIL_WELL_SERVICE("Can_OilWellService"),
    ALBERTA_SHIFT_DRIVE_HOURS("AlbertaShiftDriveHours"),
    ALBERTA_SHIFT_DUTY_HOURS("AlbertaShiftDutyHours"),
    ALBERTA_BREAK_HOURS("AlbertaBreakHours");


	/**
	 * The label differs from the constant name (CAN_DAILY_DRIVE_HOURS carries
	 * Can12_1DailyDriveHours), so code that compares against label text must use getLabel, not
	 * name().
	 */
	private String label;

	/**
	 * Assigned only here; nothing in the enum changes it afterwards.
	 */
	private DrivingRuleType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
