package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 1 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart1 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Seattle", "US", "WA", DateTimeZone.forID("America/Los_Angeles"), 47.6062, -122.3321));
        locations.add(new GeoLocation("Portland", "US", "OR", DateTimeZone.forID("America/Los_Angeles"), 45.5152, -122.6784));
        locations.add(new GeoLocation("Boise", "US", "ID", DateTimeZone.forID("America/Boise"), 43.615, -116.2023));
        return locations;
    }
}
