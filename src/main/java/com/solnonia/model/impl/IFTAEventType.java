/*
 * Lists IFTA telemetry event kinds, each paired with a lower-camel-case type name such as
 * tripStart for TripStart.
 */
package com.solnonia.model.impl;

public enum IFTAEventType {
    IFTA("ifta"),
    PowerOn("powerOn"),
    PowerOff("powerOff"),
    TripStart("tripStart"),
    TripStop("tripStop"),
    EngineOn("engineOn"),
    EngineOff("engineOff"),
    Acceleration("acceleration"),
    Braking("braking"),
    Cornering("cornering");

    private String typeName;

    IFTAEventType(String typeName) {
        this.typeName = typeName;
    }
}
