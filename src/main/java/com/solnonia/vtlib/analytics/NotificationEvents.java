package com.solnonia.vtlib.analytics;

/**
 * The outcome values EventReporter sends: home page outcomes 01 to 11 (01 to 06 named after the
 * clicks that report them; 07 to 11 have no caller), notification popup outcomes 01 (accepted) and
 * 02 (dismissed).
 */
public final class NotificationEvents {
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
        return "Home Page Outcome 07";
    }

    public final String getHomePageOutcome08() {
        return "Home Page Outcome 08";
    }

    public final String getHomePageOutcome09() {
        return "Home Page Outcome 09";
    }

    public final String getHomePageOutcome10() {
        return "Home Page Outcome 10";
    }

    public final String getHomePageOutcome11() {
        return "Home Page Outcome 11";
    }

    public final String getPopupOutcome01() {
        return "Notification Permission Accepted";
    }

    public final String getPopupOutcome02() {
        return "Notification Permission Dismissed";
    }
}
