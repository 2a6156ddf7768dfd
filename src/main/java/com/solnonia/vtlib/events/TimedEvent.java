/*
 * Bundles a long timestamp, a Joda DateTime and an active flag in public, non-final fields that
 * any caller can read or overwrite after construction.
 */
package com.solnonia.vtlib.events;

import org.joda.time.DateTime;

public class TimedEvent {

	public TimedEvent(long timestamp, DateTime dateTime, boolean active) {
		this.timestamp = timestamp;
		this.dateTime = dateTime;
		this.active = active;
	}

	public long timestamp;

	public DateTime dateTime;

	public boolean active;

}
