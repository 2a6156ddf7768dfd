package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 2 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart2 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Sacramento", "US", "CA", DateTimeZone.forID("America/Los_Angeles"), 38.5816, -121.4944));
        locations.add(new GeoLocation("Los Angeles", "US", "CA", DateTimeZone.forID("America/Los_Angeles"), 34.0522, -118.2437));
        locations.add(new GeoLocation("Reno", "US", "NV", DateTimeZone.forID("America/Los_Angeles"), 39.5296, -119.8138));
        return locations;
    }
}
