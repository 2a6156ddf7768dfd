package com.solnonia.vtlib.services.gps;

import io.reactivex.functions.Predicate;

import com.solnonia.vtlib.model.impl.VbusData;

/**
 * Returns true if some vbus data is received with odometerKm present.
 */
final class OdometerKmPresentFilter implements Predicate<VbusData> {
    public static final OdometerKmPresentFilter INSTANCE = new OdometerKmPresentFilter();

    @Override
    public final boolean test(VbusData vbusData) {
        // Data without an odometer reading is dropped, so distance arithmetic never sees a null.
        return vbusData.getOdometerKm() != null;
    }
}
