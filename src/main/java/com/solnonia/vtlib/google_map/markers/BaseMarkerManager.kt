/*
 * Manages Google Map markers for a current location and a list of places, switching each place
 * marker between a normal and a highlighted icon according to the type code stored in its
 * SyncState tag. initialize stores the resources, context, location and places, adds the
 * current-location marker and then calls the overridable addMarkers, where a subclass creates the
 * place markers. The click listener tracks one selected marker: it restores the previous marker's
 * icon, highlights the new one and reports its SyncState to a MarkerSelectListener. setMarkerState
 * and clearSelection use the same resetMarkerIcon and highlightMarker pair, which take icons from
 * MarkerIcon or draw a fuel price label into a bitmap. initialize must run before markers are
 * shown, hidden, clicked or restyled, because the lateinit fields and places are read without
 * checks.
 */
package com.solnonia.vtlib.google_map.markers

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.solnonia.vtlib.R
import com.solnonia.vtlib.google_map.SyncState
import com.solnonia.vtlib.google_map.icons.MarkerIcon
import com.solnonia.vtlib.google_map.listeners.MarkerSelectListener
import com.solnonia.vtlib.poi.map.BaseGoogleMap
import com.solnonia.vtlib.poi.place.Place

open class BaseMarkerManager(mMap: GoogleMap) {

    companion object Constants {

        private const val CATEGORY_WEIGHT_STATION = "Weight Station"
        private const val CATEGORY_TRUCK_STOPS = "Truck Stops"
        private const val CATEGORY_PILOT_FLYING_J = "pilot & Flying J"
        private const val CATEGORY_TA_PETRO = "TA & Petro"
        private const val CATEGORY_LOVES = "loves"
        private const val CATEGORY_KWIK_TRIP = "KwikTrip/KwikStar"
        private const val CATEGORY_FUEL_STATION = "Fuel Station"
        private const val CATEGORY_REST_AREAS = "Rest Areas"
        private const val CATEGORY_PARKING = "Parking"
        private const val CATEGORY_WALMARTS = "Walmarts"

        private const val POI_TYPE_FUEL = "fuel"
        private const val POI_TYPE_PARKING = "parking"
        private const val POI_TYPE_WEIGHT_STATION = "weight station"

        private const val NO_SELECTION = -1

        val MIN_ZOOM_LEVEL = 7.2f
        val MAX_ZOOM_LEVEL = 8.5f

        /**
         * Type codes stored in SyncState.markerType; resetMarkerIcon and highlightMarker map each
         * of these ten values to an icon.
         */
        val FUEL_STATION_TYPE = 0
        val FUEL_PRICE_TYPE = 1
        val PARKING_GRAY_TYPE = 2
        val PARKING_GREEN_TYPE = 3
        val PARKING_YELLOW_TYPE = 4
        val PARKING_RED_TYPE = 5
        val WEIGH_STATION_TYPE = 6
        val WEIGH_STATION_OPEN_TYPE = 7
        val WEIGH_STATION_CLOSED_TYPE = 8
        val WEIGH_STATION_ACTIVE_TYPE = 9

        // 50 miles, and the same distance in meters
        val SEARCH_RADIUS_MILES = 50.0
        /**
         * 50 miles × 1609.344 meters per mile = 80467.2.
         */
        val SEARCH_RADIUS_METERS = 80467.2
    }

    private val mMap: GoogleMap = mMap
    /**
     * Place markers and the current-location marker are created through this wrapper of the same
     * map, and it is the one addressed by index in showMarkers and hideMarkers.
     */
    val baseGoogleMap: BaseGoogleMap = BaseGoogleMap(mMap)
    private lateinit var currentLocationMarker: Marker
    /**
     * Set by the click listener. setMarkerState uses it to choose between the highlighted and the
     * normal icon.
     */
    var selectedMarker: Marker? = null
        private set
    /**
     * Only initialize assigns it. The methods that read it use !!, so they throw if initialize has
     * not run.
     */
    var places: List<Place>? = null
        private set

    private var highlightedMarker: Marker? = null

    lateinit var currentLatLng: LatLng
    lateinit var context: Context
    lateinit var resources: Resources

    /**
     * The fields are stored before any markers are added, because addMarkers overrides read places
     * and the icon code needs context. The current-location marker is added before the place
     * markers.
     */
    fun initialize(resources: Resources, currentLatLng: LatLng, context: Context, placeList: List<Place>) {
        this.resources = resources
        this.currentLatLng = currentLatLng
        this.context = context
        this.places = placeList

        addCurrentLocationMarker()
        addMarkers()
    }


    /**
     * Index 0 is taken to be the current-location marker and index i+1 the marker for place i,
     * which matches the order in which initialize adds them.
     */
    fun showMarkers() {
        baseGoogleMap.showMarker(0)
        places!!.forEachIndexed { index, place ->
            baseGoogleMap.showMarker(index + 1)
        }
    }

    fun hideMarkers() {
        baseGoogleMap.hideMarker(0)
        places!!.forEachIndexed { index, place ->
            baseGoogleMap.hideMarker(index + 1)
        }
    }

    /**
     * NO_SELECTION (-1) leaves both the marker type and the icon untouched. Any other state is stored,
     * and the icon is redrawn highlighted only when this is the selected marker.
     */
    fun setMarkerState(marker: Marker, state: Int) {
        // The cast expects every marker that reaches here to carry a SyncState tag.
        val markerInfo = marker.tag as SyncState
        if (marker == selectedMarker) {
            if (state != NO_SELECTION) {
                markerInfo.markerType = state
                highlightMarker(marker)
            }

        } else {
            if (state != NO_SELECTION) {
                markerInfo.markerType = state
                resetMarkerIcon(marker)
            }
        }
    }


