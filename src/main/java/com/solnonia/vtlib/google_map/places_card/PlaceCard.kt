/*
 * Drives a three-tab place card in which weight station, parking availability and diesel price
 * pages are inflated, wrapped in their card holders and shown in a pager. A bar of tab buttons
 * sits above the pager, with a blue indicator line under the selected tab. Construction builds
 * everything in one pass. Callers then attach button, page-scroll and swipe listeners, push place
 * lists through setPoiData and forward orientation changes. Tab clicks and pager scrolling both
 * lead to the pager's current item, and the scroll callback recolors the tab buttons, moves the
 * indicator and keeps selectedTab in step with the visible page.
 */
package com.solnonia.vtlib.google_map.places_card

import android.content.Context
import android.content.res.Configuration
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.TextView
import com.solnonia.vtlib.R
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry
import com.solnonia.vtlib.google_map.listeners.ClickListener
import com.solnonia.vtlib.google_map.listeners.PixelListener
import com.solnonia.vtlib.google_map.listeners.UpdateListener
import com.solnonia.vtlib.poi.map.BaseGoogleMap
import com.solnonia.vtlib.poi.place.Place

/**
 * All view lookups happen once in init, so the given view must contain the choose bar, the three
 * tab buttons, the blue line and the place pager ids.
 */
class PlaceCard(view: View, private val context: Context) {

    private val rootView: View = view

    private val pageViews = ArrayList<View>()
    /**
     * Last positionOffsetPixels seen by onPageScrolled; it starts at noTab (-1), so the first
     * scroll frame never counts as an offset that shrank or held still.
     */
    private var previousOffset = noTab

    private var viewPager: PlaceCardViewPager? = null

    var chooseBar: LinearLayout? = null
        private set

    private var weightStationButton: TextView? = null
    private var parkingAvailabilityButton: TextView? = null
    private var dieselPricesButton: TextView? = null


    var blueLine: TextView? = null
        private set

    private lateinit var viewWeightStation: View
    private lateinit var viewParkingAvailability: View
    private lateinit var viewDieselPrices: View

    private lateinit var weighStationView: WeightStationCard
    private lateinit var parkingAvailabilityView: PlacesCardView
    private lateinit var dieselPriceView: TruckStopCardHolder

    /**
     * Runs before the property initializers written below it, so selectedTab gets weightStationTab
     * only after initViews; that value matches the tab initViews colors as selected.
     */
    init {
        initViews(view)
    }

    /**
     * Reads the pager directly, while selectedTab only changes inside the scroll listener, so the
     * two can differ, for example when no scroll listener was set.
     */
    val currentPage: Int
        get() = viewPager!!.currentItem

    var selectedTab = weightStationTab
        private set

    var scrollOffset = 0

    /**
     * Order matters: the pages must exist before setupViewPager adds them. blueLine is found after
     * setupViewPager, which works only because the posted runnables there read it later.
     */
    private fun initViews(view: View) {
        createTabViews(view)
        initChooseBar(view)
        setupViewPager(view)
        //find tab buttons
        weightStationButton = view.findViewById<TextView>(R.id.btn_weight_station)
        parkingAvailabilityButton = view.findViewById<TextView>(R.id.btn_parking_availability)
        dieselPricesButton = view.findViewById<TextView>(R.id.btn_diesel_prices)
        blueLine = view.findViewById<TextView>(R.id.blue_view_line)
        setTabSelectedColor(weightStationButton!!)
    }

    private fun initChooseBar(view: View) {
        chooseBar = view.findViewById<LinearLayout>(R.id.choose_bar)
    }

    private fun createTabViews(view: View) {
        viewWeightStation = LayoutInflater.from(context).inflate(R.layout.view_weight_station, null)
        viewParkingAvailability = LayoutInflater.from(context).inflate(R.layout.view_parking_availbility, null)
        viewDieselPrices = LayoutInflater.from(context).inflate(R.layout.view_diesel_prices, null)
        weighStationView = WeightStationCard(viewWeightStation, context)
        parkingAvailabilityView = PlacesCardView(viewParkingAvailability, context)
        dieselPriceView = TruckStopCardHolder(viewDieselPrices, context)
    }

