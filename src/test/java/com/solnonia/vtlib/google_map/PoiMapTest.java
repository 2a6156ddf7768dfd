package com.solnonia.vtlib.google_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.google_map.places_card.PlacesCardView;
import com.solnonia.vtlib.poi.map.BaseGoogleMap;
import com.solnonia.vtlib.poi.place.PlaceCategory;
import com.solnonia.vtlib.poi.place.PlacesDbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.gmaps.StandInGoogleMap;

/** The truck map from the drawer, with the places, prices and statuses of the backend's place endpoints. */
@RunWith(RobolectricTestRunner.class)
public class PoiMapTest {

    /** The drawer's Map entry opens the map; the places synced from the server stand on it as markers. */
    private static MapActivity openMap(LoggedInDriver driver) throws Exception {
        PlacesDbManager.INSTANCE.syncWithServer(); // as the application's start does for the signed-in driver
        Activity dashboard = driver.openDashboardWithVehicle().get();
        ListView drawer = dashboard.findViewById(R.id.navigation_items);
        String entry = dashboard.getResources().getStringArray(R.array.nav_drawer_items)[24];
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View item = drawer.getAdapter().getView(i, null, drawer);
            if (LoggedInDriver.texts(item).contains(entry)) drawer.performItemClick(item, i, 0);
        }
        return Robolectric.buildActivity(MapActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    private static Marker at(StandInGoogleMap google, double lat, double lng, int version) {
        for (Marker m : google.markers) {
            if (m.getPosition().equals(new LatLng(lat, lng)) && m.getTag() != null && ((SyncState) m.getTag()).getMarkerType() == version) return m;
        }
        return null;
    }

    @Test
    public void placesFromTheServerBecomeMarkers() throws Exception {
        StandInGoogleMap google = StandInGoogleMap.install();
        try (LoggedInDriver driver = new LoggedInDriver()) {
            openMap(driver);
            LoggedInDriver.waitFor(() -> at(google, 40.05, -100.02, 1) != null);
            // the truck stop: a fuel marker with its price, and a parking marker with its status (some spots: yellow)
            assertEquals(3.459, ((SyncState) at(google, 40.05, -100.02, 1).getTag()).getPrice(), 0.0001);
            assertTrue(at(google, 40.05, -100.02, 4).isVisible());
            assertEquals(3.199, ((SyncState) at(google, 40.2, -100.1, 1).getTag()).getPrice(), 0.0001);
            // the open weigh station
            assertTrue(at(google, 40.01, -100.0, 7) != null);
        }
    }

    /** On the diesel tab, a tapped truck stop's card shows its diesel price, its last parking status and its review count. */
    @Test
    public void placeCardShowsPriceParkingStatusAndReviews() throws Exception {
        StandInGoogleMap google = StandInGoogleMap.install();
        try (LoggedInDriver driver = new LoggedInDriver()) {
            MapActivity map = openMap(driver);
            LoggedInDriver.waitFor(() -> at(google, 40.05, -100.02, 1) != null);
            map.findViewById(R.id.btn_diesel_prices).performClick();
            google.tap(at(google, 40.05, -100.02, 1));
            TextView reviews = map.findViewById(R.id.tv_reviews);
            LoggedInDriver.waitFor(() -> reviews.getVisibility() == View.VISIBLE);
            LoggedInDriver.settle();
            assertEquals("Plains Travel Center", ((TextView) map.findViewById(R.id.tv_title)).getText().toString());
            assertEquals("DIESEL PRICES ： 3.46", ((TextView) map.findViewById(R.id.tv_price)).getText().toString());
            assertEquals("7 Reviews", reviews.getText().toString());
            assertTrue(LoggedInDriver.texts(map.findViewById(R.id.ll_parking_status_wrapper)).contains("SOME SPOTS"));
        }
    }

    /** The card's price is the tapped place's own, whatever order the server answers the prices in. */
    @Test
    public void placeCardShowsThePriceOfItsOwnPlace() throws Exception {
        StandInGoogleMap google = StandInGoogleMap.install();
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // at the fuel station: it is nearer than the truck stop, whose price the server lists first
            driver.sessions.setMobileDeviceGps(new com.solnonia.vtlib.services.gps.GpsLocationInfo(
                    new com.solnonia.vtlib.services.gps.GpsFix(40.19, -100.1, com.solnonia.model.impl.GpsSource.MOBILE_DEVICE,
                            org.joda.time.DateTime.now(), 0, 5), 0.0, false));
            MapActivity map = openMap(driver);
            LoggedInDriver.waitFor(() -> at(google, 40.2, -100.1, 1) != null);
            map.findViewById(R.id.btn_diesel_prices).performClick();
            google.tap(at(google, 40.2, -100.1, 1));
            LoggedInDriver.settle();
            assertEquals("DIESEL PRICES ： 3.20", ((TextView) map.findViewById(R.id.tv_price)).getText().toString());
        }
    }

    /** A place that the back office changes after its rating was synced keeps that rating on its card. */
    @Test
    public void aChangedPlaceKeepsItsRating() throws Exception {
        StandInGoogleMap google = StandInGoogleMap.install();
        try (LoggedInDriver driver = new LoggedInDriver()) {
            PlacesDbManager.INSTANCE.syncWithServer(); // the truck stop and its 4.5 rating
            JsonObject stop = driver.server.getRecords("api/update_places").stream().filter(p -> p.get("id").getAsLong() == 11).findFirst().get().deepCopy();
            stop.addProperty("updated_at", "2020-01-06T00:00:00.000Z"); // sent again, its rating not
            driver.server.putRecord("api/update_places", stop);
            MapActivity map = openMap(driver);
            LoggedInDriver.waitFor(() -> at(google, 40.05, -100.02, 1) != null);
            map.findViewById(R.id.btn_diesel_prices).performClick();
            google.tap(at(google, 40.05, -100.02, 1));
            LoggedInDriver.settle();
            assertEquals("4.5", ((TextView) map.findViewById(R.id.tv_score)).getText().toString());
        }
    }

    /** Tapping the TA / Petro button hides the Petro stops, and the card reports TA and Petro hidden, not Pilot and Flying J. */
    @Test
    public void theTaPetroButtonHidesTaAndPetro() throws Exception {
        StandInGoogleMap google = StandInGoogleMap.install();
        try (LoggedInDriver driver = new LoggedInDriver()) {
            JsonObject petro = driver.server.getRecords("api/update_places").get(0).deepCopy();
            petro.addProperty("id", 14);
            petro.addProperty("sid", 4); // a Petro stop
            petro.getAsJsonObject("location").addProperty("lat", 40.06);
            petro.addProperty("updated_at", "2020-01-07T00:00:00.000Z"); // after the places this class's other tests send
            driver.server.putRecord("api/update_places", petro);
            MapActivity map = openMap(driver);
            LoggedInDriver.waitFor(() -> at(google, 40.06, -100.02, 2) != null); // its parking marker, gray: no status
            map.findViewById(R.id.tv_ta_petro).performClick();
            LoggedInDriver.settle();
            assertFalse(at(google, 40.06, -100.02, 2).isVisible());

            // the card the parking tab builds, its TA / Petro button tapped
            PlacesCardView card = new PlacesCardView(map.getLayoutInflater().inflate(R.layout.view_parking_availbility, null), map);
            card.bindData(java.util.Collections.emptyList(), new BaseGoogleMap(google.map));
            card.getView().findViewById(R.id.tv_ta_petro).performClick();
            LoggedInDriver.settle();
            assertTrue(card.matchesType(PlaceCategory.petro));
            assertFalse(card.matchesType(PlaceCategory.flyingj));
        }
    }
}
