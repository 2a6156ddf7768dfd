/*
 * Declares the two lifecycle calls, start and stop, which take no arguments and return nothing.
 */
package com.solnonia.vtlib.vbus.valdelin;

public interface ConnectionLifecycle {
    void start();

    void stop();
}
