/*
 * Supplies the event names that PoiTracker sends: one for each fuel or parking screen in map-list
 * or list view, plus one for firmware updates. Card screens do not use these constants; PoiTracker
 * sends the literal "PIN Page Action" for them instead. As with the key and label holders, the
 * constants are read only through the single Companion instance.
 */
package com.solnonia.vtlib.poi.tracking;

public final class PageActions {
    public static final Companion companion = new Companion();
    private static final String fuelMapAction = "Fuel Station Map-List Page Action";
    private static final String parkingMapAction = "Parking Station Map-List Page Action";
    private static final String fuelListAction = "Fuel Station List Page Action";
    private static final String parkingListAction = "Parking Station List Page Action";
    private static final String firmwareUpdateAction = "Firmware Update";

    public static final class Companion {
        private Companion() {
        }

        public final String getFuelMapAction() {
            return PageActions.fuelMapAction;
        }

        public final String getParkingMapAction() {
            return PageActions.parkingMapAction;
        }

        public final String getFuelListAction() {
            return PageActions.fuelListAction;
        }

        public final String getParkingListAction() {
            return PageActions.parkingListAction;
        }

        public final String getFirmwareUpdateAction() {
            return PageActions.firmwareUpdateAction;
        }
    }
}
