package com.solnonia.model.impl;

/**
 * Status of an event record. The status code is the one the ELD output file carries: 1 active,
 * 2 inactive - changed, 3 inactive - change requested, 4 inactive - change rejected. Stored by
 * name().
 */
public enum RecordStatus {

    Active(1, "Active"),
    InactiveChanged(2, "Inactive - Changed"),
    InactiveChangeRequested(3, "Inactive - Change Requested"),
    InactiveChangeRejected(4, "Inactive - Change Rejected");

    private int statusCode;
    private String label;

    RecordStatus(int statusCode, String label) {
        this.statusCode = statusCode;
        this.label = label;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getLabel() {
        return label;
    }
}
