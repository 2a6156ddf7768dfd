package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 9 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart9 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("New York", "US", "NY", DateTimeZone.forID("America/New_York"), 40.7128, -74.006));
        locations.add(new GeoLocation("Philadelphia", "US", "PA", DateTimeZone.forID("America/New_York"), 39.9526, -75.1652));
        locations.add(new GeoLocation("Boston", "US", "MA", DateTimeZone.forID("America/New_York"), 42.3601, -71.0589));
        return locations;
    }
}
