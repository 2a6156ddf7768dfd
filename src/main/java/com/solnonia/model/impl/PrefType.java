package com.solnonia.model.impl;

/**
 * Type of the value a user preference holds as text. Stored by name().
 */
public enum PrefType {
    STRING_PREF,
    BOOL_PREF,
    INT_PREF,
    LONG_PREF
}
