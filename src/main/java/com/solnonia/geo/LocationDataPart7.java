package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 7 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart7 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Chicago", "US", "IL", DateTimeZone.forID("America/Chicago"), 41.8781, -87.6298));
        locations.add(new GeoLocation("Detroit", "US", "MI", DateTimeZone.forID("America/Detroit"), 42.3314, -83.0458));
        locations.add(new GeoLocation("Indianapolis", "US", "IN", DateTimeZone.forID("America/Indiana/Indianapolis"), 39.7684, -86.1581));
        return locations;
    }
}
