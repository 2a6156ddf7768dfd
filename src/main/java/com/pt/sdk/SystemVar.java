package com.pt.sdk;

/**
 * Enumeration for setting system variables on the tracker for configuration/calibration purposes
 */
public enum SystemVar {
    /** Periodic event gap in mins to record */
    PERIODIC_EVENT_GAP("PE"),
    /** Current Battery voltage reading */
    EVENT("BE"),
    /** Periodic live location updates Y/N */
    UART_STREAM_TOGGLE("UE"),
    /** Ignition On DB logging interval in secs*/
    IGN_DB_TIME("IT"),
    /** Vehicle Min RPM to decide if engine is started */
    MIN_RPM_FOR_RUNNING("RM"),
    /** RPM based DB ON logging interval in secs */
    RPM_DB_TIME("RT"),
    /** Vehicle min. speed to decide on state transition START */
    MIN_SPEED_FOR_ST("SS"),
    /** Vehicle min. time to decide on state transition START */
    MIN_TM_FOR_ST("TS"),
    /** Vehicle min. speed to decide on state transition END */
    MIN_SPEED_FOR_ET("SE"),
    /** Vehicle min. time to decide on state transition END */
    MIN_TM_FOR_ET("TE"),
    /** Acceleration values for config */
    DRIVING_ACCL("DA"),
    /** Braking values for config */
    DRIVING_BRAKING("DB"),
    /** Cornering values for config */
    DRIVING_CORNERING("DC")
    ;

    /**
     * String value for the enum variable
     */
    public final String mVal;

    /**
     * Each value holds the two-letter code the tracker understands.
     */
    private SystemVar(String val) {
        this.mVal = val;
    }

    /**
     * Returns the code rather than the constant name, so string concatenation yields the value
     * sent to the tracker.
     */
    @Override
    public String toString() {
        return mVal;
    }
}
