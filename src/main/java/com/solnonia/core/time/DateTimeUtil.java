package com.solnonia.core.time;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/** US-style date and time text (month/day/year), in 24-hour or 12-hour form. */
public class DateTimeUtil {

    public static String formatUsDateTime(DateTime time, boolean is24Hour) {
        return time.toString(DateTimeFormat.forPattern(is24Hour ? "MM/dd/yyyy HH:mm" : "MM/dd/yyyy h:mm a"));
    }
}
