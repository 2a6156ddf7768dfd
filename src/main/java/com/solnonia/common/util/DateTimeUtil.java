package com.solnonia.common.util;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/** Clock-time text of a moment, in 24-hour or 12-hour form. */
public class DateTimeUtil {

    public static String formatTime(DateTime time, boolean is24Hour) {
        return time.toString(DateTimeFormat.forPattern(is24Hour ? "HH:mm" : "h:mm a"));
    }
}
