/*
 * Catalogs log event kinds, each with a short label, a longer description, a numeric type and
 * code, and an optional one-character malfunction or diagnostic code. The type number groups
 * related events and the code tells them apart within a group. The predicate methods classify a
 * constant either by identity against a fixed set of constants or by its type and code numbers.
 * The resource keys are built from the constant name, not from the stored text.
 */
package com.solnonia.model.impl;

//@checkstyle:linelength-off
public enum EventType {
	// Duty Status
	OffDuty("OffDuty", "", 1, 1),
	Sleeper("Sleeper", "", 1, 2),
	Driving("Driving", "", 1, 3),
	OnDuty("OnDuty ND", "", 1, 4),
	/**
	 * Shares type 1 and code 1 with OffDuty, so the type and code pair alone cannot tell the two
	 * apart; isDutyStatus includes it while isOffDutyOrPersonal does not.
	 */
	WaitingAtSite("Well Site", "", 1, 1),
	Remark("Remark", "", 1, 6),

	// Location Events
	Inter("Inter", "Auto 60 Min Location", 2, 1),
	InterRP("InterRP", "Auto 60 Min Location RP", 2, 2),

	// Yard Moves/Personal Use events
	PersonalUse("Personal Use", "", 3, 1),
	YardMoves("Yard Moves", "", 3, 2),
	/**
	 * Both clear events use code 0 within type 3, and isOffDutyOrPersonal treats each of them as
	 * off duty.
	 */
	ClearPU("ClearPU", "Clear Personal Use", 3, 0),
	ClearYM("ClearYM", "Clear Yard Moves", 3, 0),

	// Certify Event
	Certify("Certify", "", 4, 1),

	// Login/Out Events
	Login("ELD Login", "", 5, 1),
	Logout("ELD Logout", "", 5, 2),

	// Power On/Off Events
	PowerOn("Power On", "Auto Power On", 6, 1),
	PowerOnRP("Power On RP", "Auto Power On RP", 6, 2),
	PowerOff("Power Off", "Auto Power Off", 6, 3),
	PowerOffRP("Power Off RP", "Auto Power Off RP", 6, 4),

	// Malfunction Events
	MalPower("Pow MF", "Power Malfunction", 7, 1, 'P'),
	MalSync("Sync MF", "Engine Sync Malfunction", 7, 1, 'E'),
	MalTime("Timing MF", "Timing Malfunction", 7, 1, 'T'),
	MalPos("Pos MF", "Position Malfunction", 7, 1, 'L'),
	MalRecord("Rec MF", "Data Recording Malfunction", 7, 1, 'R'),
	MalTransfer("Trans MF", "Data Transfer Malfunction", 7, 1, 'S'),
	MalOther("Other MF", "Other Malfunction", 7, 1, 'O'),
	MalPowerClear("Clear Pow MF", "Malfunction Power Cleared", 7, 2, 'P'),
	MalSyncClear("Clear Sync MF", "Malfunction Engine Sync Cleared", 7, 2, 'E'),
	MalTimeClear("Clear Timing MF", "Malfunction Timing Cleared", 7, 2, 'T'),
	MalPosClear("Clear Pos MF", "Malfunction Position Cleared", 7, 2, 'L'),
	MalRecordClear("Clear Rec MF", "Malfunction Data Recording Cleared", 7, 2, 'R'),
	MalTransferClear("Clear Trans MF", "Malfunction Data Transfer Cleared", 7, 2, 'S'),
	MalOtherClear("Clear Other MF", "Malfunction Other Cleared", 7, 2, 'O'),
	DiagPower("Pow Diag", "Power Diagnostic", 7, 3, '1'),
	DiagSync("Sync Diag", "Engine Sync Diagnostic", 7, 3, '2'),
	DiagMissing("Miss Diag", "Missing Required Data Elements Diagnostic", 7, 3, '3'),
	DiagTransfer("Tran Diag", "Data Transfer Diagnostic", 7, 3, '4'),
	DiagUnidentified("Unid Diag", "Unidentified Driver Diagnostic", 7, 3, '5'),
	DiagOther("Other Diag", "Other Diagnostic", 7, 3, '6'),
	DiagPowerClear("Clear Pow Diag", "Diagnostic Power Cleared", 7, 4, '1'),
	DiagSyncClear("Clear Sync Diag", "Diagnostic Sync Cleared", 7, 4, '2'),
	DiagMissingClear("Clear Miss Diag", "Diagnostic Missing Cleared", 7, 4, '3'),
	DiagTransferClear("Clear Tran Diag", "Diagnostic Transfer Cleared", 7, 4, '4'),
	DiagUnidentifiedClear("Clear Unid Diag", "Diagnostic Unidentified Cleared", 7, 4, '5'),
	DiagOtherClear("Clear Other Diag", "Diagnostic Other Cleared", 7, 4, '6'),

