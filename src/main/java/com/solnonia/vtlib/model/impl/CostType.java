/*
 * Lists two currency codes, each storing an identical label string.
 */
package com.solnonia.vtlib.model.impl;

public enum CostType {
    USD("USD"),
    CAD("CAD");

    private String label;

    CostType(String label) {
        this.label = label;
    }
}