    private fun setupViewPager(view: View) {
        pageViews.add(viewWeightStation)
        pageViews.add(viewParkingAvailability)
        pageViews.add(viewDieselPrices)

        viewPager = view.findViewById<PlaceCardViewPager>(R.id.place_view_pager)
        viewPager!!.addView(viewWeightStation)
        viewPager!!.addView(viewParkingAvailability)
        viewPager!!.addView(viewDieselPrices)
        viewPager!!.adapter = PlacesPagerAdapter(pageViews, context)
        // A limit of 2 with three pages keeps every page attached, so moving between the outer
        // tabs never rebuilds a page.
        viewPager!!.offscreenPageLimit = 2

        // Posted so it runs after layout, when chooseBar has a real width; for example, a 900 px
        // bar gives a 300 px indicator starting at the bar's left edge.
        viewWeightStation.post {
            val params = blueLine!!.layoutParams as LinearLayout.LayoutParams
            params.width = chooseBar!!.width / 3
            params.leftMargin = chooseBar!!.left
            blueLine!!.layoutParams = params
        }

        // Also posted, because the weight station page's height is only known after layout; the
        // pager takes that height.
        viewWeightStation.post {
            val params = viewPager!!.layoutParams as LinearLayout.LayoutParams
            params.height = viewWeightStation.height
            viewPager!!.layoutParams = params
        }
        viewPager!!.setTouchedToScroll(false)
    }

    /**
     * Each tab button logs its own map action, animates the pager to its page and then notifies
     * the caller; button colors change in the page scroll callback, not here.
     */
    fun setWeightStationClickListener(onChooseBtnClickListener: ClickListener) {
        weightStationButton!!.setOnClickListener {
            MapActionRegistry.INSTANCE.runMapsAction10()
            viewPager!!.setCurrentItem(weightStationTab, true)
            onChooseBtnClickListener.onClick()
        }
    }


    fun setParkingClickListener(onChooseBtnClickListener: ClickListener) {
        parkingAvailabilityButton!!.setOnClickListener {
            MapActionRegistry.INSTANCE.runMapsAction11()
            viewPager!!.setCurrentItem(parkingTab, true)
            onChooseBtnClickListener.onClick()
        }
    }

    fun setDieselClickListener(onChooseBtnClickListener: ClickListener) {
        dieselPricesButton!!.setOnClickListener {
            MapActionRegistry.INSTANCE.runMapsAction12()
            viewPager!!.setCurrentItem(dieselTab, true)
            onChooseBtnClickListener.onClick()
        }
    }

