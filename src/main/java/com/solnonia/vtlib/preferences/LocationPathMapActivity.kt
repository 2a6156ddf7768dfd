/*
 * Draws a path on a Google map from points read out of a text file in external storage. onCreate
 * inflates the layout and asks the map fragment for its map asynchronously. onMapReady then reads
 * the points, joins them in file order as one polyline and centres the camera on the last point at
 * zoom 14.
 */
package com.solnonia.vtlib.preferences

import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.solnonia.vtlib.R
import com.solnonia.vtlib.storage.StoragePaths
import com.solnonia.vtlib.util.VtActivity
import java.io.File
import java.util.regex.Pattern

@Suppress("DEPRECATION")
class LocationPathMapActivity : VtActivity(), OnMapReadyCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_path_map)

        (fragmentManager.findFragmentById(R.id.fl_map_container) as MapFragment).getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        map.run {

            // Despite its name, this call only returns the parsed points.
            val latLngSet = updateTitleBar()
            addPolyline(PolylineOptions().addAll(latLngSet))
            // With no points the polyline is empty and the camera is left where it was.
            val last = latLngSet.lastOrNull()
            if (last != null) {
                moveCamera(CameraUpdateFactory.newLatLngZoom(last, 14F))
            }
        }
    }

    // Reads the "&(lat,lng)" points from map_filter_point.txt
    private fun updateTitleBar(): List<LatLng> {
        val latLngSet = mutableListOf<LatLng>()
        val file = File(StoragePaths.externalStorageDir, "map_filter_point.txt")
        // Matches "&(" then two runs of non-whitespace split by a comma and a closing ")". For
        // example, "&(51.5,-0.12)" gives lat 51.5 and lng -0.12, and only the first match on each
        // line is used.
        val p = Pattern.compile("&[(](\\S*),(\\S*)[)]")

        // Any exception, such as a missing file or a group that is not a number, is printed and
        // ends the reading, so the points gathered before it are still returned.
        try {
            file.forEachLine {line ->
                p.matcher(line).run {
                    if (find()) {
                        val lat = group(1).toDouble()
                        val lng = group(2).toDouble()

                        // Points where either coordinate equals 1000.0 are skipped.
                        if (lat != 1000.0 && lng != 1000.0) {
                            latLngSet.add(LatLng(lat, lng))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return latLngSet
    }
}
