/*
 * Lists fuel types, each with the display label returned by getLabel; the labels differ from the
 * constant names only for SpecialDiesel ("Special Diesel"), E85 and M85.
 */
package com.solnonia.vtlib.model.impl;

public enum FuelType {
    Gasoline("Gasoline"),
    SpecialDiesel("Special Diesel"),
    Gasohol("Gasohol"),
    Propane("Propane"),
    LNG("LNG"),
    CNG("CNG"),
    Ethanol("Ethanol"),
    Methanol("Methanol"),
    E85("E-85"),
    M85("M-85"),
    A55("A55"),
    Biodiesel("Biodiesel");

    private String label;

    FuelType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
