package com.solnonia.model.impl;

/**
 * Sync state of a local record: NONE when it matches the server, DIRTY when it has changes to
 * send, DELETING when its deletion is still to be sent. Stored by name().
 */
public enum RestState {
    NONE,
    DIRTY,
    DELETING
}
