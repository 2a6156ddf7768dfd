package com.solnonia.vtlib.model.impl;

/**
 * Condition of the equipment the driver certifies at the end of a DVIR. Stored and sent by name().
 */
public enum DvirCondition {

    SATISFACTORY("Satisfactory"),
    DEFECTS_CORRECTED("Defects corrected"),
    UNSATISFACTORY("Unsatisfactory");

    private final String label;

    DvirCondition(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
