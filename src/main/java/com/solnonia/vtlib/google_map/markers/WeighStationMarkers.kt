/*
 * Places one map marker per place and later recolours those markers from a list of weigh station
 * results. addMarkers tags each marker with a SyncState holding its place index, place id, parking
 * type and marker kind. updateWeighStationMarkers assumes the map's marker list holds one extra
 * marker at position 0, so map marker i pairs with place i - 1. places must be set before either
 * method runs.
 */
package com.solnonia.vtlib.google_map.markers

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.solnonia.vtlib.google_map.SyncState
import com.solnonia.vtlib.google_map.weights.Result
import com.solnonia.vtlib.google_map.listeners.MarkerSelectListener

class WeighStationMarkers(mMap: GoogleMap) : BaseMarkerManager(mMap) {

    fun bindMarkerClickListener(onMarkerClickListener: MarkerSelectListener) {
        setMarkerClickListener(onMarkerClickListener)
    }

    override fun addMarkers() {
        // The index stored in the tag is the place index; the update path pairs map markers with
        // places at an offset of one instead.
        places!!.forEachIndexed { index, place ->
            val latLng = LatLng(place.latitude, place.longitude)

            val marker = baseGoogleMap.addMarker(latLng)

            val markerInfo = SyncState().apply {
                this.index = index
                placeId = place.id
                parkingType = place.parkingType
                markerType = WEIGH_STATION_TYPE
            }

            marker.tag = markerInfo
            resetMarker(marker)
        }
    }

    fun updateWeighStationMarkers(weighStaionList: List<Result>) {
        // Posting to the main looper runs the marker reads and changes on the UI thread, whichever
        // thread delivers the results.
        Handler(Looper.getMainLooper()).post {
            baseGoogleMap.markers.forEachIndexed { i, marker ->
                // Marker 0 has no place; marker i belongs to place i - 1
                if (i != 0) {
                    val markerInfo = marker.tag as SyncState
                    val placeId = places!![i - 1].id

                    // Only the first result whose resultId equals the place id is used; a place
                    // with no match keeps its current marker state.
                    val result = weighStaionList.firstOrNull { it.resultId == placeId }
                    result?.let {
                        val status = result.status!!

                        // A status other than closed, open or monitor maps to -1, which is passed
                        // to setMarkerState as is.
                        val resourceId = status.mapStateToCode()

                        setMarkerState(marker, resourceId)
                    }
                }
            }
        }
    }

    private fun String.mapStateToCode(): Int {
        return when {
            this == closedState -> WEIGH_STATION_CLOSED_TYPE
            this == openState -> WEIGH_STATION_OPEN_TYPE
            this == monitorState -> WEIGH_STATION_ACTIVE_TYPE
            else -> -1
        }
    }

    companion object {
        val closedState = "closed"
        val openState = "open"
        val monitorState = "monitor"
    }
}
