/*
 * Shared time helpers for the hours-of-service code: fixed durations, minute and second flooring
 * and rounding, earlier/later and shorter/longer pickers, checks of an event's length against a
 * limit, and text formatting of durations and timestamps. Every method is static and no mutable
 * state is kept. Timestamp formatters are switched to the JVM default zone on each call, so output
 * follows that zone at call time. Durations print either as zero-padded clock text through
 * formatDuration or as words through formatDurationWords.
 */
package com.solnonia.hos.duration;

import com.solnonia.model.IDriverHos;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Class containing methods to manipulate time
 */
public class TimeUtils {

    public static final Duration HALF_HOUR = Duration.standardMinutes(30);
    public static final Duration ONE_HOUR = Duration.standardHours(1);
    public static final Duration TWO_HOURS = Duration.standardHours(2);
    public static final Duration EIGHT_HOURS = Duration.standardHours(8);
    public static final Duration TEN_HOURS = Duration.standardHours(10);
    public static final Duration THIRTY_FOUR_HOURS = Duration.standardHours(34);
    /**
     * Sentinel end time: the duration checks below treat an end timestamp equal to this instant as
     * open-ended and never report it as reaching a limit. It is built in the default zone at class
     * load.
     */
    public static final DateTime FAR_FUTURE = new DateTime(10000, 1, 1, 0, 0);
    public static final Duration MAX_DURATION = Duration.standardDays(100000);
    private static final DateTimeFormatter DATE_SHORT_FORMAT = DateTimeFormat.forPattern("EEE MMM dd");
    private static final DateTimeFormatter DATE_LONG_FORMAT = DateTimeFormat.forPattern("EEE MMM dd, yyyy");
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("d-MMM-yy HH:mm");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter ISO_DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Prints each nonzero field with a singular or plural suffix; minutes and seconds use the same
     * text for both.
     */
    private static final PeriodFormatter DURATION_WORDS_FORMAT = new PeriodFormatterBuilder()
                                                                         .appendDays()
                                                                         .appendSuffix(" day ", " days ")
                                                                         .appendHours()
                                                                         .appendSuffix(" hour ", " hours ")
                                                                         .appendMinutes()
                                                                         .appendSuffix(" min ", " min ")
                                                                         .appendSeconds()
                                                                         .appendSuffix(" sec", " sec")
                                                                         .toFormatter();
    private static final PeriodFormatter DURATION_HOURS_FORMAT = new PeriodFormatterBuilder()
                                                                         .appendHours()
                                                                         .appendSuffix(" hour", " hours")
                                                                         .appendSeparator(" and ")
                                                                         .appendMinutes()
                                                                         .appendSuffix(" minute", " minutes")
                                                                         .printZeroNever()
                                                                         .toFormatter();

    /**
     * Round the given duration to the nearest minute.
     */
    public static Duration roundToMinute(Duration d) {
        // Adding half a minute before flooring rounds halves up: 89 s becomes 119 s and floors to
        // 1 min, while 90 s becomes 120 s and stays at 2 min.
        d = d.plus(new Duration(30 * DateTimeConstants.MILLIS_PER_SECOND)); // 30 seconds
        return d.minus(new Duration(d.getMillis() % DateTimeConstants.MILLIS_PER_MINUTE)); // nearest minute boundary
    }

    /**
     * Truncates the given timestamp to the minute value.
     */
    public static DateTime truncateToMinute(DateTime dt) {
        // Floors by the remainder of epoch milliseconds, so 09:15:40.250 becomes 09:15:00.000;
        // DutyTimeCalculator uses this for span boundaries.
        return dt.minus(new Duration(dt.getMillis() % DateTimeConstants.MILLIS_PER_MINUTE));
    }

    public static DateTime truncateToSecond(DateTime dt) {
        // Same flooring at second granularity: 09:15:40.250 becomes 09:15:40.000.
        return dt.minus(new Duration(dt.getMillis() % DateTimeConstants.MILLIS_PER_SECOND));
    }

    public static DateTime earlierOf(DateTime a, DateTime b) {
        // On equal instants b is returned, while laterOf returns a.
        return a.isBefore(b) ? a : b;
    }

    public static DateTime laterOf(DateTime a, DateTime b) {
        return a.isBefore(b) ? b : a;
    }

    public static Duration shorterOf(Duration a, Duration b) {
        // On equal durations b is returned.
        return a.isShorterThan(b) ? a : b;
    }

    public static Duration shorterOf(Duration a, Duration b, Duration c) {
        // Folds pairwise from left to right, so ties resolve toward the later argument.
        return shorterOf(shorterOf(a, b), c);
    }

    public static Duration shorterOf(Duration a, Duration b, Duration c, Duration d) {
        return shorterOf(shorterOf(shorterOf(a, b), c), d);
    }

    public static Duration longerOf(Duration a, Duration b) {
        // On equal durations b is returned. formatDuration calls this against Duration.ZERO to
        // clamp negatives to zero.
        return a.isLongerThan(b) ? a : b;
    }

    public static boolean exceedsDuration(IDriverHos h, Duration duration) {
        // False for a null event or an open-ended one whose end equals FAR_FUTURE. Otherwise the
        // span from event time to end is compared strictly, so a span exactly equal to the limit
        // does not exceed it.
        return h == null ? false : (h.getEndTimestamp().isEqual(FAR_FUTURE) ? false : (new Duration(h.getEventTime(), h.getEndTimestamp()).isLongerThan(duration)));
    }

