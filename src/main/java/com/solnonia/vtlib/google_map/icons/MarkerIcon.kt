package com.solnonia.vtlib.google_map.icons

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.solnonia.vtlib.R

/**
 * Marker images by marker type: the normal icon and the larger one a selected marker shows.
 * The descriptors are made on each read, after the map has been initialized.
 */
enum class MarkerIcon(private val iconRes: Int, private val highlightedIconRes: Int) {
    FUEL_STATION(R.drawable.ic_fuel_station, R.drawable.ic_fuel_station_big),
    PARKING_GRAY(R.drawable.ic_parking_gray, R.drawable.ic_parking_gray_big),
    PARKING_GREEN(R.drawable.ic_parking_green, R.drawable.ic_parking_green_big),
    PARKING_YELLOW(R.drawable.ic_parking_yellow, R.drawable.ic_parking_yellow_big),
    PARKING_RED(R.drawable.ic_parking_red, R.drawable.ic_parking_red_big),
    weigh_station(R.drawable.ic_weigh_station, R.drawable.ic_weigh_station_big),
    weigh_station_closed(R.drawable.ic_weigh_station_closed, R.drawable.ic_weigh_station_closed_big),
    weigh_station_open(R.drawable.ic_weigh_station_open, R.drawable.ic_weigh_station_open_big),
    weigh_station_actively(R.drawable.ic_weigh_station_actively, R.drawable.ic_weigh_station_actively_big);

    val icon: BitmapDescriptor
        get() = BitmapDescriptorFactory.fromResource(iconRes)

    val highlightedIcon: BitmapDescriptor
        get() = BitmapDescriptorFactory.fromResource(highlightedIconRes)
}
