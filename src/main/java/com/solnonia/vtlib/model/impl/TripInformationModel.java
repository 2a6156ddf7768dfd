/*
 * Read-only holder of a trip's date, state, odometer readings and distance. Nothing in the class
 * assigns the fields, so they keep null or 0.0 unless filled some other way, and distance is
 * stored rather than derived from the odometers.
 */
package com.solnonia.vtlib.model.impl;

public class TripInformationModel extends Model {

    private String date;
    private String state;
    private double startOdometer;
    private double endOdometer;
    private double distance;

    public String getDate() {
        return date;
    }

    public String getState() {
        return state;
    }

    public double getStartOdometer() {
        return startOdometer;
    }

    public double getEndOdometer() {
        return endOdometer;
    }

    public double getDistance() {
        return distance;
    }
}
