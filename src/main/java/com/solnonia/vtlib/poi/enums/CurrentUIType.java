/*
 * Lists six screen modes: parking or fuel-station views, each shown as a map, list or card.
 */
package com.solnonia.vtlib.poi.enums;

public enum CurrentUIType {
    FIND_PARKING_MAP,
    FIND_PARKING_LIST,
    FIND_PARKING_CARD,
    FUEL_STATION_MAP,
    FUEL_STATION_LIST,
    FUEL_STATION_CARD;
}
