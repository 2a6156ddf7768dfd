/*
 * Shows a Google map of nearby fuel or service places, parking places and weigh stations, with a
 * tabbed chooser card and a detail card for the tapped marker. onCreateView registers a private
 * EventBus, starts a worker thread that loads, sorts and trims the places, and asks for the map
 * asynchronously. The "data obtain finished" event and onMapReady can arrive in either order, and
 * mapDataPending makes the later of the two build the marker managers. After that, requests for
 * parking status, fuel prices and weights post string keys on the same bus, and subscribers
 * refresh the markers. Marker taps fill the detail card and ask for reviews and history under keys
 * built from placeQuery.
 */
package com.solnonia.vtlib.google_map

import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.solnonia.vtlib.R
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry
import com.solnonia.vtlib.google_map.listeners.ClickListener
import com.solnonia.vtlib.google_map.listeners.MarkerSelectListener
import com.solnonia.vtlib.google_map.listeners.PixelListener
import com.solnonia.vtlib.google_map.listeners.UpdateListener
import com.solnonia.vtlib.google_map.markers.BaseMarkerManager
import com.solnonia.vtlib.google_map.markers.ParkingMarkerManager
import com.solnonia.vtlib.google_map.markers.PoiMarkerManager
import com.solnonia.vtlib.google_map.markers.WeighStationMarkers
import com.solnonia.vtlib.google_map.parkingstatus.ParkingStatusManager
import com.solnonia.vtlib.google_map.placehistory.PlaceHistoryClient
import com.solnonia.vtlib.google_map.places_card.PlaceCard
import com.solnonia.vtlib.google_map.reviewpark.ReviewParkRequester
import com.solnonia.vtlib.google_map.weights.WeightsRepository
import com.solnonia.vtlib.poi.data.PoiData
import com.solnonia.vtlib.poi.fuelprice.FuelPrice
import com.solnonia.vtlib.poi.fuelprice.FuelPriceCache
import com.solnonia.vtlib.poi.parking.ParkingResult
import com.solnonia.vtlib.poi.place.Place
import com.solnonia.vtlib.poi.place.PlacesDbManager
import com.solnonia.vtlib.util.BaseFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PoiMapFragment : BaseFragment(), OnMapReadyCallback {

    private lateinit var eventBus: EventBus
    private var googleMap: GoogleMap? = null
    /**
     * Set when the places finished loading before onMapReady ran. onMapReady checks it and replays
     * the data event.
     */
    private var mapDataPending = false
    private lateinit var googleMapInit: MapCameraController
    private lateinit var currentLatLng: LatLng
    private lateinit var showPlaceCardBtn: ImageView
    private lateinit var itemLayoutContainer: LinearLayout
    private lateinit var placeCard: LinearLayout
    private lateinit var poiCardView: PoiCardView
    private lateinit var placesChooseCardView: PlaceCard
    private lateinit var fuelMap: PoiMarkerManager
    private lateinit var parkingMap: ParkingMarkerManager
    private lateinit var weighStationMap: WeighStationMarkers

    /**
     * These three lists are replaced by the worker thread in loadCurrentLocation and read on the
     * main thread only after the data event is delivered.
     */
    private var fuelPois: List<Place> = ArrayList()
    private var parkingPois: List<Place> = ArrayList()
    private var weighStationPois: List<Place> = ArrayList()


    /**
     * poiPending and selectedPoiIndex remember a diesel card whose price was not loaded when it
     * opened, so onFuelPriceObtainFinishedEvent can fill it in.
     */
    private var poiPending = false
    private var selectedPoiIndex = -1
    /**
     * The show button acts only while this is false, and then sets it to true. A map tap, a touch
     * on the chooser card or a marker selection sets it back to false.
     */
    private var firstShow = true
    /**
     * Set by showPoiCard and cleared by map taps and touches on the detail card. While it is true,
     * a configuration change re-centres the map on currentMarkerLatLng, which showPoiCard has
     * always assigned by then.
     */
    private var cardShown = false
    private lateinit var currentMarkerLatLng: LatLng

    /**
     * Fuel prices taken from FuelPriceCache on the first success event. It is null until then,
     * which showPoiCard uses to decide whether a diesel price must wait.
     */
    private var poiList: List<FuelPrice>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_google_map_view, container, false)
        // The bus is registered before loadCurrentLocation starts the worker thread, so the data
        // event has a subscriber when it is posted. initViews runs before initMapFragment because
        // onMapReady and its listeners use placeCard and poiCardView.
        eventBus = EventBus()
        eventBus.register(this)
        loadCurrentLocation()
        initViews(view)
        initMapFragment()
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // After a rotation the parking statuses, the tab indicator and the chooser layout are
        // recomputed. The card's marker is re-focused with the third argument set to true.
        poiCardView.refreshParkingStatuses()
        layoutPlaceCard()
        placesChooseCardView.onOrientationChanged(newConfig)

        if (cardShown) {
            googleMapInit.focusOnMarker(currentMarkerLatLng, itemLayoutContainer, true)
        }
    }

    // Moves the tab indicator under the currently selected tab once the bar has been laid out
    private fun layoutPlaceCard() {
        val dialogChooseBar = placesChooseCardView.chooseBar!!
        // The position is read 200 ms later rather than at once. Example: a bar 900 px wide with
        // left 30 gives a width of 300, and on page 2 the leftMargin is 30 + 2 × 300 = 630.
        dialogChooseBar.postDelayed(object : Runnable {
            override fun run() {
                val blueLine = placesChooseCardView.blueLine!!
                val layoutParams = blueLine.layoutParams as LinearLayout.LayoutParams

                val chooseBarLeft = dialogChooseBar.left
                val currentPage = placesChooseCardView.currentPage

                layoutParams.width = dialogChooseBar.width / 3
                layoutParams.leftMargin = chooseBarLeft + currentPage * layoutParams.width

                blueLine.layoutParams = layoutParams
            }
        }, 200)
    }

    override fun onDestroyView() {
        eventBus.unregister(this)
        super.onDestroyView()
    }

    private fun requestPlaceData() {
        // Each call posts its own success key on eventBus, handled by the subscribers below. This
        // runs only after the marker managers exist, because those handlers use them.
        ParkingStatusManager.INSTANCE.fetchParkingStatus(eventBus, parkingPois)
        FuelPriceCache.instance.fetchFuelPrices(eventBus, fuelPois)
        WeightsRepository.INSTANCE.fetchWeights(eventBus, weighStationPois)
    }

    private fun loadCurrentLocation() {
        // The device position is read once here, and currentLatLng is assigned nowhere else. All
        // distances and searches use this point.
        val latitude = appState.mobileDeviceGps.latitude
        val longitude = appState.mobileDeviceGps.longitude
        currentLatLng = LatLng(latitude, longitude)

        // Loads the nearby places off the main thread and keeps only the nearest ones of each kind
        val dataFetchRunnable = object : Runnable {
            override fun run() {
                // All three queries use the same radius around currentLatLng,
                // BaseMarkerManager.SEARCH_RADIUS_MILES.
                fuelPois = PlacesDbManager.findServicePlacesNear(currentLatLng.latitude, currentLatLng.longitude, BaseMarkerManager.SEARCH_RADIUS_MILES)
                parkingPois = PlacesDbManager.findParkingPlacesNear(currentLatLng.latitude, currentLatLng.longitude, BaseMarkerManager.SEARCH_RADIUS_MILES)
                weighStationPois = PlacesDbManager.findWeighStationsNear(currentLatLng.latitude, currentLatLng.longitude, BaseMarkerManager.SEARCH_RADIUS_MILES)

                fuelPois = sortByDistance(fuelPois)
                parkingPois = sortByDistance(parkingPois)
                weighStationPois = sortByDistance(weighStationPois)

                // Lists are trimmed only after sorting, so the nearest places are kept. Example:
                // 45 parking places sorted by distance become the first 30 (MAX_PARKING_POIS).
                if (fuelPois.size > maxFuelPois) {
                    fuelPois = fuelPois.subList(0, maxFuelPois)
                }

                if (parkingPois.size > maxParkingPois) {
                    parkingPois = parkingPois.subList(0, maxParkingPois)
                }

                if (weighStationPois.size > maxWeighStations) {
                    weighStationPois = weighStationPois.subList(0, maxWeighStations)
                }

                // The event is posted from the worker thread. ThreadMode.MAIN on the subscriber
                // delivers it on the main thread.
                eventBus.post(dataObtainFinishedEvent)
            }

        }
        Thread(dataFetchRunnable).start()
    }

    private fun sortByDistance(poiList: List<Place>): List<Place> {
        // Location.distanceBetween writes the distance in metres into results[0]. The comparator
        // reuses one array and recomputes both distances on every comparison. sortedWith returns a
        // new list and leaves the input unchanged.
        val comparator = object : Comparator<Place> {
            override fun compare(lhs: Place, rhs: Place): Int {
                val floatArray = FloatArray(1)
                Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, lhs.latitude, lhs.longitude, floatArray)
                val distA = floatArray[0]

                Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, rhs.latitude, rhs.longitude, floatArray)
                val distB = floatArray[0]

                return compareValues(distA, distB)
            }
        }
        return poiList.sortedWith(comparator)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(Throwable::class)
    fun onDataObtainFinishedEvent(eventKey: String) {
        // Every String event reaches this method, so other keys are ignored.
        if (dataObtainFinishedEvent != eventKey) {
            return
        }

        // If onMapReady has not run yet, the data is handled once the map is ready.
        val googleMap = this.googleMap ?: run {
            mapDataPending = true
            return
        }
        mapDataPending = false

        // New marker managers are created each time this handler runs past the map check.
        fuelMap = PoiMarkerManager(googleMap)
        parkingMap = ParkingMarkerManager(googleMap)
        weighStationMap = WeighStationMarkers(googleMap)

        // Only the weigh station manager gets a marker click listener here, and its markers are
        // not shown. Fuel and parking markers are shown, and their click listeners are bound in
        // updateMapsForModes when their tab is left.
        weighStationMap.initialize(resources, currentLatLng, activity, weighStationPois)
        weighStationMap.bindMarkerClickListener(object : MarkerSelectListener {
            override fun onMarkerSelected(markerInfo: SyncState): Unit {
                placeQuery = formatEventKey(weighStationLabel, markerInfo.placeId!!)
                showPoiCard(markerInfo, weighStationPois)
            }
        })
        fuelMap.initialize(resources, currentLatLng, activity, fuelPois)
        fuelMap.showMarkers()

        parkingMap.initialize(resources, currentLatLng, activity, parkingPois)
        parkingMap.showMarkers()

        // Each tab click passes its own tab constant as the first argument and the chooser's
        // selectedTab as the second. updateMapsForModes does nothing when the two are equal.
        placesChooseCardView.setWeightStationClickListener(object : ClickListener {
            override fun onClick() {
                updateMapsForModes(PlaceCard.weightStationTab, placesChooseCardView.selectedTab)
            }
        })
        placesChooseCardView.setParkingClickListener(object : ClickListener {
            override fun onClick() {
                updateMapsForModes(PlaceCard.parkingTab, placesChooseCardView.selectedTab)
            }
        })
        placesChooseCardView.setDieselClickListener(object : ClickListener {
            override fun onClick() {
                updateMapsForModes(PlaceCard.dieselTab, placesChooseCardView.selectedTab)
            }
        })
        // Page swipes pass the old and new page numbers directly.
        placesChooseCardView.setPageScrollListener(object : PixelListener {
            override fun onPixelChanged(oldPage: Int, newPage: Int) {
                updateMapsForModes(oldPage, newPage)
            }
        })

        placesChooseCardView.setPoiData(fuelPois, parkingPois, weighStationPois,
                fuelMap.baseGoogleMap,
                parkingMap.baseGoogleMap,
                weighStationMap.baseGoogleMap
        )

        requestPlaceData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onParkingObtainFinishedEvent(eventKey: String) {
        if (parkingStatusEvent == eventKey) {
            // The statuses are read from the ParkingStatusManager singleton, not from the event,
            // and the code assumes a result is present.
            val parkingStatuses = ParkingStatusManager.INSTANCE.parkingStatus!!.results!!.results
            parkingMap.updateParkingStatus(parkingStatuses!!)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFuelPriceObtainFinishedEvent(eventKey: String) {
        // This key is a literal, not one of the companion constants.
        if ("fuel_price_success" == eventKey) {
            val fuelPrices = FuelPriceCache.instance.cachedResponse?.results?.results

            fuelMap.updateFuelPrices(fuelPrices!!)
            poiList = FuelPriceCache.instance.cachedResponse?.results?.results!!

            // A waiting price is applied only while the detail card is expanded on page 2
            // (diesel). An id with no matching price shows 0.0.
            if (poiCardView.isExpanded) {
                if (placesChooseCardView.currentPage == 2 && poiPending) {
                    poiCardView.setDieselPrice(poiList!!.firstOrNull { it.id == fuelPois[selectedPoiIndex].id }?.price ?: 0.0)
                    return
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWeighObtainFinishedEvent(eventKey: String) {
        if (weighStationEvent == eventKey) {
            // Weights are read from the WeightsRepository singleton after its success key arrives.
            val weighPois = WeightsRepository.INSTANCE.weightsResponse?.results?.results!!
            weighStationMap.updateWeighStationMarkers(weighPois)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReviewParkObtainFinishedEvent(eventKey: String) {
        // The key must match the currently selected place. Example: after tapping parking place 42
        // it is "parking 42 review park". A response for a place selected earlier no longer
        // matches once placeQuery has changed.
        if (placeQuery + reviewParkSuffix == eventKey) {
            val reviewParks = ReviewParkRequester.INSTANCE.reviewResponse?.reviewResult

            // Only the first review entry's count is shown.
            if (reviewParks != null && reviewParks.size > 0) {
                val reviewPark = reviewParks[0]
                if (reviewPark != null) {
                    poiCardView.setReviewCount(reviewPark.count)
                }
            }

            val parkingList = ReviewParkRequester.INSTANCE.reviewResponse?.lastParkingInfo?.results

            // On page 1 (parking) the card's statuses come from the review response. On every
            // other page they come from the history handler below. Each entry is copied into a
            // ParkingResult, and its status must be non-null.
            if (placesChooseCardView.currentPage == 1) {
                val parkingResults = ArrayList<ParkingResult>()
                if (parkingList != null) {
                    for (parkingResult in parkingList) {
                        parkingResults.add(ParkingResult(parkingResult.mid, parkingResult.status!!, parkingResult.placeId, parkingResult.createdAt, parkingResult.updatedAt))
                    }
                }
                poiCardView.setParkingStatuses(parkingResults, placesChooseCardView.currentPage)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHistoryObtainFinishedEvent(eventKey: String) {
        // Example key for fuel place 42: "fuel 42 history".
        if (placeQuery + historySuffix == eventKey) {
            val parkingList = PlaceHistoryClient.INSTANCE.lastHistory?.resultHistory?.results

            if (placesChooseCardView.currentPage != 1) {
                val parkingResults = ArrayList<ParkingResult>()

                if (parkingList != null) {
                    for (parkingResult in parkingList) {
                        parkingResults.add(ParkingResult(parkingResult.mid, parkingResult.status, parkingResult.placeId, parkingResult.createdAt, parkingResult.updatedAt))
                    }
                }

                poiCardView.setParkingStatuses(parkingResults, placesChooseCardView.currentPage)
            }
        }
    }

    // Prefix of the event keys for the selected place, in the form "<kind> <id>"
    private var placeQuery: String = ""

    private fun initViews(view: View) {
        poiCardView = PoiCardView(view)
        placesChooseCardView = PlaceCard(view, activity)
        showPlaceCardBtn = view.findViewById(R.id.show_place_card_btn)
        placeCard = view.findViewById(R.id.dialog_choose_place_card)

        // Card dimensions are set for the starting orientation. Later orientation changes go
        // through onConfigurationChanged.
        poiCardView.updateDimensions(resources.configuration.orientation)

        itemLayoutContainer = view.findViewById(R.id.item_layout_container)

        // The indicator is positioned before the chooser becomes visible, and the map controls are
        // hidden while it is shown.
        showPlaceCardBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!firstShow) {
                    layoutPlaceCard()
                    placeCard.visibility = View.VISIBLE
                    firstShow = true
                    googleMapInit.hideControls()
                }
            }
        })

        // The chooser's scrollOffset is set from the card height 200 ms after setup.
        placeCard.postDelayed(object : Runnable {
            override fun run() {
                placesChooseCardView.scrollOffset = placeCard.height
            }
        }, 200)

        // Touching the detail card clears the selected marker of the current page (0 weigh
        // station, 1 parking, 2 fuel), shows the map controls and ends cardShown.
        poiCardView.setOnPoiCardTouchListener(activity, object : UpdateListener {
            override fun onUpdate() {
                when (placesChooseCardView.currentPage) {
                    0 -> weighStationMap.clearSelection()
                    1 -> parkingMap.clearSelection()
                    2 -> fuelMap.clearSelection()
                }
                googleMapInit.showControls()
                cardShown = false
            }
        })

        placesChooseCardView.setCardTouchListener(placeCard, object : UpdateListener {
            override fun onUpdate() {
                firstShow = false
                googleMapInit.showControls()
            }
        })

        placesChooseCardView.handleLandscape(resources.configuration)
    }

    private fun initMapFragment() {
        // The map lives in a child MapFragment. If it is not found, getMapAsync is never called
        // and onMapReady never runs.
        val mapFragment = childFragmentManager.findFragmentById(R.id.fl_map_container) as MapFragment?
        mapFragment?.let {
            it.getMapAsync(this)
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        // googleMapInit is first assigned here. Listeners that use it must not run before the map
        // is ready.
        googleMapInit = MapCameraController(view, googleMap!!, activity, currentLatLng)
        googleMapInit.updateMap()
        googleMapInit.applyNightMapStyle()
        googleMapInit.hideControls()

        // A map tap closes the detail card, hides the chooser, clears the current page's marker
        // selection and shows the controls again.
        googleMap!!.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng) {
                if (firstShow) {
                    firstShow = false
                    MapActionRegistry.INSTANCE.runMapsAction07()
                }
                if (cardShown) {
                    cardShown = false
                }
                if (poiCardView.isExpanded) {
                    poiCardView.hide()
                    MapActionRegistry.INSTANCE.runMapsAction06()
                }

                placeCard.visibility = View.INVISIBLE

                when (placesChooseCardView.currentPage) {
                    0 -> {
                        weighStationMap.clearSelection()
                    }
                    1 -> {
                        parkingMap.clearSelection()
                    }
                    2 -> {
                        fuelMap.clearSelection()
                    }
                }

                googleMapInit.showControls()
            }
        })

        googleMapInit.applyNightMapStyle()

        // The places finished loading before the map was ready, so the data handler is run now
        // with its own key.
        if (mapDataPending) {
            onDataObtainFinishedEvent(dataObtainFinishedEvent)
        }
    }

    private fun updateMapsForModes(oldPage: Int, newPage: Int): Unit {
        // Leaving a tab hides its markers, binds its click listener and hands its list to the
        // chooser. Then the new tab's markers are shown. Example: going from parking (1) to diesel
        // (2) hides parkingMap, binds it to open parking cards and shows fuelMap.
        if (newPage == oldPage) {
            return
        }
        if (oldPage == PlaceCard.weightStationTab) {
            weighStationMap.hideMarkers()
            weighStationMap.bindMarkerClickListener(object : MarkerSelectListener {
                override fun onMarkerSelected(markerInfo: SyncState) {
                    placeQuery = formatEventKey(weighStationLabel, markerInfo.placeId!!)
                    showPoiCard(markerInfo, weighStationPois)
                }
            })
            placesChooseCardView.updateWeighStationMarkers(weighStationPois, weighStationMap.baseGoogleMap)
        } else if (oldPage == PlaceCard.parkingTab) {
            parkingMap.hideMarkers()
            parkingMap.setMarkerSelectListener(object : MarkerSelectListener {
                override fun onMarkerSelected(markerInfo: SyncState) {
                    placeQuery = formatEventKey(parkingLabel, markerInfo.placeId!!)
                    showPoiCard(markerInfo, parkingPois)
                }
            })
            placesChooseCardView.updateParkingMarkers(parkingPois, parkingMap.baseGoogleMap)
        } else if (oldPage == PlaceCard.dieselTab) {
            fuelMap.hideMarkers()
            fuelMap.bindMarkerClickListener(object : MarkerSelectListener {
                override fun onMarkerSelected(markerInfo: SyncState) {
                    placeQuery = formatEventKey(fuelLabel, markerInfo.placeId!!)
                    showPoiCard(markerInfo, fuelPois)
                }
            })
            placesChooseCardView.updateDieselMarkers(fuelPois, fuelMap.baseGoogleMap)
        }

        if (newPage == PlaceCard.weightStationTab) {
            weighStationMap.showMarkers()
        } else if (newPage == PlaceCard.parkingTab) {
            parkingMap.showMarkers()
        } else if (newPage == PlaceCard.dieselTab) {
            fuelMap.showMarkers()
        }
    }

    private fun showPoiCard(markerInfo: SyncState, pois: List<Place>): Unit {
        // The card starts with an empty status list. Statuses, the review count and the diesel
        // price are filled in later by the event handlers.
        MapActionRegistry.INSTANCE.runMapsAction05()

        // The marker's index points into pois, so pois must be the list that the same manager was
        // initialized with.
        val poiIndex = markerInfo.index!!
        val parkingType = markerInfo.parkingType

        val parkingStatuses = ArrayList<com.solnonia.vtlib.poi.parking.ParkingResult>()
        val place = pois[poiIndex]
        val f = 0.0
        val fuelPrice = FuelPrice(-1, f, "123")

        val poi = PoiData(place, fuelPrice, parkingStatuses, -1, 0, currentLatLng)

        // The first selection hides the chooser card and shows the map controls.
        if (firstShow) {
            placeCard.visibility = View.INVISIBLE
            firstShow = false
            googleMapInit.showControls()
            MapActionRegistry.INSTANCE.runMapsAction07()
        }

        // A collapsed card is opened with showPoi, while an expanded one is rebound in place.
        if (!poiCardView.isExpanded) {
            poiCardView.showPoi(poi, fragmentManager!!, placesChooseCardView.currentPage)
        } else {
            poiCardView.bindPoi(poi, fragmentManager!!)
        }

        // The response key ends with the review suffix, which onReviewParkObtainFinishedEvent
        // matches against placeQuery.
        poiCardView.requestReview(eventBus, markerInfo.placeId!!, placeQuery + reviewParkSuffix)

        // History is requested for weigh stations (0) and fuel (2). Parking (1) gets its statuses
        // from the review response.
        when (placesChooseCardView.currentPage) {
            0 -> {
                poiCardView.requestPlaceHistory(eventBus, markerInfo.placeId!!, placeQuery + historySuffix)
            }
            2 -> {
                poiCardView.requestPlaceHistory(eventBus, markerInfo.placeId!!, placeQuery + historySuffix)
                if (poiList != null) {
                    poiCardView.setDieselPrice(poiList!!.firstOrNull { it.id == place.id }?.price ?: 0.0)
                    poiPending = false
                } else {
                    // Prices not loaded yet; shown when the fuel price event arrives
                    poiPending = true
                    selectedPoiIndex = poiIndex
                }
            }
        }

        // The marker position is saved so a later configuration change can focus on it again.
        googleMapInit.focusOnMarker(LatLng(pois[poiIndex].latitude, pois[poiIndex].longitude), itemLayoutContainer)
        currentMarkerLatLng = LatLng(pois[poiIndex].latitude, pois[poiIndex].longitude)
        cardShown = true
    }

    private fun formatEventKey(name: String, uid: Long): String {
        // Example: ("parking", 42) gives "parking 42".
        return name + " " + uid
    }

    /**
     * The public getters expose the private constants. The caps are 30 parking places, 20 fuel
     * places and 20 weigh stations.
     */
    companion object {
        private const val PARKING_STATUS_SUCCESS = "parking status success"
        private const val HISTORY_SUCCESS = "history success"
        private const val WEIGHT_SUCCESS = "weight success"
        private const val REVIEW_PARK_SUCCESS = "review_park success"
        private const val WEIGH_STATION = "weigh station"
        private const val FUEL = "fuel"
        private const val PARKING = "parking"
        /**
         * Both suffixes start with a space, so "parking 42" + " review park" gives "parking 42
         * review park".
         */
        private const val REVIEW_PARK = " review park"
        private const val HISTORY = " history"
        private const val DATA_OBTAIN_FINISHED = "data obtain finished"

        private const val MAX_PARKING_POIS = 30

        private const val MAX_FUEL_POIS = 20

        private const val MAX_WEIGH_STATIONS = 20

        val dataObtainFinishedEvent: String
            get() = DATA_OBTAIN_FINISHED
        val maxFuelPois: Int
            get() = MAX_FUEL_POIS
        val maxParkingPois: Int
            get() = MAX_PARKING_POIS
        val maxWeighStations: Int
            get() = MAX_WEIGH_STATIONS
        val parkingStatusEvent: String
            get() = PARKING_STATUS_SUCCESS
        val weighStationEvent: String
            get() = WEIGHT_SUCCESS
        val weighStationLabel: String
            get() = WEIGH_STATION
        val fuelLabel: String
            get() = FUEL
        val parkingLabel: String
            get() = PARKING
        val reviewParkSuffix: String
            get() = REVIEW_PARK
        val historySuffix: String
            get() = HISTORY
    }
}