    public static boolean equalsDuration(IDriverHos h, Duration duration) {
        // Exact millisecond equality, with the same null and open-ended cases as exceedsDuration.
        return h == null ? false : (h.getEndTimestamp().isEqual(FAR_FUTURE) ? false : (new Duration(h.getEventTime(), h.getEndTimestamp()).isEqual(duration)));
    }

    public static boolean reachesDuration(IDriverHos h, Duration duration) {
        // True when the span is equal to or longer than the limit. Example: an event from 08:00 to
        // 18:00 reaches TEN_HOURS but does not exceed it.
        return h == null ? false : (h.getEndTimestamp().isEqual(FAR_FUTURE) ? false : (equalsDuration(h, duration) || exceedsDuration(h, duration)));
    }

    public static String formatDurationHoursMinutes(Duration duration) {
        return formatDuration(duration, false);
    }

    public static String formatDuration(Duration duration, boolean includeSeconds) {
        // Each call builds a fresh formatter; hours and minutes are zero padded to two digits and
        // joined by a colon.
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder()
                                                    .printZeroAlways()
                                                    .minimumPrintedDigits(2)
                                                    .appendHours()
                                                    .appendSeparator(":")
                                                    .printZeroAlways()
                                                    .minimumPrintedDigits(2)
                                                    .appendMinutes()
                                                    .appendSeparator(":");
        // Negative input is clamped to zero and, without seconds, rounded to the minute: 2 h 29
        // min 45 s prints as 02:30. Duration.toPeriod fills only hours and smaller fields, so 26 h
        // 30 min prints as 26:30 rather than rolling into days.
        Duration durationToFormat = TimeUtils.roundToMinute(TimeUtils.longerOf(duration, Duration.ZERO));
        if (includeSeconds) {
            // With seconds the unrounded value is used, so the same input prints as 02:29:45;
            // milliseconds are never printed.
            durationToFormat = TimeUtils.longerOf(duration, Duration.ZERO);
            builder.printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendSeconds()
                    .appendSeparator(":");
        }
        return builder.toFormatter().print(durationToFormat.toPeriod());
    }

    public static String formatWithPatterns(String twelveHourPattern, String twentyFourHourPattern, DateTime time, boolean use24HourFormat) {
        // Both patterns are parsed on every call. The chosen one prints in the JVM default zone,
        // whatever zone the DateTime carries.
        DateTimeFormatter twelveHourFormatter = DateTimeFormat.forPattern(twelveHourPattern);
        DateTimeFormatter twentyFourHourFormatter = DateTimeFormat.forPattern(twentyFourHourPattern);
        DateTimeFormatter formatter = use24HourFormat ? twentyFourHourFormatter.withZone(DateTimeZone.getDefault())
                                                      : twelveHourFormatter.withZone(DateTimeZone.getDefault());
        return formatter.print(time);
    }

    public static String formatShortTime(DateTime time, boolean use24HourFormat) {
        // Example: 21:05 prints as 09:05 PM in 12-hour form in an English locale, and as 21:05 in
        // 24-hour form.
        return formatWithPatterns("hh:mm a", "HH:mm", time, use24HourFormat);
    }

    public static String formatTimeWithSeconds(DateTime time, boolean use24HourFormat) {
        return formatWithPatterns("hh:mm:ss a", "HH:mm:ss", time, use24HourFormat);
    }

    public static String formatDate(LocalDate date) {
        DateTimeFormatter formatter = DATE_LONG_FORMAT.withZone(DateTimeZone.getDefault());
        return formatter.print(date);
    }

    public static String formatUsDateTime(DateTime time, boolean use24HourFormat) {
        // The 12-hour form uses a two-digit year and the 24-hour form a four-digit year;
        // formatUsDateTimeFullYear keeps four digits in both.
        return formatWithPatterns("MM/dd/yy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", time, use24HourFormat);
    }

    public static String formatUsDateTimeWithZone(DateTime time, boolean use24HourFormat) {
        return formatWithPatterns("MM/dd/yyyy hh:mm:ss a zzz", "MM/dd/yyyy HH:mm:ss zzz", time, use24HourFormat);
    }

    public static String formatUsDateTimeFullYear(DateTime time, boolean use24HourFormat) {
        return formatWithPatterns("MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", time, use24HourFormat);
    }

    public static String formatDateTimeShort(DateTime dt) {
        return DATE_TIME_FORMAT.withZone(DateTimeZone.getDefault()).print(dt);
    }

    public static String formatTimeOfDay(DateTime dt) {
        return TIME_FORMAT.withZone(DateTimeZone.getDefault()).print(dt);
    }

    public static DateTime parseIsoDateTime(DateTime formattedDateTime) {
        // Round-trips the value through its toString text and the ISO pattern. Because the
        // formatter carries the default zone, the result is expressed in that zone.
        return ISO_DATE_TIME_FORMAT.withZone(DateTimeZone.getDefault()).parseDateTime(formattedDateTime.toString());
    }

    public static String formatDayMonthTime(DateTime time, boolean use24HourFormat) {
        return formatWithPatterns("d-MMM-yy hh:mm:ss a", "d-MMM-yy HH:mm:ss", time, use24HourFormat);
    }

    public static String formatLongDateTime(DateTime time, boolean use24HourFormat) {
        return formatWithPatterns("MMM dd, yyyy  hh:mm a", "MMM dd, yyyy  HH:mm", time, use24HourFormat);
    }

    public static String formatDurationWords(Duration duration) {
        Period period = new Period(duration);
        // Converts the length to hours and smaller fields, then normalizedStandard carries each 24
        // hours into a day. Zero fields are left out, so 26 h 5 min prints as 1 day 2 hours 5 min,
        // and milliseconds are dropped.
        return DURATION_WORDS_FORMAT.print(period.normalizedStandard());
    }
}
