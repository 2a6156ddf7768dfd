/*
 * Records user actions on the place screens and during firmware updates as analytics events. Each
 * public track method fills three shared fields (event name, property key and property value) from
 * the PageActions, EventKeys and ScreenLabels constants. It usually picks the event from the
 * CurrentUIType it is given, then passes the three values to MixpanelTracker.trackEvent and writes
 * them to the debug log. The fields keep their values between calls, so a state or index that
 * matches no case leaves the previous call's event or value in place, and that value is sent
 * again. Each method writes the fields and then reads them back, so the three values belong
 * together only if no other call runs in between.
 */
package com.solnonia.vtlib.poi.tracking;

import android.util.Log;

import com.solnonia.vtlib.poi.PoiListFragment.SortType;
import com.solnonia.vtlib.poi.enums.CurrentUIType;
import com.solnonia.vtlib.util.MixpanelTracker;

import java.util.ArrayList;

public final class PoiTracker {

    /**
     * Positions in the sort menu. Index 0 is the first option (price for fuel, parking status for
     * parking) and index 1 is distance; resolveFuelSortLabel and resolveParkingSortLabel compare
     * against these.
     */
    private static final int firstOption = 0;
    private static final int secondOption = 1;
    /**
     * This must be declared before TAG, because TAG's initializer calls companion.getClass() and
     * static fields are initialized from top to bottom; if companion were still null there, class
     * initialization would fail.
     */
    public static final Companion companion = new Companion();

    /**
     * Holds the name of the nested Companion class, not of PoiTracker; logEvent logs under its own
     * literal tag.
     */
    private static final String TAG = companion.getClass().getName();

    /**
     * The event, key and value of the last send. They start empty and each track call overwrites
     * them one at a time, so any field a call does not set keeps its earlier content.
     */
    private String currentEvent;
    private String currentKey;
    private String currentValue;

    public PoiTracker() {
        currentEvent = "";
        currentKey = "";
        currentValue = "";
    }

    /**
     * Picks the event name for a screen. Both card states share the literal "PIN Page Action", and
     * each list or map state maps to its own PageActions entry; for example, FUEL_STATION_MAP
     * gives "Fuel Station Map-List Page Action". Any other state returns early and leaves
     * currentEvent unchanged. A null state throws NullPointerException from the enum switch.
     */
    private final void setEventFromState(CurrentUIType state) {
        String event;
        switch (state) {
            case FUEL_STATION_CARD:
            case FIND_PARKING_CARD:
                event = "PIN Page Action";
                break;
            case FUEL_STATION_LIST:
                event = PageActions.companion.getFuelListAction();
                break;
            case FIND_PARKING_LIST:
                event = PageActions.companion.getParkingListAction();
                break;
            case FIND_PARKING_MAP:
                event = PageActions.companion.getParkingMapAction();
                break;
            case FUEL_STATION_MAP:
                event = PageActions.companion.getFuelMapAction();
                break;
            default:
                return;
        }
        currentEvent = event;
    }

    /**
     * Key, event and value are all set before the send, and logEvent runs last because it prints
     * the fields as they stand.
     */
    public final void trackBack(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        setEventFromState(state);
        currentValue = ScreenLabels.companion.getBackLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelBack");
    }

    public final void trackGoToPlaceList(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        // This mapping is crossed compared with setEventFromState: a list state records the map
        // action and a map state records the list action. For example, FUEL_STATION_LIST sends
        // "Fuel Station Map-List Page Action". States that match no case keep the previous event.
        switch (state) {
            case FUEL_STATION_CARD:
            case FIND_PARKING_CARD:
                currentEvent = "PIN Page Action";
                break;
            case FUEL_STATION_LIST:
                currentEvent = PageActions.companion.getFuelMapAction();
                break;
            case FIND_PARKING_LIST:
                currentEvent = PageActions.companion.getParkingMapAction();
                break;
            case FIND_PARKING_MAP:
                currentEvent = PageActions.companion.getParkingListAction();
                break;
            case FUEL_STATION_MAP:
                currentEvent = PageActions.companion.getFuelListAction();
                break;
            default:
                //Nothing to do here
                break;
        }
        currentValue = ScreenLabels.companion.getGoToPlaceListLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelGoToPLaceList");
    }

    public final void trackGoToMapList(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        // Uses the same crossed state-to-event mapping as trackGoToPlaceList; only the value label
        // differs.
        switch (state) {
            case FUEL_STATION_CARD:
            case FIND_PARKING_CARD:
                currentEvent = "PIN Page Action";
                break;
            case FUEL_STATION_LIST:
                currentEvent = PageActions.companion.getFuelMapAction();
                break;
            case FIND_PARKING_LIST:
                currentEvent = PageActions.companion.getParkingMapAction();
                break;
            case FIND_PARKING_MAP:
                currentEvent = PageActions.companion.getParkingListAction();
                break;
            case FUEL_STATION_MAP:
                currentEvent = PageActions.companion.getFuelListAction();
                break;
            default:
                //Nothing to do here
                break;
        }
        currentValue = ScreenLabels.companion.getGoToMapListLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelGoToMapList");
    }

