package com.solnonia.model.impl;

/**
 * Distance unit of odometers and distances. Stored by name(); the label is the unit's
 * abbreviation, the display name its full name.
 */
public enum OdometerUnits {

    MILES("mi", "Miles"),
    KILOMETERS("km", "Kilometers");

    private String label;
    private String displayName;

    OdometerUnits(String label, String displayName) {
        this.label = label;
        this.displayName = displayName;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }
}
