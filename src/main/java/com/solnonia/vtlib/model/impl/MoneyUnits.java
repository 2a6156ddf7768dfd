/*
 * Currencies with the code returned by getLabel and a symbol such as "$" for USD or "C$" for CAD.
 */
package com.solnonia.vtlib.model.impl;

public enum MoneyUnits {
    USD("USD", "$"),
    CAD("CAD", "C$");

    private String label;
    private String symbol;

    MoneyUnits(String label, String symbol) {
        this.label = label;
        this.symbol = symbol;
    }

    public String getLabel() {
        return this.label;
    }
}
