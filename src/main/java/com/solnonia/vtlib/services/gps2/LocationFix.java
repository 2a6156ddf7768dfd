/*
 * Value object pairing a location, how the locating attempt ended and the Fact built from it; the
 * location may be null after a timeout, and the fact has no getter.
 */
package com.solnonia.vtlib.services.gps2;

import android.location.Location;

import com.solnonia.vtlib.model.impl.Fact;

@SuppressWarnings("WeakerAccess")
public class LocationFix {

	private Location location;
	private LocationFinder.FixResult result;
	private Fact fact;

	public LocationFix(Location location, LocationFinder.FixResult result, Fact fact) {
		this.location = location;
		this.result = result;
		this.fact = fact;
	}

	public Location getLocation() {
		return location;
	}

	public LocationFinder.FixResult getResult() {
		return result;
	}
}
