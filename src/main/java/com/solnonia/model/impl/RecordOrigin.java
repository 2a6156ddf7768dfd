package com.solnonia.model.impl;

/**
 * Who made an event record. The origin code is the one the ELD output file carries: 1 recorded
 * automatically, 2 entered or edited by the driver, 3 edit requested by another user, 4 taken
 * from the unidentified driver's records. Stored by name().
 */
public enum RecordOrigin {

    Auto(1, "Auto"),
    Driver(2, "Driver"),
    EditRequest(3, "Edit Request"),
    FromUnidentifiedDriver(4, "Unidentified Driver");

    private int originCode;
    private String label;

    RecordOrigin(int originCode, String label) {
        this.originCode = originCode;
        this.label = label;
    }

    public int getOriginCode() {
        return originCode;
    }

    public String getLabel() {
        return label;
    }
}
