/*
 * Calendar-quarter helpers built on java.util.Calendar in the default time zone: the quarter
 * number or name for a date, the three dates of a quarter, and the first day of a month.
 * getQuarterMonths combines getQuarter with setMonth to move one calendar through each month of
 * the input's quarter.
 */
package com.solnonia.drivertraq.driver_documents;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class QuarterUtils {

    /**
     * Returns the three months of the input's quarter. Year, day of month and time of day are kept
     * from the input, with the day capped at each month's last day. For example, 14 Aug returns
     * 14 Jul, 14 Aug, 14 Sep.
     */
    public static Date[] getQuarterMonths(DateTime date) {
        Date dt = date.toDate();
        Date[] quarterMonths = new Date[3];
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        // The day of month is read once, before any month change, so each quarter month is capped
        // from the original day rather than from the previous month's capped day.
        int quarter = getQuarter(dt);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (quarter == 1) {
            setMonth(cal, 0, day);
            quarterMonths[0] = cal.getTime();
            setMonth(cal, 1, day);
            quarterMonths[1] = cal.getTime();
            setMonth(cal, 2, day);
            quarterMonths[2] = cal.getTime();

        } else if (quarter == 2) {
            setMonth(cal, 3, day);
            quarterMonths[0] = cal.getTime();
            setMonth(cal, 4, day);
            quarterMonths[1] = cal.getTime();
            setMonth(cal, 5, day);
            quarterMonths[2] = cal.getTime();

        } else if (quarter == 3) {
            setMonth(cal, 6, day);
            quarterMonths[0] = cal.getTime();
            setMonth(cal, 7, day);
            quarterMonths[1] = cal.getTime();
            setMonth(cal, 8, day);
            quarterMonths[2] = cal.getTime();

        } else if (quarter == 4) {
            setMonth(cal, 9, day);
            quarterMonths[0] = cal.getTime();
            setMonth(cal, 10, day);
            quarterMonths[1] = cal.getTime();
            setMonth(cal, 11, day);
            quarterMonths[2] = cal.getTime();
        }

        return quarterMonths;
    }

    private static void setMonth(Calendar cal, int month, int day) {
        // Moving to day 1 first keeps the lenient calendar from rolling over when the month
        // changes. For 31 May, setting April directly would give 1 May; here it gives 1 Apr, then
        // min(31, 30) = 30 Apr.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Maps the zero-based Calendar month to a quarter from 1 to 4; for example, August (7) gives
     * 3. Any other month value gives 0.
     */
    public static int getQuarter(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        switch (cal.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
                return 1;

            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
                return 2;

            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                return 3;

            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                return 4;

            default:
                return 0;
        }
    }

    /**
     * Same mapping as getQuarter, but for a Joda DateTime converted through its instant to the
     * default time zone. The quarter stays 0 if no month case matches.
     */
    public static int getQuarterOfDateTime(DateTime date) {
        Date dt = date.toDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        int quarter = 0;

        switch (cal.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
                quarter = 1;
                break;

            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
                quarter = 2;
                break;

            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                quarter = 3;
                break;

            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                quarter = 4;
                break;
        }

        return quarter;
    }

    /**
     * Returns the word for getQuarterOfDateTime's result, or an empty string when that result is
     * 0.
     */
    public static String getQuarterName(DateTime date) {
        String quarter = "";
        switch (getQuarterOfDateTime(date)) {
            case 1:
                return "First";
            case 2:
                return "Second";
            case 3:
                return "Third";
            case 4:
                return "Forth";
        }
        return quarter;
    }

    /**
     * Sets the day to the month's minimum while keeping the year, month and time of day, and wraps
     * the result in a DateTime in the default zone.
     */
    public static DateTime getFirstDayOfMonth(Date date) {
        Calendar aCal = Calendar.getInstance();
        aCal.setTime(date);
        aCal.set(Calendar.DAY_OF_MONTH, aCal.getActualMinimum(Calendar.DAY_OF_MONTH));

        return new DateTime(aCal.getTime());
    }
}
