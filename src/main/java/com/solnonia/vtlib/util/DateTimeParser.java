/*
 * Parses a date-time string by trying a fixed sequence of Joda formatters and returning the first
 * result that parses, or null when none do. Patterns ending in Z read the offset from the string
 * and keep it as the result's zone through withOffsetParsed. Patterns without an offset read the
 * text as UTC. Three formatters are public so other code can reuse them for printing or parsing
 * one known shape.
 */
package com.solnonia.vtlib.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.Locale;

public class DateTimeParser {
    /**
     * Date only; a parsed value lands at midnight UTC.
     */
    public static final DateTimeFormatter DATE_UTC = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);

    public static final DateTimeFormatter DATE_TIME_UTC =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(DateTimeZone.UTC);

    public static final DateTimeFormatter DATE_TIME_UTC_MILLIS =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC);

    /**
     * withOffsetParsed keeps the offset found in the text, such as +0200, as the result's zone
     * instead of converting to the default zone.
     */
    private static final DateTimeFormatter DATE_TIME_OFFSET =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ").withOffsetParsed();

    private static final DateTimeFormatter DATE_TIME_OFFSET_MILLIS =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ").withOffsetParsed();

    private static final DateTimeFormatter DATE_OFFSET =
            DateTimeFormat.forPattern("yyyy-MM-ddZ").withOffsetParsed();

    /**
     * Space-separated forms with no offset are read as UTC wall time.
     */
    private static final DateTimeFormatter DATE_TIME_SPACE_UTC =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter DATE_TIME_SPACE_UTC_MILLIS =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);

    /**
     * hh with aa is a 12-hour clock with an AM/PM marker; no locale is set, so the marker text
     * follows the default locale.
     */
    private static final DateTimeFormatter US_DATE_TIME_AMPM_UTC =
            DateTimeFormat.forPattern("MM/dd/yyyy hh:mm:ss aa").withZone(DateTimeZone.UTC);

    /**
     * Locale.US makes English day and month names parse whatever the device locale; GMT is matched
     * as literal text.
     */
    private static final DateTimeFormatter RFC_HTTP_DATE_UTC =
            DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US).withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter DATE_TIME_T_UTC =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter DATE_TIME_T_UTC_MILLIS =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter DATE_TIME_T_OFFSET =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withOffsetParsed();

    private static final DateTimeFormatter DATE_TIME_T_OFFSET_MILLIS =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();

    private static final DateTimeFormatter COMPACT_DATE_TIME_UTC =
            DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter COMPACT_DATE_TIME_UTC_MILLIS =
            DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter COMPACT_DATE_TIME_OFFSET =
            DateTimeFormat.forPattern("yyyyMMdd HH:mm:ssZ").withOffsetParsed();

    private static final DateTimeFormatter COMPACT_DATE_TIME_OFFSET_MILLIS =
            DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSSZ").withOffsetParsed();

    private static final DateTimeFormatter DAY_FIRST_DATE_TIME_UTC =
            DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter DAY_FIRST_DATE_TIME_UTC_MILLIS =
            DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSS").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter DAY_FIRST_DATE_TIME_OFFSET =
            DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ssZ").withOffsetParsed();

    private static final DateTimeFormatter DAY_FIRST_DATE_TIME_OFFSET_MILLIS =
            DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSSZ").withOffsetParsed();

    private static final DateTimeFormatter US_DATE_TIME_UTC =
            DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter US_DATE_TIME_UTC_MILLIS =
            DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSS").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter US_DATE_TIME_OFFSET =
            DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ssZ").withOffsetParsed();

    private static final DateTimeFormatter US_DATE_TIME_OFFSET_MILLIS =
            DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSSZ").withOffsetParsed();

    private static final DateTimeFormatter DOT_DATE_TIME_UTC =
            DateTimeFormat.forPattern("dd.MM.yyyy'T'HH:mm:ss").withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter DOT_DATE_TIME_OFFSET =
            DateTimeFormat.forPattern("dd.MM.yyyy'T'HH:mm:ssZ").withOffsetParsed();

    /**
     * Joda's parseDateTime fails unless the whole string is consumed, so a form with milliseconds
     * or a trailing offset only matches a pattern that includes it; the first pattern that
     * succeeds decides the result.
     */
    public static DateTime parse(String str) {

        // Tried first: T separator with milliseconds and an offset.
        DateTime result = parseWith(str, DATE_TIME_T_OFFSET_MILLIS);
        if (result != null) return result;

        result = parseWith(str, DATE_TIME_OFFSET);
        if (result != null) return result;

        result = parseWith(str, DATE_TIME_OFFSET_MILLIS);
        if (result != null) return result;

        // Date followed directly by an offset, with no time.
        result = parseWith(str, DATE_OFFSET);
        if (result != null) return result;

        result = parseWith(str, DATE_TIME_SPACE_UTC);
        if (result != null) return result;

        result = parseWith(str, DATE_TIME_SPACE_UTC_MILLIS);
        if (result != null) return result;

        // Plain date, tried after the forms that carry a time on the same date.
        result = parseWith(str, DATE_UTC);
        if (result != null) return result;

        result = parseWith(str, US_DATE_TIME_AMPM_UTC);
        if (result != null) return result;

        result = parseWith(str, RFC_HTTP_DATE_UTC);
        if (result != null) return result;

        result = parseWith(str, DATE_TIME_T_UTC);
        if (result != null) return result;

        result = parseWith(str, DATE_TIME_T_UTC_MILLIS);
        if (result != null) return result;

        // A T-form with a trailing offset fails the UTC T patterns above and is caught here.
        result = parseWith(str, DATE_TIME_T_OFFSET);
        if (result != null) return result;

        // Z here is a quoted literal, so the value is read as UTC rather than as a parsed offset.
        result = parseWith(str, DATE_TIME_UTC);
        if (result != null) return result;

        result = parseWith(str, DATE_TIME_UTC_MILLIS);
        if (result != null) return result;

        result = parseWith(str, COMPACT_DATE_TIME_UTC);
        if (result != null) return result;

        result = parseWith(str, COMPACT_DATE_TIME_UTC_MILLIS);
        if (result != null) return result;

        result = parseWith(str, COMPACT_DATE_TIME_OFFSET);
        if (result != null) return result;

        result = parseWith(str, COMPACT_DATE_TIME_OFFSET_MILLIS);
        if (result != null) return result;

        result = parseWith(str, DAY_FIRST_DATE_TIME_UTC);
        if (result != null) return result;

        result = parseWith(str, DAY_FIRST_DATE_TIME_UTC_MILLIS);
        if (result != null) return result;

        result = parseWith(str, DAY_FIRST_DATE_TIME_OFFSET);
        if (result != null) return result;

        result = parseWith(str, DAY_FIRST_DATE_TIME_OFFSET_MILLIS);
        if (result != null) return result;

        result = parseWith(str, US_DATE_TIME_UTC);
        if (result != null) return result;

        result = parseWith(str, US_DATE_TIME_UTC_MILLIS);
        if (result != null) return result;

        result = parseWith(str, US_DATE_TIME_OFFSET);
        if (result != null) return result;

        result = parseWith(str, US_DATE_TIME_OFFSET_MILLIS);
        if (result != null) return result;

        result = parseWith(str, DOT_DATE_TIME_UTC);
        if (result != null) return result;

        // Last attempt; its result, which may be null, is returned as is.
        result = parseWith(str, DOT_DATE_TIME_OFFSET);

        return result;
    }

    /**
     * Turns a failed parse into null so parse can move to the next pattern; an out-of-range field,
     * such as month 13, throws IllegalFieldValueException, a subclass, and is caught too.
     */
    private static DateTime parseWith(String str, DateTimeFormatter fmt) {
        try {
            return fmt.parseDateTime(str);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
}
