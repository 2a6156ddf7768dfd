/*
 * Hands out four constant category strings through getters on one shared instance; the string text
 * itself is what is sent, so editing a constant changes the reported category while callers stay
 * the same.
 */
package com.solnonia.vtlib.google_map.analytics;

/**
 * The categories MapActionRegistry sends as the second argument of its events.
 */
public final class MapsActionCategory {
    private static final String FIRST_CATEGORY = "First Category";
    private static final String FOURTH_CATEGORY = "Fourth Category";
    private static final String PLACES_CARD_CATEGORY = "Places Card Category";
    private static final String SECOND_CATEGORY = "Second Category";
    /**
     * The only instance, since the constructor is private.
     */
    public static final MapsActionCategory INSTANCE = new MapsActionCategory();

    private MapsActionCategory() {
    }

    public final String getFirstCategory() {
        return FIRST_CATEGORY;
    }

    public final String getFourthCategory() {
        return FOURTH_CATEGORY;
    }

    public final String getPlacesCardCategory() {
        return PLACES_CARD_CATEGORY;
    }

    public final String getSecondCategory() {
        return SECOND_CATEGORY;
    }
}