    private fun addCurrentLocationMarker() {
        currentLocationMarker = baseGoogleMap.addMarker(currentLatLng)
    }

    /**
     * Hook for subclasses: the base class adds no place markers.
     */
    open fun addMarkers() {

    }

    fun setMarkerClickListener(onMarkerClickListener: MarkerSelectListener) {
        // Returning true from this listener consumes the click, so the map does not run its
        // default marker click behavior.
        mMap.run {
            setOnMarkerClickListener { marker ->
                marker.hideInfoWindow()

                // The current-location marker can be neither selected nor highlighted. Because
                // currentLocationMarker is lateinit, initialize must run before any click arrives.
                if (marker == currentLocationMarker) {
                    return@setOnMarkerClickListener true
                }

                // selectedMarker is set even when the same marker is tapped again. That repeat tap
                // then returns early without a new listener call.
                selectedMarker = marker
                if (highlightedMarker != null) {
                    if (highlightedMarker == marker) {
                        return@setOnMarkerClickListener true
                    }

                    // The icon of the previous highlighted marker is restored before the new one
                    // is highlighted, so at most one marker shows a highlighted icon at a time.
                    resetMarkerIcon(highlightedMarker!!)
                }

                highlightedMarker = marker

                highlightMarker(marker)

                // Notify the listener about the selected place.
                onMarkerClickListener.onMarkerSelected(marker.tag as SyncState)

                return@setOnMarkerClickListener true
            }
        }
    }


    /**
     * Marker types outside the known ones keep their current icon, but zIndex is still reset to 0.
     */
    fun resetMarkerIcon(marker: Marker) {
        // zIndex 0 here and 2 in highlightMarker keep the highlighted marker drawn above the other
        // markers.
        val markerType = (marker.tag as SyncState).markerType
        if (markerType == WEIGH_STATION_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station.icon)
        } else if (markerType == WEIGH_STATION_CLOSED_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station_closed.icon)
        } else if (markerType == WEIGH_STATION_OPEN_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station_open.icon)
        } else if (markerType == WEIGH_STATION_ACTIVE_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station_actively.icon)
        } else if (markerType == FUEL_STATION_TYPE) {
            marker.setIcon(MarkerIcon.FUEL_STATION.icon)
        } else if (markerType == FUEL_PRICE_TYPE) {
            // A fresh view is inflated on every call, and it is drawn to a bitmap showing the
            // price in two decimals in the default locale. For example, 3.459 becomes "3.46".
            val view =
                LayoutInflater.from(context).inflate(R.layout.fuel_price_layout, null)
            val tvPrice: TextView = view.findViewById(R.id.price)
            val layout: LinearLayout = view.findViewById(R.id.price_background)
            val price = (marker.tag as SyncState).price
            tvPrice.text = "%.2f".format(price)
            layout.setBackgroundResource(R.drawable.ic_fuel_price)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(baseGoogleMap.viewToBitmap(view)))
        } else if (markerType == PARKING_GRAY_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_GRAY.icon)
        } else if (markerType == PARKING_GREEN_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_GREEN.icon)
        } else if (markerType == PARKING_YELLOW_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_YELLOW.icon)
        } else if (markerType == PARKING_RED_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_RED.icon)
        }

        marker.zIndex = 0f
    }


    fun highlightMarker(marker: Marker) {
        // Mirrors resetMarkerIcon with the highlighted variant of each icon. For fuel prices it
        // uses 16f text and the larger background instead.
        val markerType = (marker.tag as SyncState).markerType
        if (markerType == WEIGH_STATION_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station.highlightedIcon)
        } else if (markerType == WEIGH_STATION_CLOSED_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station_closed.highlightedIcon)
        } else if (markerType == WEIGH_STATION_OPEN_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station_open.highlightedIcon)
        } else if (markerType == WEIGH_STATION_ACTIVE_TYPE) {
            marker.setIcon(MarkerIcon.weigh_station_actively.highlightedIcon)
        } else if (markerType == FUEL_STATION_TYPE) {
            marker.setIcon(MarkerIcon.FUEL_STATION.highlightedIcon)
        } else if (markerType == FUEL_PRICE_TYPE) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.fuel_price_layout, null)
            val tvPrice: TextView = view.findViewById(R.id.price)
            val layout: LinearLayout = view.findViewById(R.id.price_background)
            val price = (marker.tag as SyncState).price
            tvPrice.text = "%.2f".format(price)
            tvPrice.textSize = 16f
            layout.setBackgroundResource(R.drawable.ic_fuel_price_big)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(baseGoogleMap.viewToBitmap(view)))
        } else if (markerType == PARKING_GRAY_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_GRAY.highlightedIcon)
        } else if (markerType == PARKING_GREEN_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_GREEN.highlightedIcon)
        } else if (markerType == PARKING_YELLOW_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_YELLOW.highlightedIcon)
        } else if (markerType == PARKING_RED_TYPE) {
            marker.setIcon(MarkerIcon.PARKING_RED.highlightedIcon)
        }

        marker.zIndex = 2f
    }

    // depending on POI type, reset marker image to its default.
    fun resetMarker(marker: Marker) {
        resetMarkerIcon(marker)
    }

    /**
     * Both references are cleared, so a later tap on the same marker is treated as a new selection
     * and highlighted again.
     */
    fun clearSelection() {
        if (selectedMarker != null) {
            resetMarkerIcon(selectedMarker!!)
        }
        selectedMarker = null
        highlightedMarker = null
    }


}
