package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 5 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart5 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Dallas", "US", "TX", DateTimeZone.forID("America/Chicago"), 32.7767, -96.797));
        locations.add(new GeoLocation("Houston", "US", "TX", DateTimeZone.forID("America/Chicago"), 29.7604, -95.3698));
        locations.add(new GeoLocation("Oklahoma City", "US", "OK", DateTimeZone.forID("America/Chicago"), 35.4676, -97.5164));
        return locations;
    }
}
