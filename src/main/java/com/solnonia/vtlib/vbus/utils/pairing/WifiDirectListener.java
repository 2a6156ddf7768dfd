/*
 * Callbacks that WifiDirectManager delivers for device, peer, connection and failure events;
 * onConnected carries the group owner's address.
 */
package com.solnonia.vtlib.vbus.utils.pairing;

import android.net.wifi.p2p.WifiP2pDevice;

import java.net.InetAddress;
import java.util.List;

public interface WifiDirectListener {

    void onThisDeviceChanged(WifiP2pDevice thisDevice);

    void onFailure(WifiDirectManager.FailureReason failureReason, String reason, Throwable cause);

    void onConnected(InetAddress serverAddress);

    void onPeersChanged(List<WifiP2pDevice> devices);

    void onDisconnected();
}
