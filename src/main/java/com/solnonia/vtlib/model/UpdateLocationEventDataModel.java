/*
 * Public-field holder for a location string and its start and end times.
 */
package com.solnonia.vtlib.model;

import org.joda.time.DateTime;

public class UpdateLocationEventDataModel {
    public DateTime startLocationTime;
    public DateTime endLocationTime;
    public String locationString;
}
