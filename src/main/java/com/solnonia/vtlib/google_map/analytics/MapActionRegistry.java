/*
 * Sends one analytics event per maps user action through a single shared instance. Every method
 * makes the same MixpanelTracker.trackEvent call with the maps page action name first, then a
 * category from MapsActionCategory, then an action name from MapsActionName. The methods differ
 * only in which category and name they pick. They hold no state, so they can be called in any
 * order and any number of times, and each call sends exactly one event.
 */
package com.solnonia.vtlib.google_map.analytics;

import com.solnonia.vtlib.util.MixpanelTracker;

public final class MapActionRegistry {
    /**
     * Sole instance; the private constructor leaves this field as the only way to reach the
     * methods.
     */
    public static final MapActionRegistry INSTANCE = new MapActionRegistry();

    private MapActionRegistry() {
    }

    /**
     * Actions 01 through 09 all file under the first category, each with its own matching action
     * name.
     */
    public final void runMapsAction01() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction01Name());
    }

    public final void runMapsAction02() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction02Name());
    }

    public final void runMapsAction03() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction03Name());
    }

    public final void runMapsAction04() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction04Name());
    }

    public final void runMapsAction05() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction05Name());
    }

    public final void runMapsAction06() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction06Name());
    }

    public final void runMapsAction07() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction07Name());
    }

    public final void runMapsAction08() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction08Name());
    }

    public final void runMapsAction09() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFirstCategory(), MapsActionName.INSTANCE.getMapsAction09Name());
    }

    /**
     * Actions 10 through 12 switch to the second category, again each with its own numbered name.
     */
    public final void runMapsAction10() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getSecondCategory(), MapsActionName.INSTANCE.getMapsAction10Name());
    }

    public final void runMapsAction11() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getSecondCategory(), MapsActionName.INSTANCE.getMapsAction11Name());
    }

    public final void runMapsAction12() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getSecondCategory(), MapsActionName.INSTANCE.getMapsAction12Name());
    }

    /**
     * Reuses the action name of runMapsAction10 but files it under the places-card category, so
     * these two events differ only by their category argument.
     */
    public final void runMapsAction13() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getMapsAction10Name());
    }

    /**
     * Actions 14 through 19 pair the places-card category with a filter name.
     * TruckStopCardHolder.onItemSelected sends these for its six buttons, from truckStopsView as
     * 14 to fuelView as 19.
     */
    public final void runMapsAction14() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getTruckStopsFilterName());
    }

    public final void runMapsAction15() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getPilotFilterName());
    }

    public final void runMapsAction16() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getTaFilterName());
    }

    public final void runMapsAction17() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getLovesFilterName());
    }

    public final void runMapsAction18() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getKwikTripFilterName());
    }

    public final void runMapsAction19() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getFuelFilterName());
    }

    /**
     * Actions 20 through 22 stay in the places-card category with their own numbered names.
     */
    public final void runMapsAction20() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getMapsAction20Name());
    }

    public final void runMapsAction21() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getMapsAction21Name());
    }

    public final void runMapsAction22() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getPlacesCardCategory(), MapsActionName.INSTANCE.getMapsAction22Name());
    }

    /**
     * Actions 23 through 25 use the fourth category; like every method here, the page argument is
     * the fixed string from MapsPageAction.
     */
    public final void runMapsAction23() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFourthCategory(), MapsActionName.INSTANCE.getMapsAction23Name());
    }

    public final void runMapsAction24() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFourthCategory(), MapsActionName.INSTANCE.getMapsAction24Name());
    }

    public final void runMapsAction25() {
        MixpanelTracker.trackEvent(MapsPageAction.INSTANCE.getPageActionName(), MapsActionCategory.INSTANCE.getFourthCategory(), MapsActionName.INSTANCE.getMapsAction25Name());
    }
}
