/*
 * Holds the display text that PoiTracker sends as event property values: button outcomes,
 * direction choices, sort options, place-type names and the firmware update outcome. The strings
 * are private constants, read only through the single Companion instance, whose private
 * constructor stops any other instance from being made. Changing a string changes the value sent
 * by every track call that reads it.
 */
package com.solnonia.vtlib.poi.tracking;

public final class ScreenLabels {
    public static final Companion companion = new Companion();
    /**
     * Values sent under the Outcome key by trackSortBy, trackPlaceType, trackDirection and
     * trackKnowMore.
     */
    private static final String placeSortLabel = "Place Sort";
    private static final String placeTypeLabel = "Place Type";
    /**
     * Has the same text as the Direction key in EventKeys, but here it is sent as a value, not a
     * key.
     */
    private static final String directionLabel = "Direction";
    private static final String knowMoreLabel = "Know More";
    /**
     * Outcome values sent by trackBack, trackGoToPlaceList and trackGoToMapList.
     */
    private static final String backLabel = "Back";
    private static final String goToPlaceListLabel = "Go to Place List";
    private static final String goToMapListLabel = "Go to Map List";
    private static final String zoomInLabel = "Zoom In";
    private static final String zoomOutLabel = "Zoom Out";
    private static final String dragMapLabel = "Drag Map";
    /**
     * The value sent by trackDragList.
     */
    private static final String dragListLabel = "Drag List";
    /**
     * Values sent under the Direction key by trackTruckPath, trackOthers and trackCancel.
     */
    private static final String truckerPathLabel = "Trucker Path";
    private static final String otherAppsLabel = "Other Apps";
    private static final String cancelLabel = "Cancel";
    /**
     * Sort option values that PoiTracker picks by index: distance is index 1 on both fuel and
     * parking screens, while price or parking status is index 0.
     */
    private static final String sortByDistanceLabel = "Sort By Distance";
    private static final String sortByPriceLabel = "Sort By Price";
    private static final String sortByParkingStatusLabel = "Sort By Parking Status";
    /**
     * When ALL_PLACES is checked, only this label is sent and none of the place-type labels below
     * it are used.
     */
    private static final String allPlacesLabel = "All Places";
    /**
     * Place-type labels that buildPlacesLabel joins with commas. Several contain a slash but none
     * contains a comma, so each comma in the joined value separates two entries.
     */
    private static final String truckStopsLabel = "Truck Stops";
    private static final String pilotFlyingJLabel = "Pilot/Flying J";
    private static final String taPetroLabel = "TA/Petro";
    private static final String lovesAmBestLabel = "Love's/AMBest";
    private static final String kwikTripLabel = "KiwkTrip/KwikStar";
    private static final String fuelLabel = "Fuel";
    private static final String restAreaLabel = "Rest Area";
    private static final String parkingLabel = "Parking";
    private static final String walmartsLabel = "Walmarts";
    /**
     * The Outcome value sent by trackFirmwareOutcome.
     */
    private static final String updateLabel = "Update";
    private static final String yesLabel = "Yes";

    /**
     * The single accessor for the label constants; its private constructor makes companion the
     * only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final String getPlaceSortLabel() {
            return ScreenLabels.placeSortLabel;
        }

        public final String getPlaceTypeLabel() {
            return ScreenLabels.placeTypeLabel;
        }

        public final String getDirectionLabel() {
            return ScreenLabels.directionLabel;
        }

        public final String getKnowMoreLabel() {
            return ScreenLabels.knowMoreLabel;
        }

        public final String getBackLabel() {
            return ScreenLabels.backLabel;
        }

        public final String getGoToPlaceListLabel() {
            return ScreenLabels.goToPlaceListLabel;
        }

        public final String getGoToMapListLabel() {
            return ScreenLabels.goToMapListLabel;
        }

        public final String getZoomInLabel() {
            return ScreenLabels.zoomInLabel;
        }

        public final String getZoomOutLabel() {
            return ScreenLabels.zoomOutLabel;
        }

        public final String getDragMapLabel() {
            return ScreenLabels.dragMapLabel;
        }

        public final String getDragListLabel() {
            return ScreenLabels.dragListLabel;
        }

        public final String getTruckerPathLabel() {
            return ScreenLabels.truckerPathLabel;
        }

        public final String getOtherAppsLabel() {
            return ScreenLabels.otherAppsLabel;
        }

        public final String getCancelLabel() {
            return ScreenLabels.cancelLabel;
        }

        public final String getSortByDistanceLabel() {
            return ScreenLabels.sortByDistanceLabel;
        }

        public final String getSortByPriceLabel() {
            return ScreenLabels.sortByPriceLabel;
        }

        public final String getSortByParkingStatusLabel() {
            return ScreenLabels.sortByParkingStatusLabel;
        }

        public final String getAllPlacesLabel() {
            return ScreenLabels.allPlacesLabel;
        }

        public final String getTruckStopsLabel() {
            return ScreenLabels.truckStopsLabel;
        }

        public final String getPilotFlyingJLabel() {
            return ScreenLabels.pilotFlyingJLabel;
        }

        public final String getTaPetroLabel() {
            return ScreenLabels.taPetroLabel;
        }

        public final String getLovesAmBestLabel() {
            return ScreenLabels.lovesAmBestLabel;
        }

        public final String getKwikTripLabel() {
            return ScreenLabels.kwikTripLabel;
        }

        public final String getFuelLabel() {
            return ScreenLabels.fuelLabel;
        }

        public final String getRestAreaLabel() {
            return ScreenLabels.restAreaLabel;
        }

        public final String getParkingLabel() {
            return ScreenLabels.parkingLabel;
        }

        public final String getWalmartsLabel() {
            return ScreenLabels.walmartsLabel;
        }

        public final String getUpdateLabel() {
            return ScreenLabels.updateLabel;
        }

        public final String getYesLabel() {
            return ScreenLabels.yesLabel;
        }
    }
}
