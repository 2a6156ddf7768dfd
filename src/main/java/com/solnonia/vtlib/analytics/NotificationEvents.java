/*
 * Holds fixed analytics outcome texts behind one shared instance, reached through INSTANCE because
 * the constructor is private. Each final getter returns a constant string, so editing a literal
 * changes what is reported for that outcome.
 */
package com.solnonia.vtlib.analytics;

/**
 * The outcome values EventReporter sends: home page outcomes 01 to 11 (each named after the click
 * that reports it), notification popup outcomes 01 (accepted) and
 * 02 (dismissed).
 */
public final class NotificationEvents {
    /**
     * The only instance; the private constructor keeps other code from creating more, so all
     * callers share this one.
     */
    public static final NotificationEvents INSTANCE = new NotificationEvents();

    private NotificationEvents() {
    }

    public final String getHomePageOutcome01() {
        return "Drawer Opened";
    }

    public final String getHomePageOutcome02() {
        return "Sync Clicked";
    }

    public final String getHomePageOutcome03() {
        return "Connection Icon Clicked";
    }

    public final String getHomePageOutcome04() {
        return "Pending Clicked";
    }

    public final String getHomePageOutcome05() {
        return "Connect Clicked";
    }

    public final String getHomePageOutcome06() {
        return "Switch Equipment";
    }

    public final String getHomePageOutcome07() {
        return "DVIR Clicked";
    }

    public final String getHomePageOutcome08() {
        return "Shift Clicked";
    }

    public final String getHomePageOutcome09() {
        return "Logs Clicked";
    }

    public final String getHomePageOutcome10() {
        return "Status Clicked";
    }

    public final String getHomePageOutcome11() {
        return "Start Break Clicked";
    }

    /**
     * Popup outcomes are numbered on their own, starting again at 01, apart from the home page
     * outcomes.
     */
    public final String getPopupOutcome01() {
        return "Notification Permission Accepted";
    }

    public final String getPopupOutcome02() {
        return "Notification Permission Dismissed";
    }
}
