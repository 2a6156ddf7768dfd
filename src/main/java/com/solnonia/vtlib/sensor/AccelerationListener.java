package com.solnonia.vtlib.sensor;

/**
 * Receives acceleration on three axes; GForceMonitor passes values with the gravity estimate
 * already subtracted.
 */
public interface AccelerationListener {
    /**
     * Called when acceleration data is updated.
     */
    void onAcceleration(float x, float y, float z);
}
