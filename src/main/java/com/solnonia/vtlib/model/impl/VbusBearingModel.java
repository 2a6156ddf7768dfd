/*
 * Pairs a VbusData sample with a bearing so that samples can be sorted by bearing. The constructor
 * and the comparison reject null through Kotlin's parameter checks.
 */
package com.solnonia.vtlib.model.impl;

import kotlin.jvm.internal.Intrinsics;

public final class VbusBearingModel implements Comparable {

    private final VbusData vbusdata;
    private final float bearing;

    public VbusBearingModel(VbusData vbusdata, float bearing) {

        // Throws when vbusdata is null.
        Intrinsics.checkParameterIsNotNull(vbusdata, "vbusdata");

        this.vbusdata = vbusdata;
        this.bearing = bearing;
    }

    public final VbusData getVbusData() {
        return vbusdata;
    }

    public final float getBearing() {
        return bearing;
    }


    @Override
    public int compareTo(Object obj) {
        // The cast throws ClassCastException for anything other than a VbusBearingModel. A null
        // passes the cast and is then rejected by the null check in compareBearing.
        return compareBearing((VbusBearingModel) obj);
    }

    /**
     * Compares by bearing.
     */
    public int compareBearing(VbusBearingModel vbusBearingModel) {

        Intrinsics.checkParameterIsNotNull(vbusBearingModel, "other");

        // Bearings are compared exactly, e.g. 10.7 vs 10.2 gives a positive result, so only
        // equal bearings compare equal.
        return Float.compare(bearing, vbusBearingModel.bearing);
    }
}
