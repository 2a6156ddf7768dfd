/*
 * Enumerates the four kinds of inspection point; Gson reads and writes each constant by its
 * serialized name, and getType returns that same string.
 */
package com.solnonia.vtlib.form.model;

import com.google.gson.annotations.SerializedName;

public enum DvirPointType {

    @SerializedName("booleanPoint")
    BOOLEAN("booleanPoint"),

    @SerializedName("decimalPoint")
    DECIMAL("decimalPoint"),

    @SerializedName("textPoint")
    TEXT("textPoint"),

    @SerializedName("triStatePoint")
    TRISTATE("triStatePoint");

    private String type;

    private DvirPointType(String type) {

        this.type = type;
    }

    public String getType() {

        return type;
    }
}
