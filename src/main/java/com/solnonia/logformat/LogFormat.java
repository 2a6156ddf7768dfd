/*
 * Static helpers that format values into log text fields: truncation at word boundaries, hex
 * strings, mile and hour strings with caps, one-character flags and coordinates. LogChecksum
 * builds its checksum from the mile, hour and coordinate helpers.
 */
package com.solnonia.logformat;

import com.solnonia.model.impl.UserPermission;

import java.util.EnumSet;
import java.util.Locale;

import org.joda.time.Duration;

public class LogFormat {

    private static final String REDUCED_PRECISION_COORDINATE = "%.1f";
    private static final String FULL_PRECISION_COORDINATE = "%.2f";
    /**
     * Number of miles in one kilometre; every mile formatter multiplies by it.
     */
    private static final double KM_TO_MILES = 0.621371192;

    /**
     * null comes back as null and strings of up to 60 characters come back unchanged. Longer
     * strings are cut at the last space at or before index 60; for example, a 70-character string
     * with its last such space at index 55 returns its first 55 characters. With no space found,
     * the whole string is kept.
     */
    public static String  truncateToWords(String str) {
        if (str != null) {
            if (str.length() <= 60) {
                return str;
            } else {
                int i = str.lastIndexOf(" ", 60);
                if (i < 0) {
                    i = str.length();
                }
                str = str.substring(0, i);
            }
        }
        return str;
    }

    /**
     * Truncates like truncateToWords, but null or strings shorter than 5 characters return an
     * empty string.
     */
    public static String  truncateToErodMinimum5(String str) {
        if (str == null || str.length() < 5) {
            return "";
        }
        if (str.length() <= 60) {
            return str;
        } else {
            int i = str.lastIndexOf(" ", 60);
            if (i < 0) {
                i = str.length();
            }
            str = str.substring(0, i);
        }
        return str;
    }

    public static String toHexByte(int unsignedByteVal) {
        // Keeps only the low 8 bits; for example 300 gives "2C".
        return String.format("%02X", unsignedByteVal & 0xFF);
    }

    public static String toHexByteAlt(int unsignedByteVal) {
        return String.format("%02X", unsignedByteVal & 0xFF);
    }

    public static String toHexShort(int unsignedShortVal) {
        // Keeps only the low 16 bits and pads to four uppercase hex digits.
        return String.format("%04X", unsignedShortVal & 0xFFFF);
    }

    /**
     * Cuts to the first 10 characters; null is returned as null.
     */
    public static String  truncateToTen(String str) {
        if (str != null) {
            if (str.length() <= 10) {
                return str;
            } else {
                str = str.substring(0, 10);
            }
        }
        return str;
    }

    public static String formatMiles(double km, boolean autoCap, boolean autoRecord) {
        // Empty when capped, or when the distance is zero or negative on a record that is not
        // automatic. Otherwise a negative value on an automatic record prints "0". For example,
        // 100 km becomes 62.137 miles and prints "62", and any value is capped at 9999.
        if (autoCap || (km <= 0 && !autoRecord)) {
            return "";
        }
        if (km < 0) {
            return "0";
        }
        return String.format(Locale.US, "%.0f", Math.min(km * KM_TO_MILES, 9999D));
    }

    /**
     * Like formatMiles, but zero is printed as "0" and the cap is 9999999.
     */
    public static String formatMilesCapped(double km, boolean autoCap) {
        if (autoCap) {
            return "";
        }
        if (km < 0) {
            return "0";
        }
        return String.format(Locale.US, "%.0f", Math.min(km * KM_TO_MILES, 9999999D));
    }

    public static String formatHours(final Duration d, boolean autoCap, boolean autoRecord) {
        // Hours use whole seconds over 3600 with one decimal, capped at 99.9; for example 90
        // minutes is 5400 s and prints "1.5". The empty and negative cases follow formatMiles.
        if (autoCap || (d.getMillis() <= 0 && !autoRecord)) {
            return "";
        }
        if (d.isShorterThan(Duration.ZERO)) {
            return "0.0";
        }
        return String.format(Locale.US, "%.1f", Math.min(d.getStandardSeconds() / 3600D, 99.9D));
    }

    /**
     * Same hour text as formatHours, but zero prints "0.0" and the cap is 99999.9.
     */
    public static String formatHoursCapped(final Duration d, boolean autoCap) {
        if (autoCap) {
            return "";
        }
        if (d.isShorterThan(Duration.ZERO)) {
            return "0.0";
        }
        return String.format(Locale.US, "%.1f", Math.min(d.getStandardSeconds() / 3600D, 99999.9D));
    }

    /**
     * Converts to miles with no empty case and caps the result at 6; for example 20 km prints "6".
     */
    public static String formatMilesLimited(double km) {
        if (km < 0) {
            return "0";
        }
        return String.format(Locale.US, "%.0f", Math.min(km * KM_TO_MILES, 6D));
    }

    public static String formatEFlag(boolean ELogActive) {
        return ELogActive ? "E" : "0";
    }


    public static String formatFlag(boolean bool) {
        return bool ? "1" : "0";
    }

    public static String formatDriverType(EnumSet<UserPermission> permissions) {
        // D if the user has the driver permission, S otherwise
        return permissions.contains(UserPermission.PERM_IS_DRIVER) ? "D" : "S";
    }

    /**
     * The three reserved values are matched exactly. Any other value is printed with one decimal
     * when reducedPrecision, else two, for example 12345.678 gives "12345.68".
     */
    public static String formatCoordinate(double coordinate, boolean reducedPrecision) {
        String format = reducedPrecision ? REDUCED_PRECISION_COORDINATE : FULL_PRECISION_COORDINATE;
        // reserved values are written as single-letter markers
        return coordinate == 1002D ? "E" :
                coordinate == 1001D ? "M" :
                        coordinate == 1000D ? "X" :
                                String.format(Locale.US, format, coordinate);
    }

    /**
     * Keeps only the low 16 bits as uppercase hex; for example 0x12345 prints "2345", and null
     * prints "0".
     */
    public static String formatHexLong(Long lng) {
        if (lng == null) {
            return "0";
        }
        return String.format("%X", lng & 0x0000FFFF);
    }

    /**
     * Drops the sign and pads to at least two digits; for example -5 gives "05".
     */
    public static String formatTwoDigits(long val) {
        return String.format(Locale.US, "%02d", Math.abs(val));
    }

}
