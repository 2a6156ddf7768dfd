/*
 * Adapts a map click listener to a no-argument callback: each tap on the map calls the callback's
 * onComplete, and the tapped coordinates are dropped.
 */
package com.solnonia.vtlib.poi.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.solnonia.vtlib.poi.callback.VoidCallback;

public final class MapClickForwarder implements GoogleMap.OnMapClickListener {

    final VoidCallback callback;

    MapClickForwarder(VoidCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        callback.onComplete();
    }

}
