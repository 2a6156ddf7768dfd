package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 4 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart4 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Denver", "US", "CO", DateTimeZone.forID("America/Denver"), 39.7392, -104.9903));
        locations.add(new GeoLocation("Cheyenne", "US", "WY", DateTimeZone.forID("America/Denver"), 41.14, -104.8202));
        locations.add(new GeoLocation("Billings", "US", "MT", DateTimeZone.forID("America/Denver"), 45.7833, -108.5007));
        return locations;
    }
}