	GpsNoFix( "GpsNoFix", "No fix on GPS", 9, 49),	//GPSが取得できない
	VbusConnected( "VbusConnected", "Vbus Connected", 9, 50),
	TabletNotCharging( "TabletNotCharging", "Tablet Not Charging", 9, 51),
	SyncEngine( "SyncEngine", "Engine Synchronization Failure", 9, 52),	//エンジン同期障害
	DataTransferMonitoring("DTMonitoring", "Data Transfer Monitoring", 9, 53),
	/**
	 * Carries type 9 and code 54, the same pair as the deprecated DataTransfer24h;
	 * DataTransferMonitoring likewise shares 9 and 53 with DataTransfer7d.
	 */
	UnconfirmedDataTransfer("Unconfirmed DT", "Unconfirmed Data Transfer", 9, 54),
	// Legacy event types
	@Deprecated
	DataTransfer7d("7d Data Transfer", "7 Day Data Transfer Monitoring", 9, 53),
	
	@Deprecated
	DataTransfer24h("24h Data Transfer", "24 Hour Data Transfer Monitoring", 9, 54),
	
	@Deprecated
	DataTransferTest("Data Transfer Test", "Data Transfer Test", 9, 55);

	private final String label;
	private final String description;
	private final int type;
	private final int code;
	private final char malDiagCode;

	/**
	 * Entries without a malfunction or diagnostic code get the null character as malDiagCode.
	 */
	EventType(String label, String description, int type, int code) {
		this(label, description, type, code, '\0');
	}


	EventType(String label, String description, int type, int code, char malDiagCode) {
		this.label = label;
		this.description = description;
		this.type = type;
		this.code = code;
		this.malDiagCode = malDiagCode;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Built from name(), not label, so OnDuty yields OnDuty_label even though its label is OnDuty
	 * ND.
	 */
	public String getLabelKey() {
		return name().concat("_label");
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionKey() {
		return name().concat("_desc");
	}

	public int getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public char getMalDiagCode() {
		return malDiagCode;
	}
	
	public boolean isOnDutyOrYardMoves() {
		return (this == OnDuty || this == YardMoves);
	}
	
	public boolean isDutyStatus() {
		return (this == OffDuty || this == OnDuty || this == Driving || this == Sleeper || this == WaitingAtSite);
	}
	
	public boolean isOffDutyOrPersonal() {
		return (this == OffDuty || this == PersonalUse || this == ClearPU || this == ClearYM);
	}
	
	/**
	 * True for every constant except OnDuty, Driving and YardMoves, so Sleeper, Remark and all
	 * non-status events count here.
	 */
	public boolean isNotDutyOrDriving() {
		return !(this == OnDuty || this == Driving || this == YardMoves);
	}

	/**
	 * Decided by type number alone: 2, 4, 5, 6 and 7 match constants in this enum and 8 matches
	 * none, while types 1, 3 and 9 return false.
	 */
	public boolean isNonDutyRecordType() {
		int type = getType();
		return type == 2 || type == 4 || type == 5
				|| type == 6 || type == 7 || type == 8;
	}
	
	/**
	 * True only for the seven Mal entries with code 1; clears (code 2) and diagnostics (codes 3
	 * and 4) return false.
	 */
	public boolean isMalfunctionStart() {
		return (getType() == 7 && getCode() == 1);
	}
}
