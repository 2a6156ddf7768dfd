package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * How the lock screen shows the time left: one remaining-time arc, or the four clocks (cycle,
 * shift, drive, break). Stored by name(); labels() follow values() order.
 */
public enum LockScreenStyle {

    REMAINING("Time remaining"),
    CLOCKS("Clocks");

    private String label;

    LockScreenStyle(String label) {
        this.label = label;
    }

    public static List<String> labels() {
        List<String> list = new ArrayList<String>();

        for (LockScreenStyle style : LockScreenStyle.values()) {
            list.add(style.label);
        }

        return list;
    }
}
