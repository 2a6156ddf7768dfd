package com.solnonia.drivertraq.driver_documents;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Calendar quarters on the device's default Calendar: Q1 is January to March, Q4 is October to
 * December.
 */
public class QuarterUtils {

    /**
     * Returns the three months of the input's quarter. Year, day of month and time of day are kept
     * from the input. For example, 14 Aug returns 14 Jul, 14 Aug, 14 Sep.
     */
    public static Date[] getQuarterMonths(DateTime date) {
        Date dt = date.toDate();
        Date[] quarterMonths = new Date[3];
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        int quarter = getQuarter(dt);
        if (quarter == 1) {
            cal.set(Calendar.MONTH, 0);
            quarterMonths[0] = cal.getTime();
            cal.set(Calendar.MONTH, 1);
            quarterMonths[1] = cal.getTime();
            cal.set(Calendar.MONTH, 2);
            quarterMonths[2] = cal.getTime();

        } else if (quarter == 2) {
            cal.set(Calendar.MONTH, 3);
            quarterMonths[0] = cal.getTime();
            cal.set(Calendar.MONTH, 4);
            quarterMonths[1] = cal.getTime();
            cal.set(Calendar.MONTH, 5);
            quarterMonths[2] = cal.getTime();

        } else if (quarter == 3) {
            cal.set(Calendar.MONTH, 6);
            quarterMonths[0] = cal.getTime();
            cal.set(Calendar.MONTH, 7);
            quarterMonths[1] = cal.getTime();
            cal.set(Calendar.MONTH, 8);
            quarterMonths[2] = cal.getTime();

        } else if (quarter == 4) {
            cal.set(Calendar.MONTH, 9);
            quarterMonths[0] = cal.getTime();
            cal.set(Calendar.MONTH, 10);
            quarterMonths[1] = cal.getTime();
            cal.set(Calendar.MONTH, 11);
            quarterMonths[2] = cal.getTime();
        }

        return quarterMonths;
    }

    public static int getQuarter(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        // Calendar months are zero-based, so JANUARY is 0 and DECEMBER is 11. All twelve are
        // covered, so the default branch is never reached.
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
     * Same mapping as getQuarter, taking a DateTime instead of a Date. Returns 1 to 4.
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
     * Returns an empty string only if the quarter falls outside 1 to 4.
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
     * Only the day changes; the time of day is kept. For example, 17 Mar 09:30 becomes 1 Mar
     * 09:30.
     */
    public static DateTime getFirstDayOfMonth(Date date) {
        Calendar aCal = Calendar.getInstance();
        aCal.setTime(date);
        aCal.set(Calendar.DAY_OF_MONTH, aCal.getActualMinimum(Calendar.DAY_OF_MONTH));

        return new DateTime(aCal.getTime());
    }
}
