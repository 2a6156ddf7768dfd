/*
 * Lists the places near the device as text rows, either parking places or fuel stations depending
 * on the show state given to newInstance. onCreateView loads the places and draws them from what
 * the caches hold, registers on a private EventBus and starts a parking or fuel-price request for
 * those places. A success event reloads and redraws the list. Dialog results arrive in
 * onFilterChanged, which changes the sort order or the category filter, and refresh turns pois
 * into shownPois and the adapter rows.
 */
package com.solnonia.vtlib.poi

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.google.android.gms.maps.model.LatLng
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.google_map.markers.BaseMarkerManager
import com.solnonia.vtlib.poi.callback.PlaceFilterCallback
import com.solnonia.vtlib.poi.data.PoiData
import com.solnonia.vtlib.poi.dialog.PlacesFilterDialog
import com.solnonia.vtlib.poi.dialog.SortDialogFragment
import com.solnonia.vtlib.poi.enums.CurrentUIType
import com.solnonia.vtlib.poi.fuelprice.FuelPrice
import com.solnonia.vtlib.poi.fuelprice.FuelPriceCache
import com.solnonia.vtlib.poi.map.PoiMapController
import com.solnonia.vtlib.poi.parking.ParkingManager
import com.solnonia.vtlib.poi.place.PlaceCategory
import com.solnonia.vtlib.poi.place.PlacesDbManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The parking or fuel-station list of PoiActivity: places near the device from the places
 * database, with the fuel prices and parking states last fetched, sorted and filtered as the sort
 * and places dialogs report.
 */
class PoiListFragment : Fragment(), PlaceFilterCallback {

    /**
     * The first three entries are sort orders and the rest are category filters; onFilterChanged
     * splits them that way, and categoriesOf maps only the filters.
     */
    enum class SortType(val label: String) {
        PRICES("Prices"),
        PARKING_STATUS("Parking Status"),
        DISTANCES("Distances"),
        ALL_PLACES("All Places"),
        TRUCK_STOPS("Truck Stops"),
        PILOT_FLYING("Pilot & Flying J"),
        TA_PETRO("TA & Petro"),
        LOVE_AMBEST("Love's & AmBest"),
        KWIKTRIP_KWIKSTAR("KwikTrip/KwikStar"),
        FUEL("Fuel Station"),
        REST_AREA("Rest Areas"),
        PARKING("Parking"),
        WALMARTS("Walmarts")
    }

