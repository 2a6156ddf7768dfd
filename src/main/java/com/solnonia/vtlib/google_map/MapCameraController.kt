/*
 * Keeps a Google map's camera and its three overlay buttons (zoom in, zoom out, return to center)
 * in step. Construction finds the buttons in containerView, turns off rotate gestures and
 * registers click and camera listeners; those listeners share isCameraMoving, isCameraFollowing
 * and currentCenterLatLng to choose each button's icon and background. updateMap draws the
 * search-radius circle around centerLatLng, picks a zoom by screen size and centers the camera.
 * focusOnMarker waits 200 ms, recenters the camera if the marker would sit under the card, then
 * hides the controls. Camera changes also report zoom-in, zoom-out and pan events to
 * MapActionRegistry.
 */
package com.solnonia.vtlib.google_map

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.solnonia.vtlib.R
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry
import com.solnonia.vtlib.google_map.markers.BaseMarkerManager
import com.solnonia.vtlib.poi.map.BaseGoogleMap
import com.solnonia.vtlib.util.DeviceUtils

class MapCameraController(
    private val containerView: View,
    private val mMap: GoogleMap,
    private val context: Context,
    private var centerLatLng: com.google.android.gms.maps.model.LatLng
) {
    private val baseGoogleMap = BaseGoogleMap(mMap)
    private val resources: Resources = this.context.resources
    /**
     * Large or xlarge.
     */
    private val isLargeScreen = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    /**
     * Set true by the return button and cleared by the idle listener. While it is true, the move
     * listener will not light the return button during the camera's own move back.
     */
    private var isCameraMoving = false
    /**
     * Starts true, so moves before the first idle never light the return button. The first idle
     * clears it, and nothing shown sets it true again.
     */
    private var isCameraFollowing = true

    private lateinit var zoomInButton: ImageView
    private lateinit var zoomOutButton: ImageView
    private lateinit var moveToCurrentLocationButton: ImageView

    /**
     * This is lateinit. updateMap, the return button, or a camera change that keeps the zoom sets
     * it, and one of these must run before updateMoveButtonState reads it.
     */
    private lateinit var currentCenterLatLng: com.google.android.gms.maps.model.LatLng

    companion object {
        private const val SMALL_SCALE = 7.2f
        private const val LARGE_SCALE = 8.5f
        private const val DEFAULT_DISTANCE = 50.0
        private const val FIFTY_MILES_METERS = 80467.2  // 50 miles in meters
    }

    init {
        setupViews(containerView)
    }

    private fun setupViews(view: View) {
        zoomInButton = view.findViewById(R.id.zoom_in_btn)
        zoomOutButton = view.findViewById(R.id.zoom_out_btn)
        moveToCurrentLocationButton = view.findViewById(R.id.move_to_cur_btn)

        disableRotateGestures()

        // This only steps the zoom by one level. The camera change listener switches the zoom
        // buttons to their disabled look at the map's limits.
        zoomInButton.setOnClickListener {
            val zoom = baseGoogleMap.getZoom() + 1
            baseGoogleMap.setZoom(zoom)
        }

        zoomOutButton.setOnClickListener {
            val zoom = baseGoogleMap.getZoom() - 1
            baseGoogleMap.setZoom(zoom)
        }

        // Greys the button first, then stores the pre-move target. It moves the camera only when
        // the camera is away from centerLatLng, using LatLng's exact coordinate equality.
        moveToCurrentLocationButton.setOnClickListener {
            val target = baseGoogleMap.getCameraPosition().target
            setIconAndBackground(moveToCurrentLocationButton,
                R.drawable.ic_map_not_move_to_current,
                R.drawable.bg_map_place_no_press)
            MapActionRegistry.INSTANCE.runMapsAction01()
            currentCenterLatLng = target
            isCameraMoving = true
            if (centerLatLng != target) {
                baseGoogleMap.moveCamera(centerLatLng)
            }
        }

        mMap.setOnCameraIdleListener {
            isCameraMoving = false
            isCameraFollowing = false
        }

        // At the exact center the return button is greyed. Elsewhere it lights only once an idle
        // has cleared both flags, so the programmatic return move does not relight it.
        mMap.setOnCameraMoveListener {
            val target = baseGoogleMap.getCameraPosition().target
            if (centerLatLng == target) {
                setIconAndBackground(moveToCurrentLocationButton,
                    R.drawable.ic_map_not_move_to_current,
                    R.drawable.bg_map_place_no_press)
            } else if (!isCameraMoving && !isCameraFollowing) {
                setIconAndBackground(moveToCurrentLocationButton,
                    R.drawable.ic_map_can_move_to_current,
                    R.drawable.bg_map_place)
            }
        }

        setupCameraChangeListener()
    }

    private fun setupCameraChangeListener() {
        // Both locals are captured by the listener below and seeded from the camera at setup, so
        // the first change is compared with the initial camera state.
        var lastZoom = baseGoogleMap.getZoom()
        var lastTarget = baseGoogleMap.getCameraPosition().target

        mMap.setOnCameraChangeListener { position ->
            val zoom = position.zoom
            val target = position.target

            if (zoom >= mMap.maxZoomLevel) {
                setIconAndBackground(zoomInButton,
                    R.drawable.ic_map_no_add_zoom,
                    R.drawable.bg_map_place_no_press)
            } else {
                setIconAndBackground(zoomInButton,
                    R.drawable.ic_map_add_zoom,
                    R.drawable.bg_map_place)
            }

            if (zoom <= mMap.minZoomLevel) {
                setIconAndBackground(zoomOutButton,
                    R.drawable.ic_map_no_sub_zoom,
                    R.drawable.bg_map_place_no_press)
            } else {
                setIconAndBackground(zoomOutButton,
                    R.drawable.ic_map_sub_zoom,
                    R.drawable.bg_map_place)
            }

            // These checks are independent. For example, going from zoom 12 to 11 with a new
            // target fires both action02 and action04 in one callback.
            if (zoom < lastZoom) {
                MapActionRegistry.INSTANCE.runMapsAction02()
            }
            if (zoom > lastZoom) {
                MapActionRegistry.INSTANCE.runMapsAction03()
            }
            if (target != lastTarget) {
                MapActionRegistry.INSTANCE.runMapsAction04()
            }

            // Only pans at constant zoom update currentCenterLatLng. A zoom that also shifts the
            // target leaves it unchanged.
            if (zoom == lastZoom) {
                currentCenterLatLng = target
            }

            lastZoom = zoom
            lastTarget = target
        }
    }

    /**
     * This can only light the button and never greys it. Greying is left to the click and move
     * listeners.
     */
    private fun updateMoveButtonState() {
        val currentCenter = currentCenterLatLng
        if (currentCenter != baseGoogleMap.getCameraPosition().target) {
            setIconAndBackground(moveToCurrentLocationButton,
                R.drawable.ic_map_can_move_to_current,
                R.drawable.bg_map_place)
        }
    }

    private fun disableRotateGestures() {
        mMap.uiSettings.isRotateGesturesEnabled = false
    }

    /**
     * Draws the radius circle with stroke width 4. Small screens get MIN_ZOOM_LEVEL and large or
     * xlarge screens get MAX_ZOOM_LEVEL.
     */
    fun updateMap() {
        val radius = BaseMarkerManager.SEARCH_RADIUS_METERS
        baseGoogleMap.drawCircle(
            centerLatLng,
            radius,
            resources.getColor(R.color.time_remaining_blue),
            4f
        )
        baseGoogleMap.setZoom(if (!isLargeScreen) BaseMarkerManager.MIN_ZOOM_LEVEL else BaseMarkerManager.MAX_ZOOM_LEVEL)
        baseGoogleMap.moveCamera(centerLatLng)

        // Reads back the camera's reported target and adopts it as centerLatLng. The
        // exact-equality checks in the listeners then compare against the value the camera itself
        // returns.
        val newCenter = baseGoogleMap.getCameraPosition().target
        centerLatLng = newCenter
        baseGoogleMap.moveCamera(centerLatLng)
        currentCenterLatLng = newCenter
    }

    fun applyNightMapStyle() {
        // The style is applied only in night mode, and nothing here restores a day style.
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style))
        }
    }

    private fun setIconAndBackground(view: ImageView, iconRes: Int, backgroundRes: Int) {
        view.setImageDrawable(context.resources.getDrawable(iconRes))
        view.setBackground(context.resources.getDrawable(backgroundRes))
    }

    fun focusOnMarker(markerLatLng: com.google.android.gms.maps.model.LatLng,
                      poiCardLinear: LinearLayout, animated: Boolean = false) {
        // Runs 200 ms later on the card view's queue, and only then reads poiCardLinear.height and
        // the visible bounds.
        poiCardLinear.postDelayed({
            val bounds: LatLngBounds = baseGoogleMap.getVisibleBounds()
            val northeast = bounds.northeast
            val southwest = bounds.southwest

            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            val screenHeight = windowManager.defaultDisplay.height
            val screenWidth = windowManager.defaultDisplay.width

            // The card height is padded by 1.4 on phones and 1.3 on tablets. For example, a 500 px
            // card on a phone counts as 700 px.
            val cardHeightPx = poiCardLinear.height * 1.4
            val adjustedCardHeight = if (DeviceUtils.isTablet(context)) {
                poiCardLinear.height * 1.3
            } else {
                cardHeightPx
            }

            // Gives the fraction of screen height left above the card. With 700 px on a 2000 px
            // screen it is 0.65, so a 0.1° span shrinks to 0.065°.
            val verticalScale = 1.0 - (adjustedCardHeight / screenHeight)
            val latitudeSpan = Math.abs(northeast.latitude - southwest.latitude)
            val adjustedLatitudeSpan = latitudeSpan * verticalScale

            val horizontalScale = 1.0 / screenHeight
            // Despite the name, this is a latitude amount: span × 0.2 × card height ÷ screen
            // height. For example, 0.1 × 100 ÷ 2000 = 0.005°, which moveCameraByOffset adds.
            val adjustedHorizontalSpan = latitudeSpan * horizontalScale * (poiCardLinear.height * 0.2)

            // Half the visible span minus half the adjusted span. For example, 0.05 − 0.0325 =
            // 0.0175°.
            val verticalOffset = (northeast.latitude - bounds.center.latitude) - (adjustedLatitudeSpan / 2)

            fun subtract(a: Double, b: Double) = a - b
            val latNortheast = northeast.latitude
            val lonNortheast = northeast.longitude
            // Keeps the top edge and both longitudes but raises the bottom edge to the card's top,
            // so the bounds cover only the uncovered area.
            val latSouthwest = subtract(latNortheast, adjustedLatitudeSpan)
            val lonSouthwest = southwest.longitude

            val adjustedBounds = LatLngBounds(
                LatLng(latSouthwest, lonSouthwest),
                LatLng(latNortheast, lonNortheast)
            )

            // The camera moves only if the marker is hidden by the card, but the controls are
            // hidden either way.
            if (!adjustedBounds.contains(markerLatLng)) {
                moveCameraByOffset(markerLatLng, verticalOffset, adjustedHorizontalSpan)
                updateMoveButtonState()
            }

            hideControls()
        }, 200)
    }

    private fun moveCameraByOffset(latLng: com.google.android.gms.maps.model.LatLng,
                                   verticalOffset: Double, horizontalOffset: Double) {
        // Only the latitude shifts. With the numbers above, the new center is the marker's
        // latitude − 0.0175 + 0.005 = −0.0125° from the marker.
        val newCenter = LatLng(latLng.latitude - verticalOffset + horizontalOffset, latLng.longitude)
        baseGoogleMap.moveCamera(newCenter)
    }

    /**
     * INVISIBLE keeps the buttons' layout space, so showControls restores them without a relayout
     * shift.
     */
    fun hideControls() {
        zoomInButton.visibility = View.INVISIBLE
        zoomOutButton.visibility = View.INVISIBLE
        moveToCurrentLocationButton.visibility = View.INVISIBLE
    }

    fun showControls() {
        zoomInButton.visibility = View.VISIBLE
        zoomOutButton.visibility = View.VISIBLE
        moveToCurrentLocationButton.visibility = View.VISIBLE
    }

}
