/*
 * Holds a UTC date and time as the two comma-separated halves of the DATE field, taken from the
 * clock or read from a request or status, and rejoins them in toString.
 */
package com.pt.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DATE field: "yyyyMMdd,HHmmss" in UTC.
 */
public class DateTimeParam {

    public final String date;
    public final String time;

    /**
     * The current time.
     */
    public DateTimeParam() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd,HHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The pattern has exactly one comma, so the split always yields two parts.
        String[] bits = f.format(new Date()).split(",");
        date = bits[0];
        time = bits[1];
    }

    public DateTimeParam(BaseRequest r) {
        this(r.getValue(BaseRequest.Key.DATE));
    }

    public DateTimeParam(BaseStatus s) {
        this(s.getValue(BaseStatus.Key.DATE));
    }

    private DateTimeParam(String value) {
        String[] bits = value.split(",");
        date = bits[0];
        // A value with no comma gets 000000 as its time.
        time = bits.length > 1 ? bits[1] : "000000";
    }

    @Override
    public String toString() {
        return date + "," + time;
    }
}
