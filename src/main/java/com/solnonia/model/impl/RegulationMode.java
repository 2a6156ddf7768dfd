package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The log rules a vehicle records under. Stored by name(); spinners list getLabels() in
 * values() order.
 */
public enum RegulationMode {

    AOBRD("AOBRD"),
    ELD("ELD");

    private String label;

    RegulationMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public static List<String> getLabels() {
        List<String> list = new ArrayList<String>();

        for (RegulationMode mode : RegulationMode.values()) {
            list.add(mode.label);
        }

        return list;
    }
}
