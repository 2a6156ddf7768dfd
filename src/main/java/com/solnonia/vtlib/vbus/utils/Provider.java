package com.solnonia.vtlib.vbus.utils;

/**
 * Interface class for retrieving values regardless of underlying type.
 * @param <T> type of the provided value
 */
public interface Provider<T> {
    /**
     * Returns the current value. BoundedValue implementations recompute it on every call.
     */
    T get();
}
