package com.solnonia.model.impl;

/**
 * What the vehicle carries; the US limits differ for property and passenger carriers. Stored by name().
 */
public enum Cargo {
    PROPERTY,
    PASSENGER
}
