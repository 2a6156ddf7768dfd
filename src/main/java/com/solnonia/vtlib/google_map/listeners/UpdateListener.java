/*
 * Callback whose single method, with no arguments, signals that an update occurred.
 */
package com.solnonia.vtlib.google_map.listeners;

public interface UpdateListener {
    void onUpdate();
}
