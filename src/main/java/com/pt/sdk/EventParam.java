/*
 * Maps the text codes of the EVENT field to named constants, with EV_UNKNOWN for anything
 * unmatched. toString gives the code back for writing a frame.
 */
package com.pt.sdk;

/**
 * Event codes of the EVENT field of a telemetry event.
 */
public enum EventParam {
    EV_POWER_ON("0"),
    EV_POWER_OFF("1"),
    EV_IGNITION_ON("2"),
    EV_IGNITION_OFF("3"),
    EV_ENGINE_ON("4"),
    EV_ENGINE_OFF("5"),
    EV_TRIP_START("6"),
    EV_TRIP_END("7"),
    EV_PERIODIC("8"),
    EV_BLE_ON("9"),
    EV_BLE_OFF("10"),
    EV_BUS_ON("11"),
    EV_BUS_OFF("12"),
    EV_MEMS_ACC("13"),
    EV_MEMS_BRK("14"),
    EV_MEMS_COR("15"),
    EV_UNKNOWN("?");

    final String mVal;

    EventParam(String val) {
        mVal = val;
    }

    @Override
    public String toString() {
        return mVal;
    }

    /**
     * null or an unknown code gives EV_UNKNOWN.
     */
    public static EventParam fromString(String s) {
        if (s != null) {
            for (EventParam e : values()) {
                // The input is trimmed before matching, so " 8" finds EV_PERIODIC, and "?" matches
                // EV_UNKNOWN itself.
                if (e.mVal.equals(s.trim())) {
                    return e;
                }
            }
        }
        return EV_UNKNOWN;
    }
}
