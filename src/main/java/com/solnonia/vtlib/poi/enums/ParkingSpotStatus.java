/*
 * Maps parking availability states to a display label and a color resource id; the title-case and
 * upper-case label variants all share the same three colors.
 */
package com.solnonia.vtlib.poi.enums;

import com.solnonia.vtlib.AppResources;

import kotlin.jvm.internal.Intrinsics;

public enum ParkingSpotStatus {
    SOME_SPOTS("Some Spots", AppResources.ColorIds.common_color_ffd60a),
    LOTS_OF_SPOTS("Lots of Spots", AppResources.ColorIds.common_color_32d74b),
    SPOT_IS_FULL("Spot is full", AppResources.ColorIds.common_color_ff453a),
    ACTIVELY_MONITORED_UPPER("ACTIVELY_MONITORED", AppResources.ColorIds.common_color_ffd60a),
    OPEN_UPPER("OPEN", AppResources.ColorIds.common_color_32d74b),
    CLOSED("CLOSED", AppResources.ColorIds.common_color_ff453a),
    SOME_SPOTS_UPPER("SOME SPOTS", AppResources.ColorIds.common_color_ffd60a),
    LOTS_OF_SPOTS_UPPER("LOTS OF SPOTS", AppResources.ColorIds.common_color_32d74b),
    SPOT_IS_FULL_UPPER("SPOT IS FULL", AppResources.ColorIds.common_color_ff453a);

    private final int colorRes;
    private final String label;

    /**
     * Each constant passes the label first and the color second; a null label throws.
     */
    ParkingSpotStatus(String label, int colorRes) {
        Intrinsics.checkParameterIsNotNull(label, "value");
        this.label = label;
        this.colorRes = colorRes;
    }

    /**
     * Returns the text shown for the status, such as "LOTS OF SPOTS" for LOTS_OF_SPOTS_UPPER.
     */
    public final String getLabel() {
        return this.label;
    }
}
