/*
 * Holds a latitude and longitude as public, mutable doubles that the constructor fills in.
 */
package com.solnonia.vtlib.util;

/** A pair of coordinates. */
public class GeoPoint {

    public double latitude;
    public double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
