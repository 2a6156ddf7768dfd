/*
 * Validates a VIN by its check digit. Each character is mapped to a number, digits as themselves
 * and letters through the group table. Each number is multiplied by the weight for its position,
 * and the sum modulo 11 must match the ninth character, with 10 written as X.
 */
package com.solnonia.vtlib.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class VinValidator {
    /**
     * Index 8 holds the check digit and has weight 0, so that digit does not count toward its own
     * sum.
     */
    private static final int[] CHECK_WEIGHTS = new int[] {8,7,6,5,4,3,2,10,0,9,8,7,6,5,4,3,2};

    private static final List<CharGroup> TRANSLITERATION_TABLE = new ArrayList<>();

    static {
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'A', 'J'}, 1));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'B','K','S'}, 2));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'C', 'L', 'T'}, 3));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'D', 'M', 'U'}, 4));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'E', 'N', 'V'}, 5));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'F', 'W'}, 6));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'G', 'P', 'X'}, 7));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'H', 'Y'}, 8));
        TRANSLITERATION_TABLE.add(new CharGroup(new Character[]{'R', 'Z'}, 9));
    }

    public static boolean isValidVin(String vin) {
        if (TextUtils.isEmpty(vin)) return false;
        // Requires exactly 17 letters or digits with at least one of each, optionally preceded by
        // a single '-'.
        if (!vin.matches("^-?(?=.*[0-9])(?=.*[a-zA-Z])[0-9a-zA-Z]{17}$")) return false;
        // Removes that optional leading '-'; the pattern allows no other hyphen, so exactly 17
        // characters remain.
        vin = vin.replaceFirst("-", "");

        List<Integer> values = new ArrayList<>();
        for (char vinChar : vin.toCharArray()) {
            Integer value = charValue(vinChar);
            // Letters missing from every group, such as I, O and Q, make the VIN invalid.
            if (value == null) return false;
            values.add(value);
        }

        int total = 0;
        for (int i = 0; i < values.size(); i++) {
            total += values.get(i) * CHECK_WEIGHTS[i];
        }
        // For example, a total of 351 gives 351 % 11 = 10, so the ninth character must be X in
        // either case.
        int checkDigit = total % 11;
        char checkDigitChar = vin.charAt(8);

        if (checkDigit == 10 && Character.toUpperCase(checkDigitChar) == 'X') {
            return true;
        }

        return Character.isDigit(checkDigitChar) && checkDigit == Character.getNumericValue(checkDigitChar);
    }

    /**
     * Returns null when a letter is in none of the groups; lower-case letters are upper-cased
     * before the lookup.
     */
    private static Integer charValue(Character vinChar) {
        if (Character.isDigit(vinChar)) {
            return Character.getNumericValue(vinChar);
        } else {
            char vin = Character.toUpperCase(vinChar);

            for (CharGroup group : TRANSLITERATION_TABLE) {
                if (java8.util.J8Arrays.stream(group.characters).anyMatch(candidate -> candidate == vin)) {
                    return group.value;
                }
            }

            return null;
        }
    }

    private static class CharGroup {
        private final Character[] characters;
        private final int value;

        CharGroup(Character[] chars, int val) {
            characters = chars;
            value = val;
        }
    }
}
