/*
 * Shows a slide-in card for one point of interest: title, address, rating, review count, distance,
 * and either a diesel price or a row of recent parking-status entries. The constructor inflates
 * the layout, caches the child views, wires the copy-on-long-press, direction and details actions,
 * and starts a ten-second timer that recomputes distance from the device GPS. bind stores the data
 * and fragment manager that the click handlers, the timer and refresh read later. Drag handling is
 * spread over the three touch callbacks, which share one stored down position. A downward drag
 * posts a hide event, and show, hide and refresh drive the animation and the layout for the
 * current orientation.
 */
package com.solnonia.vtlib.poi.widget

import android.app.FragmentManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.ClipboardManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.ActivityTracker
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.poi.animation.SlideAnimator
import com.solnonia.vtlib.poi.data.PoiData
import com.solnonia.vtlib.poi.dialog.JumpMapDialog
import com.solnonia.vtlib.poi.enums.ParkingSpotStatus
import com.solnonia.vtlib.poi.map.PoiMapController
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.MixpanelTracker

import java.util.concurrent.TimeUnit

class PoiInfoCard constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var titleView: TextView
    private lateinit var locationView: TextView
    private lateinit var ratingView: TextView
    private lateinit var reviewsView: TextView
    private lateinit var distanceView: TextView
    private lateinit var directionView: ImageView
    /**
     * Null until bind, and handed to the direction dialog when the direction icon is tapped.
     */
    private var fragmentManager: FragmentManager? = null
    private lateinit var priceView: TextView
    private lateinit var lastParkingStatusLayout: LinearLayout
    private lateinit var knowMoreLayout: LinearLayout
    /**
     * Public so callers can read the bound data. It is null before bind, and the handlers that
     * read it with !! assume bind has already run.
     */
    var poiData: PoiData? = null
    private lateinit var divider0: View
    /**
     * Y of the latest down event, written by dispatchTouchEvent, onInterceptTouchEvent and
     * onTouchEvent and compared on each move.
     */
    private var lastTouchY = 0f
    private lateinit var parkingStatusWrapper: LinearLayout
    private lateinit var noParkingStatusView: TextView
    private var locationSubscription: io.reactivex.disposables.Disposable? = null
    private lateinit var secondDivider: View
    private var screenWidth: Int = 0
    /**
     * Read from the top activity at construction and again in refresh. Only index 0, used as the
     * width, is read here.
     */
    private var screenSizes = DeviceUtils.getScreenSize(ActivityTracker.INSTANCE.topActivity)

    init {
        screenWidth = screenSizes[0]
        initViews(context, attrs, defStyleAttr)
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // attachToRoot true makes this LinearLayout the parent of the inflated views, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.dialog_parking_fuel, this, true)
        titleView = findViewById(R.id.tv_title)
        locationView = findViewById(R.id.tv_location)
        ratingView = findViewById(R.id.tv_score)
        reviewsView = findViewById(R.id.tv_reviews)
        distanceView = findViewById(R.id.tv_distance)
        directionView = findViewById(R.id.iv_direction)
        priceView = findViewById(R.id.tv_price)
        lastParkingStatusLayout = findViewById(R.id.ll_last_parking_status)
        knowMoreLayout = findViewById(R.id.ll_know_more)
        divider0 = findViewById(R.id.divider0)
        parkingStatusWrapper = findViewById(R.id.ll_parking_status_wrapper)
        noParkingStatusView = findViewById(R.id.tv_no_parking_status)
        secondDivider = findViewById(R.id.divider2)

        // Returning false reports the long click as not consumed.
        titleView.setOnLongClickListener {
            val clipboard = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setText(titleView.text)
            vibrate()
            showCopiedToast()
            false
        }

        locationView.setOnLongClickListener {
            val clipboard = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setText(locationView.text)
            vibrate()
            showCopiedToast()
            false
        }

        directionView.setOnClickListener {
            MixpanelTracker.trackEvent("PIN Page Action", "Outcome", "Direction")
            // Both poiData and fragmentManager come from bind, so a tap before bind fails here.
            val lat = poiData!!.place.latitude
            val lng = poiData!!.place.longitude
            JumpMapDialog.Factory.newInstance(lat, lng, poiData!!.place.title).show(fragmentManager, "JumpMapDialog")
        }

        knowMoreLayout.setOnClickListener {
            MixpanelTracker.trackEvent("PIN Page Action", "Outcome", "Know More")
            val intent = Intent()
            // The bound point's id goes into the URI's query. No action is set, so the system
            // resolves the intent from the data alone.
            intent.data = Uri.parse("truckerpath://point_details?pointID=" + poiData!!.place.id)
            // startActivity throws ActivityNotFoundException when nothing handles the URI, which
            // sends control to the store fallback. A null top activity skips the launch without
            // any message.
            try {
                val currentActivity = ActivityTracker.INSTANCE.topActivity
                if (currentActivity != null) currentActivity.startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                // The app handling the link is missing, so open its store page instead
                val appStoreUri = Uri.parse("market://details?id=com.sixdays.truckerpath")
                val goToMarket = Intent(Intent.ACTION_VIEW, appStoreUri)
                // Restricting the intent to one package keeps other handlers of the market scheme
                // from being offered.
                goToMarket.setPackage("com.android.vending")
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val currentActivity = ActivityTracker.INSTANCE.topActivity
                if (currentActivity != null) currentActivity.startActivity(goToMarket)
            }
        }

        // The divider starts hidden in portrait, and refresh toggles it when the orientation
        // changes.
        if (!DeviceUtils.isLandscape(ActivityTracker.INSTANCE.topActivity)) {
            secondDivider.visibility = View.GONE
        }

        startLocationUpdates()
    }

    // Refreshes the distance to the POI from the current GPS position every 10 seconds
    private fun startLocationUpdates() {
        // Ticks before bind skip the update, since poiData is still null.
        locationSubscription = io.reactivex.Observable.interval(10, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe {
                    // Observable.interval emits its first tick ten seconds after subscribing, so
                    // the distance written by bind stands until then. observeOn puts each tick on
                    // the main thread, where view text may be set.
                    val appComponent = VtApplication.getInstance().appComponent
                    val applicationState = appComponent.applicationState
                    val gpsLocation = applicationState.mobileDeviceGps
                    val currentLatLng = LatLng(gpsLocation.latitude, gpsLocation.longitude)
                    val data = poiData ?: return@subscribe
                    // The new position is handed to the data before roundedDistance is read, so
                    // the label follows the latest fix.
                    data.setCurrentLatLng(currentLatLng)
                    distanceView.text = "${data.roundedDistance} mi"
                }
    }

    /**
     * Pulses for 50 ms. On API 26 and later it uses a one-shot effect at amplitude 25 of 255, and
     * earlier it uses the duration-only call. Devices without a vibrator get nothing.
     */
    private fun vibrate() {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, 25))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(50)
            }
        }
    }

    private fun showCopiedToast() {
        Toast.makeText(context, "Text copied successfully.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Records the down Y before any child sees the event, so the intercept threshold is measured
     * from where the gesture began even if a child consumes the down.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when(ev!!.action){
            MotionEvent.ACTION_DOWN ->{
                lastTouchY = ev.y
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // Takes over downward drags of more than 10dp from the child views
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when(ev!!.action){
            MotionEvent.ACTION_DOWN ->{
                lastTouchY = ev.y
            }
            MotionEvent.ACTION_MOVE ->{
                // Y grows downward, so a positive difference is a downward move. At density 3,
                // dpToPx(10f) is 30, so a move from y 100 to 131 is taken over and the rest of the
                // gesture goes to onTouchEvent.
                if(ev.y - lastTouchY > dpToPx(10f)){
                    return true
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    // A downward drag of more than 10dp asks for the card to be hidden
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when(ev!!.action){
            MotionEvent.ACTION_DOWN ->{
                lastTouchY = ev.y
            }
            MotionEvent.ACTION_MOVE ->{
                if(ev.y - lastTouchY > dpToPx(10f)){
                    // lastTouchY is moved out of reach, so the event posts once until the next down.
                    org.greenrobot.eventbus.EventBus.getDefault().post("card_hide_event")
                    lastTouchY = Float.MAX_VALUE
                }
            }
        }
        // Consuming every event keeps the rest of the gesture coming here, including moves that
        // start over empty parts of the card.
        return true
    }

    /**
     * Fills the text views and picks the parking or fuel section by showState. A showState
     * matching neither leaves both sections as the layout or a previous bind left them.
     */
    fun bind(poiData: PoiData, fragmentManager: FragmentManager) {
        this.poiData = poiData
        this.fragmentManager = fragmentManager

        // A null or empty title falls back to the string resource, read through the application
        // context.
        val title: CharSequence? = if (poiData.place.title.isNullOrEmpty()) {
            VtApplication.getInstance().applicationContext.resources.getText(R.string.poi_no_title)
        } else {
            poiData.place.title
        }
        titleView.text = title
        locationView.text = poiData.place.fullAddress
        // String.format uses the default locale, so a rating of 4.27 shows as 4.3, or 4,3 where a
        // comma is the decimal separator.
        val averageScoreStr = String.format("%.1f", poiData.place.rating)
        ratingView.text = averageScoreStr
        val reviewsNumber = poiData.reviews
        // A count of zero or less hides the label rather than showing 0 Reviews.
        if (reviewsNumber > 0) {
            reviewsView.text = "$reviewsNumber Reviews"
            reviewsView.visibility = View.VISIBLE
        } else {
            reviewsView.visibility = View.GONE
        }
        distanceView.text = "${poiData.roundedDistance} mi"

        if (poiData.showState == PoiMapController.MarkerTags.parkingState()) {
            priceView.visibility = View.GONE
            lastParkingStatusLayout.visibility = View.VISIBLE
            divider0.visibility = View.VISIBLE
            updateParkingStatus(poiData)
        } else if (poiData.showState == PoiMapController.MarkerTags.fuelState()) {
            priceView.visibility = View.VISIBLE
            lastParkingStatusLayout.visibility = View.GONE
            divider0.visibility = View.GONE
            updatePrice(poiData)
        }
    }

    private fun updatePrice(poiData: PoiData) {
        // The price is checked as text, so a value rendered as empty or as the text null also
        // shows N/A.
        val priceStr = poiData.fuelPrice.toString()
        // 999.99 stands for a missing price
        val nullPrice = "999.99"
        // Example: a price of 3.45 gives "DIESEL PRICES ： $ 3.45".
        val price = if (priceStr.isNotEmpty() && priceStr != nullPrice && priceStr != "null") "DIESEL PRICES ： $ $priceStr" else "DIESEL PRICES ： N/A"
        priceView.text = price
    }

    private fun updateParkingStatus(poiData: PoiData) {
        val status = poiData.parkingStatus
        // An empty list shows the placeholder and returns before rebuilding, so any earlier status
        // views stay inside the hidden wrapper.
        if (status.isEmpty()) {
            parkingStatusWrapper.visibility = View.GONE
            noParkingStatusView.visibility = View.VISIBLE
            return
        } else {
            parkingStatusWrapper.visibility = View.VISIBLE
            noParkingStatusView.visibility = View.GONE
        }

        // Old views are removed first because bind and refresh both call this, and each call adds
        // one new view per entry.
        parkingStatusWrapper.removeAllViews()
        val padding = DeviceUtils.dpToPx(17)
        val margin = DeviceUtils.dpToPx(10)
        // The landscape width is 374/667 of the screen width, the same width refresh gives the
        // card. Example: 1334 px gives 748.
        val width = if (DeviceUtils.isLandscape(ActivityTracker.INSTANCE.topActivity)) {
            (screenWidth * 374f / 667).toInt()
        } else {
            screenWidth
        }
        // Three status views share the row
        val statusViewWidth = ((width - padding * 2 - margin * 2) / 3f).toInt()
        // Example: with width 1080 and dpToPx giving 51 and 30 px, each view gets (1080 - 102 -
        // 60) / 3 = 306 px. Only indices 0 and 1 get a right margin, so the third view ends the
        // row, and any later entries get the same width with no margin.
        status.withIndex().forEach { (index, parkingStatus) ->
            val parkingSpotStatus = when (parkingStatus.status) {
                // Codes 1, 2 and 3 map to their statuses, and any other code falls back to
                // LOTS_OF_SPOTS.
                1 -> ParkingSpotStatus.LOTS_OF_SPOTS
                2 -> ParkingSpotStatus.SOME_SPOTS
                3 -> ParkingSpotStatus.SPOT_IS_FULL
                else -> ParkingSpotStatus.LOTS_OF_SPOTS
            }
            val parkingStatusView = ParkingStatusView(parkingStatusWrapper.context, null, 0).apply {
                // Each entry needs a non-null updatedAt, because a null throws here.
                updateStatus(parkingSpotStatus, parkingStatus.updatedAt!!)
            }
            val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                this.width = statusViewWidth
                if (index < 2) {
                    rightMargin = margin
                }
            }
            parkingStatusWrapper.addView(parkingStatusView, params)
        }
    }

    /**
     * Both orientations run the same slide-in with no listener.
     */
    fun show() {
        if (!DeviceUtils.isLandscape(ActivityTracker.INSTANCE.topActivity)) {
            SlideAnimator.instance.slideIn(this, null)
        } else {
            SlideAnimator.instance.slideIn(this, null)
        }
    }

    /**
     * The listener is passed to the slide-out animation, so callers can act when it reports its
     * progress.
     */
    fun hide(listener: Animation.AnimationListener) {
        if (!DeviceUtils.isLandscape(ActivityTracker.INSTANCE.topActivity)) {
            SlideAnimator.instance.slideOut(this, listener)
        } else {
            SlideAnimator.instance.slideOut(this, listener)
        }
    }

    /**
     * Re-reads the screen size and lays the card out for the current orientation. Landscape pins
     * it right, at 374/667 of the width and full height. Portrait pins it to the bottom at full
     * width. The cast needs the card to sit in a RelativeLayout, and the parking rebuild needs
     * bind to have run first.
     */
    fun refresh() {
        screenSizes = DeviceUtils.getScreenSize(ActivityTracker.INSTANCE.topActivity)
        screenWidth = screenSizes[0]
        val params = layoutParams as RelativeLayout.LayoutParams
        if (DeviceUtils.isLandscape(ActivityTracker.INSTANCE.topActivity)) {
            secondDivider.visibility = View.VISIBLE
            params.width = (screenWidth * 374 / 667f).toInt()
            params.height = LayoutParams.MATCH_PARENT
            // The opposite rule is removed before the new one is added, so repeated orientation
            // changes never leave both alignments set.
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        } else {
            secondDivider.visibility = View.GONE
            params.width = LayoutParams.MATCH_PARENT
            params.height = LayoutParams.WRAP_CONTENT
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        // Reassigning layoutParams makes the view request a new layout with the changed values.
        layoutParams = params

        // Runs whatever the showState, so the parking row gets the new width even when fuel data
        // is bound.
        updateParkingStatus(poiData!!)
    }

    /**
     * Disposing stops the interval, so ticks no longer touch this view. The subscription is
     * created only in the constructor, so a card attached again later gets no further distance
     * updates.
     */
    override fun onDetachedFromWindow() {
        locationSubscription?.dispose()
        super.onDetachedFromWindow()
    }

    /**
     * Converts using the current display density and truncates. For example, at density 2.75, 10f
     * becomes 27.
     */
    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }
}