    companion object {
        private const val SHOW_STATE = "show_state"

        /**
         * The show state travels in the arguments, which the platform keeps when it recreates the
         * fragment.
         */
        fun newInstance(showState: Int): PoiListFragment {
            val fragment = PoiListFragment()
            val bundle = Bundle()
            bundle.putInt(SHOW_STATE, showState)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Paired filters give both categories, e.g. TA_PETRO gives ta and petro, while ALL_PLACES
         * and the sort orders give an empty list.
         */
        fun categoriesOf(type: SortType): List<PlaceCategory> = when (type) {
            SortType.TRUCK_STOPS -> listOf(PlaceCategory.truckstops)
            SortType.PILOT_FLYING -> listOf(PlaceCategory.pilot, PlaceCategory.flyingj)
            SortType.TA_PETRO -> listOf(PlaceCategory.ta, PlaceCategory.petro)
            SortType.LOVE_AMBEST -> listOf(PlaceCategory.loves, PlaceCategory.ambest)
            SortType.KWIKTRIP_KWIKSTAR -> listOf(PlaceCategory.kwikTrip)
            SortType.FUEL -> listOf(PlaceCategory.fuel)
            SortType.REST_AREA -> listOf(PlaceCategory.restarea)
            SortType.PARKING -> listOf(PlaceCategory.parkinkg)
            SortType.WALMARTS -> listOf(PlaceCategory.walmarts)
            else -> emptyList()
        }
    }

    var showState = PoiMapController.MarkerTags.getFuelStationTag()
        private set
    var sortType = SortType.DISTANCES
        private set
    /**
     * These are the checked category filters; ALL_PLACES among them turns filtering off.
     */
    var checkList = arrayListOf(SortType.ALL_PLACES)
        private set
    var pois: List<PoiData> = emptyList()
    var shownPois: List<PoiData> = emptyList()
        private set
    private var listView: ListView? = null
    /**
     * This bus is handed to the parking and fuel-price requests, so their results are posted here
     * rather than on the default bus.
     */
    private val eventBus = EventBus()

    private val isParking get() = showState == PoiMapController.MarkerTags.getParkingTag()

    /**
     * This is the hosting PoiView's state when there is one, otherwise the list type matching
     * showState; both dialogs receive it.
     */
    private val uiType: CurrentUIType
        get() = (activity as? PoiView)?.state
            ?: if (isParking) CurrentUIType.FIND_PARKING_LIST else CurrentUIType.FUEL_STATION_LIST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the current value when there are no arguments or no stored int.
        showState = arguments?.getInt(SHOW_STATE, showState) ?: showState
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_poi_list, container, false)
        listView = view.findViewById(R.id.poi_list)
        view.findViewById<View>(R.id.tv_poi_sort)!!.setOnClickListener {
            val dialog = SortDialogFragment.newInstance(sortType, uiType)
            dialog.setListener(this)
            dialog.show(fragmentManager, "sort")
        }
        view.findViewById<View>(R.id.tv_poi_filter)!!.setOnClickListener {
            // The dialog gets a copy, so edits made in it do not reach checkList directly.
            val dialog = PlacesFilterDialog.newInstance(ArrayList(checkList), uiType)
            dialog.setResultListener(this)
            dialog.show(fragmentManager, "places")
        }
        // Draws what the caches already hold before the requests below return.
        pois = loadPois()
        refresh()
        // the prices or parking statuses of the places listed; the list is redrawn when they arrive
        eventBus.register(this)
        // Registration comes before the request, so a result posted at once still reaches
        // onPlaceDetailsObtained.
        if (isParking) ParkingManager.INSTANCE.sendParkingRequest(eventBus, pois.map { it.place })
            else FuelPriceCache.instance.fetchFuelPrices(eventBus, pois.map { it.place })
        return view
    }

    override fun onDestroyView() {
        // Unregistering here stops late results from redrawing a list whose view is gone.
        eventBus.unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlaceDetailsObtained(eventKey: String) {
        // Any other string posted on the bus leaves the list unchanged.
        if (eventKey == "fuel_price_success" || eventKey == "parking_success") {
            pois = loadPois()
            refresh()
        }
    }

    /**
     * Places within the search radius of the device, each with its cached fuel price and parking
     * states.
     */
    fun loadPois(): List<PoiData> {
        // The position is read on each load, so every PoiData's distance is measured from where
        // the device was at that moment.
        val gps = VtApplication.getInstance().appComponent.applicationState.mobileDeviceGps
        val current = LatLng(gps.latitude, gps.longitude)
        val radius = BaseMarkerManager.SEARCH_RADIUS_MILES
        val places = if (isParking) PlacesDbManager.findParkingPlacesNear(current.latitude, current.longitude, radius)
            else PlacesDbManager.findServicePlacesNear(current.latitude, current.longitude, radius)
        val prices = FuelPriceCache.instance.cachedResponse?.results?.results ?: emptyList<FuelPrice>()
        val parking = ParkingManager.INSTANCE.parkingCache
        // Prices are matched by place id and parking states come from the cache map by id; a place
        // without either gets an empty value.
        return places.map { place ->
            PoiData(place, prices.firstOrNull { it.id == place.id } ?: FuelPrice(),
                parking[place.id] ?: emptyList(), 0, showState, current)
        }
    }

    override fun onFilterChanged(checkList: ArrayList<SortType>) {
        // A sort order anywhere in the list wins: only the sort type changes and the filter stays.
        // Only a list without a sort order replaces checkList, e.g. [TA_PETRO, FUEL] keeps ta,
        // petro and fuel places under the current sort.
        val sort = checkList.firstOrNull { it == SortType.PRICES || it == SortType.PARKING_STATUS || it == SortType.DISTANCES }
        if (sort != null) {
            sortType = sort
        } else {
            this.checkList = ArrayList(checkList)
        }
        refresh()
    }

    fun refresh() {
        // Filters with no categories add nothing here; ALL_PLACES is handled on the next line
        // instead.
        val categories = checkList.flatMap { categoriesOf(it) }
        val filtered = if (checkList.contains(SortType.ALL_PLACES)) pois
            else pois.filter { categories.contains(it.place.parkingType) }
        shownPois = when (sortType) {
            SortType.PRICES -> filtered.sortedWith(PoiHelpers.PriceComparator())
            SortType.PARKING_STATUS -> {
                // Places with parking states are ranked, and those without follow them in their
                // loaded order.
                val (rated, unrated) = filtered.partition { it.parkingStatus.isNotEmpty() }
                rated.sortedWith(PoiHelpers.RankComparator()) + unrated
            }
            else -> filtered.sortedWith(if (isParking) PoiHelpers.OrderComparator else PoiHelpers.SortComparator)
        }
        // Parking lists leave out the price column; prices print with two decimals.
        val rows = shownPois.map { it.place.title + "  " + it.roundedDistance + " mi" +
            (if (isParking) "" else "  $" + "%.2f".format(it.fuelPrice)) }
        // A new adapter is set on each refresh; before onCreateView runs, listView is null and
        // nothing is drawn.
        listView?.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows)
    }
}
