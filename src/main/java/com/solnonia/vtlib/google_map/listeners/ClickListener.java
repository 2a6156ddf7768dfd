/*
 * Callback interface whose single method reports a click, carrying no arguments.
 */
package com.solnonia.vtlib.google_map.listeners;

public interface ClickListener {
    void onClick();
}
