/*
 * Callback for reporting a connection error and whether to reconnect.
 */
package com.solnonia.vtlib.vbus.connection2;

public interface ConnectionListener {

    void notifyError(String error, boolean reconnect);
}
