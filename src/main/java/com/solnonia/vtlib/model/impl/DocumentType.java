/*
 * Lists document kinds with display labels and maps a label back to its constant.
 */
package com.solnonia.vtlib.model.impl;

import android.util.Log;

public enum DocumentType {
    BILL_OF_LADING("Bill of Lading"),
    FUEL_RECEIPT("Fuel Receipt"),
    ACCIDENT_PHOTO("Accident Photo"),
    CITATION("Citation"),
    SCALE_TICKET("Scale Ticket"),
    PDF("PDF"),
    OTHER("Other");

    private String label;

    DocumentType(String label) {
        this.label = label;
    }

    /**
     * Scans the values in order with an exact, case-sensitive match. "Fuel Receipt" gives
     * FUEL_RECEIPT, while "fuel receipt" or null logs a warning and returns defaultType, which may
     * itself be null.
     */
    public static DocumentType fromLabel(String label, DocumentType defaultType) {
        for (DocumentType value : values()) {
            if (value.getLabel().equals(label)) {
                return value;
            }
        }

        Log.w(DocumentType.class.getName(),
                "Error parsing enum from name '" + label + "' using supplied default.");

        return defaultType;
    }

    public String getLabel() {
        return label;
    }
}
