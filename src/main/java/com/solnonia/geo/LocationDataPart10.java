package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 10 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart10 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Toronto", "CA", "ON", DateTimeZone.forID("America/Toronto"), 43.6532, -79.3832));
        locations.add(new GeoLocation("Montreal", "CA", "QC", DateTimeZone.forID("America/Toronto"), 45.5017, -73.5673));
        locations.add(new GeoLocation("Halifax", "CA", "NS", DateTimeZone.forID("America/Halifax"), 44.6488, -63.5752));
        return locations;
    }
}
