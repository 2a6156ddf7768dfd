package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 3 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart3 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Phoenix", "US", "AZ", DateTimeZone.forID("America/Phoenix"), 33.4484, -112.074));
        locations.add(new GeoLocation("Salt Lake City", "US", "UT", DateTimeZone.forID("America/Denver"), 40.7608, -111.891));
        locations.add(new GeoLocation("Albuquerque", "US", "NM", DateTimeZone.forID("America/Denver"), 35.0844, -106.6504));
        return locations;
    }
}
