package com.solnonia.vtlib.services.gps2;

import android.location.Location;

import org.joda.time.Duration;

/**
 * The same delay for every location, including none after a timeout.
 */
class DefaultIntervalPolicy implements TrackingService.IntervalPolicy {
	private Duration interval;

	@Override
	public void setInterval(Duration interval) {
		this.interval = interval;
	}

	@Override
	public Duration intervalFor(Location location) {
		return interval;
	}
}
