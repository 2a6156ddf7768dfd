package com.solnonia.drivertraq.certify;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The asset names a daily log records (vehicles, trailers), kept in the order they were used and
 * stored as one comma-separated text.
 */
public final class AssetChangeFormatter {
    private static final String SEPARATOR = ",";

    private AssetChangeFormatter() {
    }

    /** The names as stored text; null or empty gives "". */
    public static String format(List<String> names) {
        return joinNames(names);
    }

    public static String joinNames(List<String> names) {
        return names == null ? "" : TextUtils.join(SEPARATOR, names);
    }

    /** Stored text to names; blank parts are dropped. */
    public static List<String> splitNames(String text) {
        return toAssetList(parse(text));
    }

    public static String[] parse(String text) {
        return TextUtils.isEmpty(text) ? new String[0] : normalizeNames(text).split(SEPARATOR);
    }

    public static List<String> toAssetList(String[] names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) list.add(name);
        }
        return list;
    }

    /** Trims the names in stored text and drops empty ones, so "A, ,B " becomes "A,B". */
    public static String normalizeNames(String text) {
        if (text == null) return null;
        List<String> names = new ArrayList<>();
        for (String name : text.split(SEPARATOR)) {
            if (!name.trim().isEmpty()) names.add(name.trim());
        }
        return TextUtils.join(SEPARATOR, names);
    }

    /** Adds the name at the end unless it is already the last one used. */
    public static List<String> append(List<String> names, String name) {
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(names);
        if (!TextUtils.isEmpty(name) && (list.isEmpty() || !name.equals(list.get(list.size() - 1)))) list.add(name);
        return list;
    }

    public static List<String> format(List<String> names, String name) {
        return append(names, name);
    }

    public static List<String> appendAsset(List<String> names, String name) {
        return append(names, name);
    }

    public static List<String> appendName(List<String> names, String name) {
        return append(names, name);
    }

    public static List<String> appendAssetName(List<String> names, String name) {
        return append(names, name);
    }

    /** A change from the last asset to a new one, as stored text of both names. */
    public static String format(String lastName, String newName) {
        return joinNames(append(splitNames(lastName), newName));
    }

    /** Renames the current (last) asset, as when the asset's name changed on the server. */
    public static List<String> updateAssetNames(List<String> names, String newName) {
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(names);
        if (list.isEmpty()) list.add(newName);
        else list.set(list.size() - 1, newName);
        return list;
    }
}
