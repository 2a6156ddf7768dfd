/*
 * Fuel volume units with the short label returned for each, "gal" or "L".
 */
package com.solnonia.vtlib.model.impl;

public enum FuelUnits {
    Gallon("gal"),
    Litre("L");

    private String label;

    FuelUnits(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
