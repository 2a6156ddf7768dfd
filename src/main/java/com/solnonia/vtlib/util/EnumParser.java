/*
 * Parses an enum constant by its exact, case-sensitive name and returns a caller-supplied default,
 * logging a warning, when the name or type is null or no constant has that name.
 */
package com.solnonia.vtlib.util;

import android.util.Log;

public class EnumParser {
    private static final String TAG = "com.solnonia.vtlib.util.am";

    public static <E extends Enum<E>> E enumValueOrDefault(Class<E> enumType, String s, E defaultEnum) {
        E result;
        try {
            result = Enum.valueOf(enumType, s);
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "Error parsing enum from name '" + s + "' using supplied default: '" + defaultEnum + "'", e);
            result = defaultEnum;
        }
        return result;
    }
}
