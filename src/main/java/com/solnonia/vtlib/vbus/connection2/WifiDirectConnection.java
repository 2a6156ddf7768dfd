/*
 * Connects through a WifiDirectManager created in onStart. The base connect only sets CONNECTING,
 * and the manager reports the link through WifiDirectListener. onConnected builds a reader for the
 * given address and assigns it, which starts it. onDisconnected reports a failure with the dialog,
 * and the base class then schedules connect again. The peer, device and failure callbacks do
 * nothing.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.utils.pairing.WifiDirectListener;
import com.solnonia.vtlib.vbus.utils.pairing.WifiDirectManager;

import java.net.InetAddress;
import java.util.List;

public class WifiDirectConnection extends BaseConnection implements WifiDirectListener {
    private static final String TAG = "n";
    /**
     * Assigned in onStart. This class also registers itself as the manager's listener there.
     */
    private WifiDirectManager wifiDirectManager;

    WifiDirectConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper, AppPreferences devicePrefs, String deviceId,
            VbusReaderFactory factory) {
        super(selectedVehicle, userSession, deviceId, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, factory);
    }

    @Override protected void onStart() {
        // This is the only place wifiDirectManager is created, once, on the first start(). dispose
        // calls dispose on it.
        wifiDirectManager = new WifiDirectManager(getContext(), getAsset());
        wifiDirectManager.addListener(this);
    }

    @Override public void dispose() {
        super.dispose();
        Log.v(TAG, "Disposing of " + TAG);
        // The base dispose runs first, so the disconnect is recorded and the reader stopped before
        // the manager is released.
        wifiDirectManager.dispose();
    }

    /**
     * Each reported connection builds a new reader for the address and passes it to setLifecycle,
     * which starts it unless the connection is disposed.
     */
    @Override public void onConnected(InetAddress inetAddress) {
        setLifecycle(getReaderFactory().createWvaReader(inetAddress));
    }

    /**
     * The dialog flag is true. notifyError stops the reader and retries connect after two seconds.
     */
    @Override public void onDisconnected() {
        notifyError("Lost WVA Connection. Retrying...", true);
    }

    @Override public void onPeersChanged(List<WifiP2pDevice> peers) { /* stub */}

    @Override public void onThisDeviceChanged(WifiP2pDevice device) { /* stub */}

    @Override public void onFailure(
            WifiDirectManager.FailureReason reason, String message, Throwable exception) { /* stub */}
}
