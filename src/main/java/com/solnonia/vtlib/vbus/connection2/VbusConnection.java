package com.solnonia.vtlib.vbus.connection2;

import com.solnonia.vtlib.model.impl.VbusData;

/**
 * Common contract for every vehicle bus transport: lifecycle, outgoing messages and the incoming
 * data stream.
 */
public interface VbusConnection {

    String getDeviceName();

    void start();

    void stop();

    void sendMessage(String message);

    io.reactivex.Observable<VbusData> observeData();

    int getConnectionState();

    void setListener(BaseConnection.ConnectingListener stateListener);

    void close2();
}