    public final void trackDragList(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        setEventFromState(state);
        currentValue = ScreenLabels.companion.getDragListLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelDragList");
    }

    /**
     * This method, trackOthers and trackCancel all use the Direction key and differ only in the
     * value they send: "Trucker Path", "Other Apps" or "Cancel".
     */
    public final void trackTruckPath(CurrentUIType state) {
        currentKey = EventKeys.companion.getDirectionKey();
        setEventFromState(state);
        currentValue = ScreenLabels.companion.getTruckerPathLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPnaelTruckPath");
    }

    public final void trackOthers(CurrentUIType state) {
        currentKey = EventKeys.companion.getDirectionKey();
        setEventFromState(state);
        currentValue = ScreenLabels.companion.getOtherAppsLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPnaelOthers");
    }

    public final void trackCancel(CurrentUIType state) {
        currentKey = EventKeys.companion.getDirectionKey();
        setEventFromState(state);
        currentValue = ScreenLabels.companion.getCancelLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPnaelCancel");
    }

    /**
     * Sends the Place Sort label under the Outcome key. The selected sort option is sent
     * separately by trackSortByIndex under the Active Place Sort key.
     */
    public final void trackSortBy(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        setEventFromState(state);
        currentValue = ScreenLabels.companion.getPlaceSortLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelSortByBtn");
    }

    /**
     * Works like trackSortBy but sends the Place Type label; the place types actually checked are
     * sent by trackAllPlaces.
     */
    public final void trackPlaceType(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        setEventFromState(state);
        currentValue = ScreenLabels.companion.getPlaceTypeLabel();

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelPlaceTypeBtn");
    }

    /**
     * Sends all checked place types as one value under the Active Place Type key. buildPlacesLabel
     * writes currentValue directly, so it must run before the send.
     */
    public final void trackAllPlaces(CurrentUIType state, ArrayList<SortType> checkedList) {
        currentKey = EventKeys.companion.getActivePlaceTypeKey();
        setEventFromState(state);
        buildPlacesLabel(checkedList);

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelAllPlaces");
    }

    // Joins the labels of the checked place types with commas
    private final void buildPlacesLabel(ArrayList<SortType> checkedList) {
        String label;
        // ALL_PLACES takes priority: a list that holds it along with other types still yields just
        // "All Places". A null list throws NullPointerException here.
        if (checkedList.contains(SortType.ALL_PLACES)) {
            label = ScreenLabels.companion.getAllPlacesLabel();
        } else {
            // Labels are appended in this fixed order, not in list order, and each at most once
            // because only contains is checked. For example, [PARKING, FUEL, FUEL] gives
            // "Fuel,Parking".
            StringBuilder strb = new StringBuilder();
            if (checkedList.contains(SortType.TRUCK_STOPS)) {
                strb.append(ScreenLabels.companion.getTruckStopsLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.PILOT_FLYING)) {
                strb.append(ScreenLabels.companion.getPilotFlyingJLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.TA_PETRO)) {
                strb.append(ScreenLabels.companion.getTaPetroLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.LOVE_AMBEST)) {
                strb.append(ScreenLabels.companion.getLovesAmBestLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.KWIKTRIP_KWIKSTAR)) {
                strb.append(ScreenLabels.companion.getKwikTripLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.FUEL)) {
                strb.append(ScreenLabels.companion.getFuelLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.REST_AREA)) {
                strb.append(ScreenLabels.companion.getRestAreaLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.PARKING)) {
                strb.append(ScreenLabels.companion.getParkingLabel());
                strb.append(",");
            }

            if (checkedList.contains(SortType.WALMARTS)) {
                strb.append(ScreenLabels.companion.getWalmartsLabel());
                strb.append(",");
            }

            // Removes the trailing comma. An empty list, or one with no recognized type, skips
            // this step and yields the empty string.
            if (strb.length() > 0) {
                strb.deleteCharAt(strb.length() - 1);
            }
            label = strb.toString();
        }
        currentValue = label;
    }

    public final void trackKnowMore(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        // Here the value is set before the event, unlike most track methods. The order does not
        // matter, because setEventFromState touches only currentEvent.
        currentValue = ScreenLabels.companion.getKnowMoreLabel();
        setEventFromState(state);

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        // trackDirection logs under the same label, so in the log the two calls can be told apart
        // only by their value.
        logEvent("setMixPanelSortByAndAllPlaces");
    }

