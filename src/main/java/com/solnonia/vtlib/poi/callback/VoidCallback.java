/*
 * Signals that an action has finished, without passing any result.
 */
package com.solnonia.vtlib.poi.callback;

public interface VoidCallback {
    void onComplete();
}
