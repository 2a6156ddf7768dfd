package com.solnonia.vtlib.model;

/**
 * A named place with its coordinates.
 */
public interface IGeoLocation {

    String getName();
    String getState();
    double getLatitude();
    double getLongitude();
}
