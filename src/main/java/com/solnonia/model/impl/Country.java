package com.solnonia.model.impl;

/**
 * The two countries whose rules the logs follow. Stored by name().
 */
public enum Country {
    USA,
    Canada
}
