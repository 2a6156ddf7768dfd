/*
 * Hands out constant action-name strings through getters on one shared instance: names for map
 * filters and numbered map actions. Each getter returns its constant unchanged, so editing a
 * string changes what is reported for that action while every caller stays the same.
 */
package com.solnonia.vtlib.google_map.analytics;

/**
 * The action names MapActionRegistry sends as the third argument of its events.
 */
public final class MapsActionName {
    /**
     * Filter names, one per filter on the map; each has the getter of the same name below.
     */
    private static final String FUEL_FILTER_NAME = "Fuel Filter";
    private static final String KWIK_TRIP_FILTER_NAME = "Kwik Trip Filter";
    private static final String LOVES_FILTER_NAME = "Loves Filter";
    /**
     * Numbered action names follow the pattern 'Maps Action' plus a two-digit number, so
     * getMapsAction05Name returns 'Maps Action 05'.
     */
    private static final String MAPS_ACTION01_NAME = "Maps Action 01";
    private static final String MAPS_ACTION02_NAME = "Maps Action 02";
    private static final String MAPS_ACTION03_NAME = "Maps Action 03";
    private static final String MAPS_ACTION04_NAME = "Maps Action 04";
    private static final String MAPS_ACTION05_NAME = "Maps Action 05";
    private static final String MAPS_ACTION06_NAME = "Maps Action 06";
    private static final String MAPS_ACTION07_NAME = "Maps Action 07";
    private static final String MAPS_ACTION08_NAME = "Maps Action 08";
    private static final String MAPS_ACTION09_NAME = "Maps Action 09";
    private static final String MAPS_ACTION10_NAME = "Maps Action 10";
    private static final String MAPS_ACTION11_NAME = "Maps Action 11";
    private static final String MAPS_ACTION12_NAME = "Maps Action 12";
    /**
     * Numbering resumes at 20 and runs to 25, each name keeping the two-digit form.
     */
    private static final String MAPS_ACTION20_NAME = "Maps Action 20";
    private static final String MAPS_ACTION21_NAME = "Maps Action 21";
    private static final String MAPS_ACTION22_NAME = "Maps Action 22";
    private static final String MAPS_ACTION23_NAME = "Maps Action 23";
    private static final String MAPS_ACTION24_NAME = "Maps Action 24";
    private static final String MAPS_ACTION25_NAME = "Maps Action 25";
    private static final String PILOT_FILTER_NAME = "Pilot Filter";
    private static final String TA_FILTER_NAME = "Ta Filter";
    private static final String TRUCK_STOPS_FILTER_NAME = "Truck Stops Filter";
    /**
     * The only instance, since the constructor is private; callers read every name through it.
     */
    public static final MapsActionName INSTANCE = new MapsActionName();

    private MapsActionName() {
    }

    /**
     * Each getter below is a plain return of its constant, with no lookup or formatting.
     */
    public final String getFuelFilterName() {
        return FUEL_FILTER_NAME;
    }

    public final String getKwikTripFilterName() {
        return KWIK_TRIP_FILTER_NAME;
    }

    public final String getLovesFilterName() {
        return LOVES_FILTER_NAME;
    }

    /**
     * The numbered getters keep the same two-digit numbering as their constants, so
     * getMapsAction01Name pairs with 'Maps Action 01'.
     */
    public final String getMapsAction01Name() {
        return MAPS_ACTION01_NAME;
    }

    public final String getMapsAction02Name() {
        return MAPS_ACTION02_NAME;
    }

    public final String getMapsAction03Name() {
        return MAPS_ACTION03_NAME;
    }

    public final String getMapsAction04Name() {
        return MAPS_ACTION04_NAME;
    }

    public final String getMapsAction05Name() {
        return MAPS_ACTION05_NAME;
    }

    public final String getMapsAction06Name() {
        return MAPS_ACTION06_NAME;
    }

    public final String getMapsAction07Name() {
        return MAPS_ACTION07_NAME;
    }

    public final String getMapsAction08Name() {
        return MAPS_ACTION08_NAME;
    }

    public final String getMapsAction09Name() {
        return MAPS_ACTION09_NAME;
    }

    public final String getMapsAction10Name() {
        return MAPS_ACTION10_NAME;
    }

    public final String getMapsAction11Name() {
        return MAPS_ACTION11_NAME;
    }

    public final String getMapsAction12Name() {
        return MAPS_ACTION12_NAME;
    }

    /**
     * From here the numbered getters cover 20 to 25, matching the constants above.
     */
    public final String getMapsAction20Name() {
        return MAPS_ACTION20_NAME;
    }

    public final String getMapsAction21Name() {
        return MAPS_ACTION21_NAME;
    }

    public final String getMapsAction22Name() {
        return MAPS_ACTION22_NAME;
    }

    public final String getMapsAction23Name() {
        return MAPS_ACTION23_NAME;
    }

    public final String getMapsAction24Name() {
        return MAPS_ACTION24_NAME;
    }

    public final String getMapsAction25Name() {
        return MAPS_ACTION25_NAME;
    }

    /**
     * The last filter getters, returning their filter names as written.
     */
    public final String getPilotFilterName() {
        return PILOT_FILTER_NAME;
    }

    public final String getTaFilterName() {
        return TA_FILTER_NAME;
    }

    public final String getTruckStopsFilterName() {
        return TRUCK_STOPS_FILTER_NAME;
    }
}
