package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 6 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart6 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Kansas City", "US", "MO", DateTimeZone.forID("America/Chicago"), 39.0997, -94.5786));
        locations.add(new GeoLocation("Omaha", "US", "NE", DateTimeZone.forID("America/Chicago"), 41.2565, -95.9345));
        locations.add(new GeoLocation("Minneapolis", "US", "MN", DateTimeZone.forID("America/Chicago"), 44.9778, -93.265));
        return locations;
    }
}
