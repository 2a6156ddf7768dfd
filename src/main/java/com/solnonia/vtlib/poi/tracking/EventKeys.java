/*
 * Supplies the property keys that PoiTracker attaches to each analytics event: Outcome and
 * Direction for button actions, the active place sort and place type for filter choices, and two
 * keys for firmware updates. The strings are private and can only be read through the single
 * Companion instance, whose private constructor stops any other instance from being made.
 */
package com.solnonia.vtlib.poi.tracking;

public final class EventKeys {
    public static final Companion companion = new Companion();
    private static final String outcomeKey = "Outcome";
    private static final String directionKey = "Direction";
    private static final String activePlaceSortKey = "Active Place Sort";
    private static final String activePlaceTypeKey = "Active Place Type";
    private static final String updateNowKey = "Update Now";
    private static final String updateSuccessfulKey = "Update Successful ";

    public static final class Companion {
        private Companion() {
        }

        public final String getOutcomeKey() {
            return EventKeys.outcomeKey;
        }

        public final String getDirectionKey() {
            return EventKeys.directionKey;
        }

        public final String getActivePlaceSortKey() {
            return EventKeys.activePlaceSortKey;
        }

        public final String getActivePlaceTypeKey() {
            return EventKeys.activePlaceTypeKey;
        }

        public final String getUpdateNowKey() {
            return EventKeys.updateNowKey;
        }

        public final String getUpdateSuccessfulKey() {
            return EventKeys.updateSuccessfulKey;
        }
    }
}