    public final void trackDirection(CurrentUIType state) {
        currentKey = EventKeys.companion.getOutcomeKey();
        currentValue = ScreenLabels.companion.getDirectionLabel();
        setEventFromState(state);

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelSortByAndAllPlaces");
    }

    /**
     * Card states fall to the default branch, so both the event and the value stay as the previous
     * call left them and are sent again, now with the Active Place Sort key.
     */
    public final void trackSortByIndex(CurrentUIType state, int index) {
        currentKey = EventKeys.companion.getActivePlaceSortKey();
        switch (state) {
            case FUEL_STATION_MAP:
                currentEvent = PageActions.companion.getFuelMapAction();
                resolveFuelSortLabel(index);
                break;
            case FUEL_STATION_LIST:
                currentEvent = PageActions.companion.getFuelListAction();
                resolveFuelSortLabel(index);
                break;
            case FIND_PARKING_LIST:
                currentEvent = PageActions.companion.getParkingListAction();
                resolveParkingSortLabel(index);
                break;
            case FIND_PARKING_MAP:
                currentEvent = PageActions.companion.getParkingMapAction();
                resolveParkingSortLabel(index);
                break;
            default:
                //Nothing to do
                break;
        }

        if (currentEvent != null) {
            MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        }

        logEvent("setMixPanelSortBy");
    }

    /**
     * The firmware methods take no screen state and set all three fields themselves, so they send
     * on every call and never carry over earlier values.
     */
    public final void trackFirmwareOutcome() {
        currentEvent = PageActions.companion.getFirmwareUpdateAction();
        currentKey = EventKeys.companion.getOutcomeKey();
        currentValue = ScreenLabels.companion.getUpdateLabel();
        MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        logEvent("setFirmwareUpdateOutcome");
    }

    public final void trackFirmwareUpdateNow(String value) {
        currentEvent = PageActions.companion.getFirmwareUpdateAction();
        currentKey = EventKeys.companion.getUpdateNowKey();
        // The value is stored exactly as given; a null value appears as "null" in the log line.
        currentValue = value;
        MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        logEvent("setFirmwareUpdateNow");
    }

    public final void trackFirmwareUpdateSuccessful(boolean isSuccessful) {
        currentEvent = PageActions.companion.getFirmwareUpdateAction();
        currentKey = EventKeys.companion.getUpdateSuccessfulKey();
        // Sent as the text "true" or "false".
        currentValue = String.valueOf(isSuccessful);
        MixpanelTracker.trackEvent(currentEvent, currentKey, currentValue);
        logEvent("setFirmwareUpdateSuccessful");
    }

    private final void resolveFuelSortLabel(int index) {

        String value;
        // Only 0 and 1 are recognized: index 0 gives "Sort By Price" and index 1 gives "Sort By
        // Distance". Any other index returns early and keeps the previous currentValue.
        if (index == companion.getFirstOption()) {
            value = ScreenLabels.companion.getSortByPriceLabel();
        } else if (index == companion.getSecondOption()) {
            value = ScreenLabels.companion.getSortByDistanceLabel();
        } else {
            //There are only two options
            return;
        }
        currentValue = value;
    }

    /**
     * Follows the same scheme as resolveFuelSortLabel, except that index 0 gives "Sort By Parking
     * Status"; index 1 shares the distance label with fuel.
     */
    private final void resolveParkingSortLabel(int index) {
        String value;
        if (index == companion.getFirstOption()) {
            value = ScreenLabels.companion.getSortByParkingStatusLabel();
        } else if (index == companion.getSecondOption()) {
            value = ScreenLabels.companion.getSortByDistanceLabel();
        } else {
            //There are only two options
            return;
        }
        currentValue = value;
    }

    /**
     * Public so callers can log the current three values. The method argument only labels the line
     * and the fields are printed as they stand, so call this after the fields are set.
     */
    public final void logEvent(String method) {
        Log.d("poi_tracker", method + ", event = " + currentEvent + ", key = " + currentKey + ", value = " + currentValue);
    }

    @Override
    public String toString() {
        // Returns the same three values as logEvent without the label; after trackFirmwareOutcome
        // it gives "event = Firmware Update key = Outcome value = Update".
        return "event = " + currentEvent + " key = " + currentKey + " value = " + currentValue;
    }

    /**
     * Exposes the private option indices so screens can pass the same numbers that
     * resolveFuelSortLabel and resolveParkingSortLabel compare against.
     */
    public static final class Companion {
        private Companion() {
        }

        public final int getFirstOption() {
            return PoiTracker.firstOption;
        }

        public final int getSecondOption() {
            return PoiTracker.secondOption;
        }
    }
}
