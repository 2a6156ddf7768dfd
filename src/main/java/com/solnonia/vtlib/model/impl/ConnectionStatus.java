/*
 * Lists device connection states, with predicates that treat CONNECTING, DEVICE_FOUND,
 * DATA_RECEIVED and GPS_ACQUIRED as an ordered progression.
 */
package com.solnonia.vtlib.model.impl;

public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    DEVICE_FOUND,
    DATA_RECEIVED,
    GPS_ACQUIRED;

    public boolean isDisconnected() {
        return this == DISCONNECTED;
    }

    /**
     * The chained calls define the order, not the ordinals; CONNECTED and DISCONNECTED both return
     * false here.
     */
    public boolean isConnectingOrLater() {
        return (this == CONNECTING) || isDeviceFoundOrLater();
    }

    public boolean isConnected() {
        return this == CONNECTED;
    }

    public boolean isDeviceFoundOrLater() {
        return (this == DEVICE_FOUND) || isDataReceivedOrLater();
    }

    public boolean isDataReceivedOrLater() {
        return (this == DATA_RECEIVED) || isGpsAcquired();
    }

    public boolean isGpsAcquired() {
        return this == GPS_ACQUIRED;
    }
}
