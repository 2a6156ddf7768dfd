/*
 * Represents a named place as a JTS Point that also keeps its name, country, state, time zone and
 * coordinates.
 */
package com.solnonia.vtlib.model.impl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.impl.CoordinateArraySequenceFactory;
import com.solnonia.vtlib.model.IGeoLocation;

import org.joda.time.DateTimeZone;

public final class GeoLocation extends Point implements IGeoLocation {

    private final String name, country, state;
    private final DateTimeZone timeZone;
    private final double latitude, longitude;

    public GeoLocation(String name, String country, String state, DateTimeZone timeZone, double latitude, double longitude) {
        // The point's coordinate is (latitude, longitude), so for JTS x is the latitude and y the
        // longitude; getLatitude and getLongitude return the stored doubles instead of reading the
        // point.
        super(CoordinateArraySequenceFactory.instance().create(new Coordinate[] { new Coordinate(latitude, longitude) }), new GeometryFactory());
        this.name = name;
        this.country = country;
        this.state = state;
        this.timeZone = timeZone;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
