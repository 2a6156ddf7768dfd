/*
 * Lists lock-screen alert choices, each pairing a Joda Duration with a display label; both fields
 * are public and final, so callers read them directly.
 */
package com.solnonia.model.impl;

import org.joda.time.Duration;

public enum AlertOnLockScreen {
    ALERT_1_HOUR(Duration.standardHours(1),
            "Start from 1 hr remaining"),

    ALERT_2_HOUR(Duration.standardHours(2),
            "Start from 2 hrs remaining"),

    // A duration of -1000 days should always disable lock screen alerts
    ALERT_HIDE(Duration.standardDays(-1000), "Hide Alert");

    final public Duration mDuration;
    final public String mLabel;

    AlertOnLockScreen(Duration duration, String label) {
        mDuration = duration;
        mLabel = label;
    }
}
