package com.solnonia.geo;

import com.solnonia.vtlib.model.impl.GeoLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Part 11 of the places NearestLocation indexes: a few reference places, name, country, state,
 * time zone and position each.
 */
final class LocationDataPart11 {

    static List<GeoLocation> places() {
        List<GeoLocation> locations = new ArrayList<>();
        locations.add(new GeoLocation("Winnipeg", "CA", "MB", DateTimeZone.forID("America/Winnipeg"), 49.8951, -97.1384));
        locations.add(new GeoLocation("Calgary", "CA", "AB", DateTimeZone.forID("America/Edmonton"), 51.0447, -114.0719));
        locations.add(new GeoLocation("Vancouver", "CA", "BC", DateTimeZone.forID("America/Vancouver"), 49.2827, -123.1207));
        return locations;
    }
}
