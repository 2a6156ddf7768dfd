/*
 * Pairs an event string with a Joda DateTime, both fixed at construction. Neither argument is
 * checked, so either getter returns null if null was passed in.
 */
package com.solnonia.vtlib.events;

import org.joda.time.DateTime;

public final class EventTime {
    private final String event;
    private final DateTime dateTime;
    
    public EventTime(String event, DateTime dateTime) {
        this.event = event;
        this.dateTime = dateTime;
    }
    
    public final String getEvent() {
        return this.event;
    }
    
    public final DateTime getDateTime() {
        return this.dateTime;
    }
}
