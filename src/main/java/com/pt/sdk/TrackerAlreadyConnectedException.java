package com.pt.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Thrown by connect() while the link to another tracker waits to come back.
 */
public class TrackerAlreadyConnectedException extends Exception {
    public final BluetoothDevice mDevice;

    public TrackerAlreadyConnectedException(BluetoothDevice device) {
        super("Tracker already connected: " + (device != null ? device.getAddress() : null));
        mDevice = device;
    }
}
