/*
 * Holds the two fixed action labels, home page and notification popup, that EventReporter passes
 * as the first argument of each analytics event; the singleton holds nothing else.
 */
package com.solnonia.vtlib.analytics;

public final class ActionLabels {
    public static final ActionLabels INSTANCE = new ActionLabels();
    private static final String homePageAction = "Home Page Action";
    private static final String notificationPopup = "Notification Popup";

    private ActionLabels() {
    }

    public final String getHomePageAction() {
        return homePageAction;
    }

    public final String getNotificationPopup() {
        return notificationPopup;
    }
}
