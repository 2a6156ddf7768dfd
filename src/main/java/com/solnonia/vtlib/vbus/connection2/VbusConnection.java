/*
 * Contract for a vehicle-bus connection: start, stop and dispose it, observe its VbusData stream,
 * and set a connecting-state listener.
 */
package com.solnonia.vtlib.vbus.connection2;

import com.solnonia.vtlib.model.impl.VbusData;

public interface VbusConnection {

    String getDeviceName();

    void start();

    void stop();

    void notifyConnected(String message);

    io.reactivex.Observable<VbusData> observeData();

    int getHysteresisCount();

    void setListener(BaseConnection.ConnectingListener stateListener);

    void dispose();
}
