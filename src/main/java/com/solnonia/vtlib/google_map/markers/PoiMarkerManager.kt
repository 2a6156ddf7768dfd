package com.solnonia.vtlib.google_map.markers

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.solnonia.vtlib.google_map.SyncState
import com.solnonia.vtlib.google_map.listeners.MarkerSelectListener
import com.solnonia.vtlib.poi.fuelprice.FuelPrice
import com.solnonia.vtlib.poi.place.Place

class PoiMarkerManager(mMap: GoogleMap) : BaseMarkerManager(mMap) {

    fun bindMarkerClickListener(onMarkerClickListener: MarkerSelectListener) {
        setMarkerClickListener(onMarkerClickListener)
    }

    override fun addMarkers() {
        places!!.forEachIndexed { index, place ->
            val currentLatLng = LatLng(place.latitude, place.longitude)
            val marker = baseGoogleMap.addMarker(currentLatLng)
            val markerInfo = SyncState()
            markerInfo.index = index
            // updateFuelPrices matches prices to markers by the place id.
            markerInfo.placeId = place.id
            markerInfo.parkingType = place.parkingType
            markerInfo.markerType = FUEL_STATION_TYPE
            // The tag must be set before resetMarker runs, because the icon is chosen from the
            // tag's marker type.
            marker.tag = markerInfo

            // call resetMarker at the end
            resetMarker(marker)
        }
    }

    // Applies the given fuel prices to the matching place markers on the main thread.
    fun updateFuelPrices(fuelPriceList: List<FuelPrice>) {
        // Marker changes are posted to the main thread, because the map's markers may only be
        // modified there.
        Handler(Looper.getMainLooper()).post {
            baseGoogleMap.markers.forEachIndexed markerLoop@{ index, marker ->
                if (index == 0) {
                    // Index 0 is the current-location marker, which has no price.
                    return@markerLoop
                }

                val placeId = (marker.tag as SyncState).placeId

                // get current fuel price by place id
                val fuelPrice = fuelPriceList.firstOrNull {
                    it.id == placeId
                } ?: return@markerLoop

                // A price of exactly 0.0 or 999.99 leaves the marker as it was, like a place with
                // no matching price.
                if (fuelPrice.price == 0.0 || fuelPrice.price == 999.99) {
                    return@markerLoop
                }

                val markerInfo = (marker.tag as SyncState)
                markerInfo.price = fuelPrice.price
                markerInfo.markerType = FUEL_PRICE_TYPE
                // A selected marker stays highlighted while its icon changes to the price label.
                if (marker == selectedMarker) {
                    highlightMarker(marker)
                } else {
                    resetMarkerIcon(marker)
                }

            }
        }
    }

}
