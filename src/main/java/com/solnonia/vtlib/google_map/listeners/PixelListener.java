/*
 * Callback that reports a changed pixel range as start and end values.
 */
package com.solnonia.vtlib.google_map.listeners;

public interface PixelListener {
    void onPixelChanged(int startPx, int endPx);
}
