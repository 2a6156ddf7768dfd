/*
 * Finds the Wi-Fi Direct peer whose MAC address matches the asset's, connects to it, and reports
 * device, peer, connection and failure events to registered listeners. The constructor opens a
 * channel and registers a broadcast receiver; a caller then starts discoverPeers. When discovery
 * stops or peers change, the receiver requests the peer list, which goes to listeners and, if an
 * asset was given, to handlePeerList, which may call connectToDevice. The connection broadcast
 * then sets connectionState, reports the group owner address or a disconnect, and restarts
 * discovery after a loss. dispose unregisters the receiver and drops pending retries.
 */
package com.solnonia.vtlib.vbus.utils.pairing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.preferences.AppPreferences;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import static android.net.wifi.p2p.WifiP2pManager.EXTRA_DISCOVERY_STATE;
import static android.net.wifi.p2p.WifiP2pManager.EXTRA_NETWORK_INFO;
import static android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_P2P_DEVICE;
import static android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_P2P_INFO;
import static android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_STATE;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_DISABLED;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_ENABLED;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION;

public class WifiDirectManager {

    private static final String TAG = "c";
    /**
     * A set, so adding the same listener twice has no effect; iteration works on a snapshot, so a
     * listener may add or remove listeners inside a callback.
     */
    private final CopyOnWriteArraySet<WifiDirectListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bound to the main looper; it runs the five-second retries of discovery and of channel setup,
     * and dispose clears everything queued on it.
     */
    private final Handler handler;
    /**
     * One shared instance so that onSuccess can cancel a retry queued by an earlier failure, since
     * removeCallbacks matches the same Runnable object.
     */
    private final Runnable discoverRunnable = this::discoverPeers;
    /**
     * May be null; then peer lists only reach listeners and no automatic connection is attempted.
     */
    private final IAsset asset;
    private Context context;
    private WifiP2pManager wifiP2pManager;
    private Channel channel;
    private WifiDirectReceiver receiver;
    private AppPreferences preferences = VtApplication.getInstance().getAppComponent().getAppPreferences();
    /**
     * Shared by every callback: PENDING_CONNECT is set before a connect request, CONNECTED only by
     * the connection broadcast, and DISCONNECTED on a refused request, a cancel, a group removal
     * or a lost link.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private WifiP2pDevice thisDevice;
    /**
     * These hold 0 before the first broadcast, then the last broadcast value, or -1 if the extra
     * was absent; handlePeerList reads both.
     */
    private int p2pState;
    private int discoveryState;
    private ChannelListener channelListener = new ChannelListener() {

        @Override
        public void onChannelDisconnected() {
            Toast.makeText(
                    context,
                    context.getString(AppResources.StringResources.error_channel_lost),
                    Toast.LENGTH_LONG)
                    .show();

            // The old channel is unusable, so a new one is created after five seconds; later calls
            // use the replaced field.
            connectionState = ConnectionState.DISCONNECTED;
            handler.postDelayed(() -> initializeChannel(), 5000);
        }
    };
    private PeerListListener peerListListener = new PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            Log.i(TAG, "onPeersAvailable");
            // Listeners get their own copy of the device list.
            notifyPeersChanged(new ArrayList<>(peers.getDeviceList()));
            if (asset != null) {
                handlePeerList(peers);
            }
        }
    };

    public WifiDirectManager(Context context, IAsset asset) {
        // The application context is kept so the manager holds no Activity; the receiver is
        // registered and unregistered on this same context.
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());

        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.asset = asset;

        receiver = new WifiDirectReceiver();

        // The channel is created before the receiver is registered because the receiver's handlers
        // pass it to requestPeers.
        initializeChannel();
        registerReceiver();
    }

    /**
     * Turns a device's status into a display label, with "Unknown" for any other value; the device
     * list adapter uses it.
     */
    public static String statusToString(WifiP2pDevice wifiP2pDevice) {
        switch (wifiP2pDevice.status) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }

    private void initializeChannel() {
        Log.i(TAG, "initializeChannel");
        // Passing channelListener means a lost channel is reported and rebuilt.
        channel = wifiP2pManager.initialize(context, Looper.getMainLooper(), channelListener);
    }

    public void addListener(WifiDirectListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WifiDirectListener listener) {
        listeners.remove(listener);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // Registered without a handler, so onReceive runs on the main thread, like the channel
        // callbacks.
        context.registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(receiver);

        // Leaving an active connection also removes the group and tells listeners; a pending
        // request is cancelled instead.
        if (connectionState == ConnectionState.CONNECTED) {
            disconnectFromDevice();
            notifyDisconnected();
            connectionState = ConnectionState.DISCONNECTED;
        } else if (connectionState == ConnectionState.PENDING_CONNECT) {
            cancelConnectionRequest();
        }
    }

    public void dispose() {
        Log.i(TAG, "Disposing of " + TAG);
        // The receiver is unregistered first so that any disconnect notice it sends still reaches
        // listeners before they are cleared.
        unregisterReceiver();
        // Drops any queued discovery retry and channel rebuild.
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public void discoverPeers() {
        Log.i(TAG, "discoverPeers");

        // Found peers do not come back through this listener; they arrive as broadcasts to
        // WifiDirectReceiver.
        wifiP2pManager.discoverPeers(channel, new ActionListener() {

            @Override
            public void onSuccess() {
                Log.i(TAG, "discoverPeers.onSuccess");
                // A successful start cancels any retry that is still queued.
                handler.removeCallbacks(discoverRunnable);
            }

            @Override
            public void onFailure(int reasonCode) {

                // The label is only for the log; other codes leave it empty.
                String error = "";
                if (reasonCode == WifiP2pManager.ERROR) {
                    error = "ERROR";
                } else if (reasonCode == WifiP2pManager.P2P_UNSUPPORTED) {
                    error = "P2P_UNSUPPORTED";
                } else if (reasonCode == WifiP2pManager.BUSY) {
                    error = "BUSY";
                }

                Log.i(TAG, "discoverPeers.onFailure reasonCode: " + reasonCode + " " + error);

                // An unsupported device is reported with no retry; other failures retry after five
                // seconds, but only while nothing is connected or pending.
                if (reasonCode == WifiP2pManager.P2P_UNSUPPORTED) {
                    notifyFailure(FailureReason.WIFI_DIRECT_NOT_SUPPORTED, "Wifi Direct is not supported", null);
                } else if (connectionState == ConnectionState.DISCONNECTED) {
                    handler.postDelayed(discoverRunnable, 5000);
                }
            }
        });
    }

    private void connectToDevice(WifiP2pDevice device, String pinCode) {
        Log.i(TAG, "connectToDevice");
        if (connectionState == ConnectionState.CONNECTED) {
            // Already connected, skipping call
            return;
        }

        // Set before the request so that handlePeerList, which acts only while DISCONNECTED, does
        // not start a second connection on the next peer list.
        connectionState = ConnectionState.PENDING_CONNECT;

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button setup is used when the peer supports it; otherwise the passed PIN, which is
        // the asset's, is entered by keypad.
        if (device.wpsPbcSupported()) {
            config.wps.setup = WpsInfo.PBC;
        } else {
            config.wps.setup = WpsInfo.KEYPAD;
            config.wps.pin = pinCode;
        }

        wifiP2pManager.connect(channel, config, new ActionListener() {

            @Override
            public void onSuccess() {
                // Success only means the request was accepted; the outcome comes through
                // WIFI_P2P_CONNECTION_CHANGED_ACTION.
                Log.i(TAG, "initiate connectToDevice.onSuccess");
            }

            @Override
            public void onFailure(int i) {
                Log.i(TAG, "initiate connectToDevice.onFailure");
                // A refused request returns to DISCONNECTED and restarts discovery, which can lead
                // to a new connect attempt.
                connectionState = ConnectionState.DISCONNECTED;
                discoverPeers();
            }
        });
    }

    public void cancelConnectionRequest() {
        Log.i(TAG, "cancelConnectionRequest");

        wifiP2pManager.cancelConnect(channel, new ActionListener() {

            @Override
            public void onFailure(int reason) {
                Log.i(TAG, "cancelConnectionRequest.onFailure  reasonCode:" + reason);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "cancelConnectionRequest.onSuccess");
                // The state changes only on success; after a failed cancel it stays
                // PENDING_CONNECT.
                connectionState = ConnectionState.DISCONNECTED;
            }
        });
    }

    private void disconnectFromDevice() {
        // With the keep-connection preference on, neither the group nor the stored groups are
        // removed, and connectionState is not changed here.
        if (preferences.isKeepWifiDirectConnection()) {
            return;
        }

        Log.i(TAG, "disconnectFromDevice");

        wifiP2pManager.removeGroup(channel, new ActionListener() {

            @Override
            public void onFailure(int reasonCode) {
                Log.i(TAG, "disconnectFromDevice.onFailure  reasonCode:" + reasonCode);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "disconnectFromDevice.onSuccess");
                // On success both the state and the listeners learn of the disconnect.
                connectionState = ConnectionState.DISCONNECTED;
                notifyDisconnected();
            }
        });

        // Runs right after the removeGroup request, without waiting for its result.
        deletePersistentGroups();
    }

    private void handlePeerList(WifiP2pDeviceList peers) {

        // Ignored while a connection is pending or up.
        if (connectionState == ConnectionState.DISCONNECTED) {
            boolean deviceFound = false;
            for (WifiP2pDevice devDisc : peers.getDeviceList()) {
                // MAC addresses are compared without regard to case, and the first match is used.
                if (devDisc.deviceAddress.equalsIgnoreCase(asset.getEldMacAddress())) {
                    connectToDevice(devDisc, asset.getEldPin());
                    deviceFound = true;
                    break;
                }
            }

            // A failure is reported only once discovery has stopped with P2P enabled, so a peer
            // list from a PEERS_CHANGED broadcast in mid-discovery that lacks the device raises
            // nothing.
            if (discoveryState == WIFI_P2P_DISCOVERY_STOPPED && p2pState == WIFI_P2P_STATE_ENABLED && !deviceFound) {
                Log.i(TAG, "Wifi Direct Device not reachable");
                notifyFailure(FailureReason.WIFI_DIRECT_DEVICE_NOT_REACHABLE, "Wifi Direct Device not reachable", null);
            }
        }
    }

    // Removes remembered groups through the hidden deletePersistentGroup API
    private void deletePersistentGroups() {

        try {
            // If no method of that name exists, nothing is deleted and no error is raised.
            Method[] methods = WifiP2pManager.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("deletePersistentGroup")) {
                    // Every network id from 0 to 31 is tried, with a null listener so no per-id
                    // result is reported; any exception stops the loop and is reported as an
                    // unknown error.
                    for (int netId = 0; netId < 32; netId++) {
                        method.invoke(wifiP2pManager, channel, netId, null);
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing wifi direct persistent groups", e);
            notifyFailure(FailureReason.WIFI_DIRECT_UNKNOWN_ERROR, "Error removing wifi direct persistent groups", e);
        }
    }

    /**
     * Each notify method logs, then calls every current listener in turn on the caller's thread.
     */
    private void notifyConnected(InetAddress serverAddress) {
        Log.i(TAG, "sendWifiP2pConnected");
        for (WifiDirectListener listener : listeners) {
            listener.onConnected(serverAddress);
        }
    }

    private void notifyDisconnected() {
        Log.i(TAG, "sendWifiP2pDisconnected");
        for (WifiDirectListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    private void notifyPeersChanged(List<WifiP2pDevice> devices) {
        Log.i(TAG, "sendWifiP2pPeersChanged");
        for (WifiDirectListener listener : listeners) {
            listener.onPeersChanged(devices);
        }
    }

    private void notifyThisDeviceChanged() {
        Log.i(TAG, "sendWifiP2pMyDeviceChanged");
        for (WifiDirectListener listener : listeners) {
            listener.onThisDeviceChanged(thisDevice);
        }
    }

    private void notifyFailure(FailureReason failureReason, String reason, Throwable cause) {
        Log.i(TAG, "sendWifiP2pFailure");
        for (WifiDirectListener listener : listeners) {
            listener.onFailure(failureReason, reason, cause);
        }
    }

    /**
     * Passed to onFailure; WIFI_DIRECT_CONNECTION_FAILED comes from a pending connect that ended,
     * and WIFI_DIRECT_DEVICE_NOT_REACHABLE comes from handlePeerList.
     */
    public enum FailureReason {
        WIFI_DIRECT_UNKNOWN_ERROR,
        WIFI_DIRECT_NOT_SUPPORTED,
        WIFI_DIRECT_DISABLED,
        WIFI_DIRECT_DEVICE_NOT_REACHABLE,
        WIFI_DIRECT_CONNECTION_FAILED;
    }

    private enum ConnectionState {
        CONNECTED,
        PENDING_CONNECT,
        DISCONNECTED;
    }

    /**
     * Turns system Wi-Fi Direct broadcasts into changes of the shared state and calls to
     * listeners.
     */
    private class WifiDirectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WIFI_P2P_STATE_CHANGED_ACTION:
                    p2pState = intent.getIntExtra(EXTRA_WIFI_STATE, -1);
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_STATE_CHANGED_ACTION state:" + p2pState);
                    // Disabling is reported; enabling only updates p2pState.
                    if (p2pState == WIFI_P2P_STATE_DISABLED) {
                        notifyFailure(FailureReason.WIFI_DIRECT_DISABLED, "Wifi direct disabled", null);
                    }
                    break;

                case WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                    int oldDiscoveryState = discoveryState;
                    discoveryState = intent.getIntExtra(EXTRA_DISCOVERY_STATE, -1);
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_DISCOVERY_CHANGED_ACTION state:" + discoveryState);
                    // Peers are requested when discovery goes from started to stopped, so
                    // handlePeerList sees the stopped state and can report an unreachable device.
                    if (oldDiscoveryState == WIFI_P2P_DISCOVERY_STARTED && discoveryState == WIFI_P2P_DISCOVERY_STOPPED) {
                        wifiP2pManager.requestPeers(channel, peerListListener);
                    }
                    break;

                case WIFI_P2P_PEERS_CHANGED_ACTION:
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_PEERS_CHANGED_ACTION");
                    // Each peer change also fetches the list, so matching can happen while
                    // discovery is still running.
                    wifiP2pManager.requestPeers(channel, peerListListener);
                    break;

                case WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_CONNECTION_CHANGED_ACTION");
                    NetworkInfo networkInfo = intent.getParcelableExtra(EXTRA_NETWORK_INFO);
                    if (networkInfo.isConnected()) {
                        Log.i(TAG, "P2P connection changed: connected");
                        // The group owner's address is handed to listeners as serverAddress.
                        connectionState = ConnectionState.CONNECTED;
                        WifiP2pInfo p2pInfo = intent.getParcelableExtra(EXTRA_WIFI_P2P_INFO);
                        notifyConnected(p2pInfo.groupOwnerAddress);
                    } else {
                        Log.i(TAG, "P2P connection changed: disconnected");
                        // Listeners hear of a disconnect only if a link was up, and of a failure
                        // only if a connect was pending; in every case discovery restarts.
                        if (connectionState == ConnectionState.CONNECTED) {
                            notifyDisconnected();
                        }
                        if (connectionState == ConnectionState.PENDING_CONNECT) {
                            notifyFailure(FailureReason.WIFI_DIRECT_CONNECTION_FAILED, "Connection Failure", null);
                        }
                        connectionState = ConnectionState.DISCONNECTED;
                        discoverPeers();
                    }
                    break;

                case WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                    Log.i(TAG, "WiFiDirectBroadcastReceiver.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
                    thisDevice = intent.getParcelableExtra(EXTRA_WIFI_P2P_DEVICE);
                    notifyThisDeviceChanged();
                    break;
            }
        }
    }
}
