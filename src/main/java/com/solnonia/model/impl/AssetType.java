package com.solnonia.model.impl;

/**
 * Kind of asset. Stored and sent by name(); User is not offered when creating equipment.
 */
public enum AssetType {
    Vehicle,
    Trailer,
    User
}
