package com.solnonia.vtlib.model.impl;

/**
 * Severity of a defective inspection point, lowest first. Stored and sent by name().
 */
public enum DvirPointSeverity {
    LOW,
    MEDIUM,
    HIGH
}
