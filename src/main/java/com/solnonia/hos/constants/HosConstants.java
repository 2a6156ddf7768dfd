package com.solnonia.hos.constants;

import org.joda.time.DateTime;

/**
 * Constants shared by the hours-of-service code.
 */
public final class HosConstants {

    /**
     * The time of a record whose time was never set: the epoch, as on the off-duty record that
     * starts every history list.
     */
    public static final DateTime UNDEFINED_TIME = new DateTime(0L);

    private HosConstants() {
    }
}
