/*
 * Plain holder of public fields for mobile and ELD coordinates, distances, a VIN, a GPS source and
 * an ELD block flag; it has no methods.
 */
package com.solnonia.vtlib.model;

public class TestLocationEventDataModel {
    private static final String TAG = "TestLocationEventDataModel";

    public double totalDistance;
    public double distance;
    public double mobileLan;
    public double mobileLon;
    public double eldLan;
    public double eldLon;
    public String vbusVin;
    public int eldLiveEvent;
    public String gpsSrouce;
    public boolean isEldBlock;
    public double totalMobileDistance;
}
