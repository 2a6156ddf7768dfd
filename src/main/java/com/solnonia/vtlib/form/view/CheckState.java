package com.solnonia.vtlib.form.view;

/**
 * State of an inspection point, stored as the point's value: "true" passed, "false" defective,
 * "na" not applicable, empty when not yet checked.
 */
public enum CheckState {

    NEUTRAL(""),
    PASSED("true"),
    DEFECTIVE("false"),
    NA("na");

    private final String value;

    CheckState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The state whose value matches, ignoring case; any other value is NEUTRAL.
     */
    public static CheckState fromValue(String value) {
        for (CheckState state : values()) {
            if (state.value.equalsIgnoreCase(value)) {
                return state;
            }
        }
        return NEUTRAL;
    }
}