    fun setPageScrollListener(onViewPagerScrolledListener: PixelListener) {
        // Replaces any earlier page change listener; only onPageScrolled does any work.
        viewPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // A zero offset means the pager has settled on a page, so the indicator stays
                // where the last frame put it.
                if (positionOffset == 0f || positionOffsetPixels == 0) return

                val currentItem = viewPager!!.currentItem
                val params = blueLine!!.layoutParams as LinearLayout.LayoutParams
                // The indicator moves by a third of the page's pixel offset; for example,
                // scrolling from page 1 with a 540 px offset and a 300 px indicator gives 1 * 300
                // + 180 = 480 px of left margin.
                val scrollPixel = positionOffsetPixels / pageViews.size
                params.leftMargin = position * params.width + scrollPixel
                // When the offset shrank or held still since the last frame, the bar's own left
                // position is added as well.
                if (previousOffset >= positionOffsetPixels) params.leftMargin += chooseBar!!.left

                // The listener receives the new page first and the old selected tab second, before
                // selectedTab is overwritten.
                if (currentItem != selectedTab) {
                    //notify the listener
                    onViewPagerScrolledListener.onPixelChanged(currentItem, selectedTab)
                    //change Top Tab colors
                    when {
                        selectedTab == weightStationTab -> setTabDefaultColor(weightStationButton!!)
                        selectedTab == parkingTab -> setTabDefaultColor(parkingAvailabilityButton!!)
                        selectedTab == dieselTab -> setTabDefaultColor(dieselPricesButton!!)
                    }

                    when {
                        currentItem == weightStationTab -> {
                            setTabSelectedColor(weightStationButton!!)
                            selectedTab = currentItem
                        }
                        currentItem == parkingTab -> {
                            setTabSelectedColor(parkingAvailabilityButton!!)
                            selectedTab = currentItem
                        }
                        currentItem == dieselTab -> {
                            setTabSelectedColor(dieselPricesButton!!)
                            selectedTab = currentItem
                        }
                    }
                }
                blueLine!!.layoutParams = params
                previousOffset = positionOffsetPixels
            }
        })
    }

    /**
     * Lists go to the holders by parameter position: fuel to the diesel page, parking to the
     * parking page and weigh stations to the weight station page, each with its own map.
     */
    fun setPoiData(fuelList: List<Place>,
                   parkingList: List<Place>,
                   weighStationList: List<Place>,
                   fuelBaseGoogleMap: BaseGoogleMap,
                   parkingBaseGoogleMap: BaseGoogleMap,
                   weighStationBaseGoogleMap: BaseGoogleMap) {
        dieselPriceView.bindPlaces(fuelList, fuelBaseGoogleMap)
        parkingAvailabilityView.bindData(parkingList, parkingBaseGoogleMap)
        weighStationView.bindData(weighStationList , weighStationBaseGoogleMap)
    }


    fun setCardTouchListener(linearLayout: LinearLayout, setOnPoiCardTouchListener: UpdateListener) {
        // Start point of the gesture, captured by the listener lambda and shared between its
        // ACTION_DOWN and ACTION_UP events.
        var x = 0f
        var y = 0f
        linearLayout.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x = event.x
                    y = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val x2 = event.x
                    val y2 = event.y
                    // Half the platform touch slop; with a 16 px slop, a swipe must go more than 8
                    // px down and less than 80 px sideways to hide the card.
                    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop / 2
                    // a mostly vertical downward swipe hides the card
                    if (y2 - y > touchSlop && Math.abs(x2 - x) < touchSlop * 10) {
                        linearLayout.visibility = View.GONE
                        setOnPoiCardTouchListener.onUpdate()
                        MapActionRegistry.INSTANCE.runMapsAction07()
                    }
                }
            }
            // Returning true for every event, ACTION_DOWN included, is what makes the view keep
            // delivering the matching ACTION_UP.
            true
        }
    }

    private fun setTabSelectedColor(view: TextView) {
        view.setTextColor(context.resources.getColor(R.color.common_color_45adff))
    }

    private fun setTabDefaultColor(view: TextView) {
        view.setTextColor(context.resources.getColor(R.color.day_28333d_night_afb9c2))
    }

    fun updateDieselMarkers(list: List<Place>, baseGoogleMap: BaseGoogleMap) {
        // Marker positions are the list index plus one, so a matching place at index 0 updates
        // marker 1; a place whose parkingType is null throws.
        list.forEachIndexed { index, place ->
            if (dieselPriceView.matchesPoiType(place.parkingType!!)) baseGoogleMap.updateMarker(index + 1)
        }

    }

    fun updateParkingMarkers(list: List<Place>, baseGoogleMap: BaseGoogleMap) {
        // Same index-plus-one rule as the diesel markers, filtered by the parking holder's type
        // check.
        list.forEachIndexed { index, place ->
            if (parkingAvailabilityView.matchesType(place.parkingType!!)) baseGoogleMap.updateMarker(index + 1)
        }
    }

    fun updateWeighStationMarkers(list: List<Place>, baseGoogleMap: BaseGoogleMap) {
        // Same index-plus-one rule, filtered by the weight station holder's type check.
        list.forEachIndexed { index, place ->
            if (weighStationView.matchesType(place.parkingType!!)) baseGoogleMap.updateMarker(index + 1)
        }
    }

    /**
     * The tab ids double as pager positions and match the order in which setupViewPager adds the
     * pages.
     */
    companion object TabIds {
        const val weightStationTab = 0
        const val parkingTab = 1
        const val dieselTab = 2
        private  const val defaultTab = parkingTab
        private const val noTab = -1
    }

    /**
     * Every orientation other than landscape, undefined included, goes to adjustBottomMargin.
     */
    fun handleLandscape(config: Configuration) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dieselPriceView.expandPager(viewPager!!)
            parkingAvailabilityView.expandPager(viewPager!!)
            weighStationView.expandPager(viewPager!!)
        } else {
            dieselPriceView.adjustBottomMargin(viewPager!!)
            parkingAvailabilityView.adjustBottomMargin(viewPager!!)
            weighStationView.adjustBottomMargin(viewPager!!)
        }
    }

    /**
     * Unlike handleLandscape, orientations other than landscape and portrait leave the pages
     * untouched, and portrait collapses the pages instead of adjusting their margins.
     */
    fun onOrientationChanged(config: Configuration) {
        when (config.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                dieselPriceView.expandPager(viewPager!!)
                parkingAvailabilityView.expandPager(viewPager!!)
                weighStationView.expandPager(viewPager!!)
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                dieselPriceView.collapsePager(viewPager!!)
                parkingAvailabilityView.collapsePager(viewPager!!)
                weighStationView.collapsePager(viewPager!!)
            }
        }
    }
}
