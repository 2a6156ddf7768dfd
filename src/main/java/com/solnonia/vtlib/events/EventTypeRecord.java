/*
 * Keeps a single EventType reference that the constructor sets once.
 */
package com.solnonia.vtlib.events;

import com.solnonia.model.impl.EventType;

public class EventTypeRecord {

	private final EventType eventType;

	public EventTypeRecord(EventType eventType) {
		this.eventType = eventType;
	}

}
