/*
 * Holds string constants naming where an odometer reading comes from, plus an empty annotation
 * type declared beside them.
 */
package com.solnonia.vtlib.model.impl;

public class OdometerSource {

    public static final String ECU = "ECU";
    public static final String GPS = "GPS";
    public static final String MANUAL = "Manual";
    public static final String MANUAL_CHANGE = "ManualChange";

    public @interface OdometerSourceType {}

}
