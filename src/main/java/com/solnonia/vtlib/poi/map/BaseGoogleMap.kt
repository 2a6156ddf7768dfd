package com.solnonia.vtlib.poi.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Thin helper over a GoogleMap. It keeps the markers it adds in order, so callers address them by
 * index: the first marker added (the current location) is index 0.
 */
class BaseGoogleMap(val map: GoogleMap) {

    val markers: MutableList<Marker> = ArrayList()

    var mode: Int = 0

    /**
     * With neither a bitmap nor an icon resource the map's default marker is used.
     */
    @JvmOverloads
    fun addMarker(latLng: LatLng, bitmap: Bitmap? = null, iconRes: Int? = null): Marker {
        val options = MarkerOptions().position(latLng)
        if (bitmap != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        } else if (iconRes != null) {
            options.icon(BitmapDescriptorFactory.fromResource(iconRes))
        }
        val marker = map.addMarker(options)
        markers.add(marker)
        return marker
    }

    fun showMarker(index: Int) {
        markers.getOrNull(index)?.isVisible = true
    }

    fun hideMarker(index: Int) {
        markers.getOrNull(index)?.isVisible = false
    }

    // Called for markers whose category the cards hide, so they stay hidden after a refresh.
    fun updateMarker(index: Int) {
        hideMarker(index)
    }

    // Selected markers are drawn above the others.
    fun selectMarker(index: Int) {
        markers.getOrNull(index)?.zIndex = 2f
    }

    fun deselectMarker(index: Int) {
        markers.getOrNull(index)?.zIndex = 0f
    }

    fun getZoom(): Float = map.cameraPosition.zoom

    fun setZoom(zoom: Float) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom))
    }

    fun getCameraPosition(): CameraPosition = map.cameraPosition

    fun moveCamera(latLng: LatLng) {
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
    }

    fun getVisibleBounds(): LatLngBounds = map.projection.visibleRegion.latLngBounds

    fun drawCircle(center: LatLng, radius: Double, strokeColor: Int?, strokeWidth: Float) {
        val options = CircleOptions().center(center).radius(radius).strokeWidth(strokeWidth)
        if (strokeColor != null) {
            options.strokeColor(strokeColor)
        }
        map.addCircle(options)
    }

    fun viewToBitmap(view: View): Bitmap = createBitmapFromView(view)

    fun createBitmapFromView(view: View): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(Math.max(view.measuredWidth, 1), Math.max(view.measuredHeight, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
