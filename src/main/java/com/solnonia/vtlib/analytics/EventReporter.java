/*
 * Sends one analytics event per home-page or notification-popup action through
 * MixpanelTracker.trackEvent. Every method passes three strings in the same order: an action label
 * from ActionLabels, the shared outcome label from OutcomeLabels, and a per-action value from
 * NotificationEvents. The methods differ only in which label and value getters they call. The
 * singleton keeps no state, so the methods can be called in any order and any number of times.
 */
package com.solnonia.vtlib.analytics;

import com.solnonia.vtlib.util.MixpanelTracker;

public final class EventReporter {
    public static final EventReporter INSTANCE = new EventReporter();

    private EventReporter() {
    }

    /**
     * The eleven home-page methods from here through reportStartBreakClicked differ only in the
     * numbered NotificationEvents getter, 01 to 11. Adding a home-page action means adding a
     * getter there and a copy of this method using the next number.
     */
    public final void reportDrawerOpened() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome01());
    }

    public final void reportSyncClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome02());
    }

    public final void reportConnectionIconClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome03());
    }

    public final void reportPendingClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome04());
    }

    public final void reportConnectClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome05());
    }

    /**
     * Despite the track prefix, this sends its event exactly like its report neighbours, using
     * home-page value 06. Callers must use this name as it stands.
     */
    public final void trackSwitchEquipment() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome06());
    }

    public final void reportDvirClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome07());
    }

    public final void reportShiftClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome08());
    }

    public final void reportLogsClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome09());
    }

    public final void reportStatusClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome10());
    }

    public final void reportStartBreakClicked() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getHomePageAction(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getHomePageOutcome11());
    }

    /**
     * The two popup methods switch the first argument to the notification popup label but keep the
     * same outcome label. Accepted sends popup value 01 and dismissed sends 02.
     */
    public final void reportNotificationPermissionAccepted() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getNotificationPopup(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getPopupOutcome01());
    }

    public final void reportNotificationPermissionDismissed() {
        MixpanelTracker.trackEvent(ActionLabels.INSTANCE.getNotificationPopup(),
                OutcomeLabels.INSTANCE.getOutcome(),
                NotificationEvents.INSTANCE.getPopupOutcome02());
    }
}
