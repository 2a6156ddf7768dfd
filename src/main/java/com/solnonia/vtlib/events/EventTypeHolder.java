/*
 * Stores one EventType reference, assigned once when the holder is constructed.
 */
package com.solnonia.vtlib.events;

import com.solnonia.model.impl.EventType;

public class EventTypeHolder {

	private final EventType eventType;

	public EventTypeHolder(EventType eventType) {
		this.eventType = eventType;
	}

}
