package com.solnonia.vtlib.geofence;

public class GeofenceManager {
}
