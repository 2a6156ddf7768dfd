package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 8 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart8 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Atlanta", "US", "GA", DateTimeZone.forID("America/New_York"), 33.749, -84.388));
        locations.add(new GeoLocation("Nashville", "US", "TN", DateTimeZone.forID("America/Chicago"), 36.1627, -86.7816));
        locations.add(new GeoLocation("Jacksonville", "US", "FL", DateTimeZone.forID("America/New_York"), 30.3322, -81.6557));
        return locations;
    }
}
