/*
 * Joins the asset's ELD Wi-Fi network, then opens a TCP socket to the host address from
 * preferences and hands a socket-backed Lytx reader to setLifecycle. If the active network already
 * matches the SSID, the socket opens at once. Otherwise a connectivity receiver is registered and
 * a WPA network is added and enabled, and the receiver opens the socket once that network is up.
 * The ssid field is shared by connect() and the receiver, and dispose() removes the receiver if it
 * is still registered.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.connection.SocketConnection;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LytxWifiConnector extends BaseConnection  {
	private static final String TAG = "w";
	private static final byte[] KEY_BYTES = new byte[0];
	
    /**
     * Set on each connect() from the asset and matched by the receiver.
     */
    private String ssid;
	
    /**
     * Unregisters itself before posting, so one registration leads to one socket attempt, and the
     * blocking open runs via getHandler() rather than inside onReceive.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getExtraInfo() != null
                    && info.getExtraInfo().replace("\"", "").equals(ssid)) {
                getContext().unregisterReceiver(wifiStateReceiver);
                getHandler().post(() -> connectToLytx(info));
            }
		}
	};
    
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;


    @SuppressLint("WifiManagerLeak")
    LytxWifiConnector(IAsset selectedVehicle,
                      IUserSession userSession,
                      Handler workerHandler,
                      DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
                      EldMalfunctionDao eldMalfunctionDbHelper,
                      AppPreferences devicePrefs,
                      String managerName,
                      VbusReaderFactory dataReaderFactory) {
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);

        connectivityManager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Create sha256 sum of a fixed salt followed by the string and return that sum as hex string
     *
     * @param input
     *            String
     * @return hex string
     */
    public static String sha256Hex(String input) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No such algorithm: SHA-256");
        }

        String context = "SALT_PLACEHOLDER";
        String plaintext = context.concat(input);
        // getBytes() uses the platform default charset; the 32-byte digest becomes 64 lowercase
        // hex characters.
        digest.update(plaintext.getBytes());
        
        return toHex(digest.digest());
    }

    /**
     * Convert byte array to hex string
     *
     * @param bytes
     *            bytes to convert
     * @return hex string
     */
    private static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps the signed byte to 0..255 before splitting it into nibbles;
            // e.g. byte -1 gives 255, written "ff", and 0x0A gives "0a".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    @Override
	protected void connect() {
		super.connect();
        ssid = getAsset().getEldWifiSsid();
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Quotes in the extra info are stripped before comparing, so a quoted "lytx_er_A1" matches
        // an ssid of lytx_er_A1; a null extra info never matches.
        if (info != null && info.isConnected() && info.getExtraInfo() != null
                && info.getExtraInfo().replace("\"", "").equals(ssid)) {
            connectToLytx(info);
        } else {
            // Registered before the network is added, so a connection that completes quickly is
            // still seen.
            getContext().registerReceiver(wifiStateReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = String.format("\"%s\"", ssid);
            configuration.preSharedKey = String.format("\"%s\"", "PASSWORD_PLACEHOLDER");
            try {
                // Drops the first eight characters without checking them, e.g. lytx_er_A1 hashes
                // A1, and stores the hex unquoted; a null or shorter SSID throws here and the
                // quoted key above stays.
                configuration.preSharedKey = sha256Hex(ssid.substring("lytx_er_".length()));
            } catch (Exception e) {
                // do nothing..
            }
            configuration.status = WifiConfiguration.Status.ENABLED;
            // Permits WPA and WPA2 (RSN) with TKIP or CCMP ciphers and pre-shared key management.
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            int networkId = wifiManager.addNetwork(configuration);
            // enableNetwork with true disables the other networks, and the disconnect and
            // reconnect around it make the phone switch to the new one.
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
	}

	@Override
	public void dispose() {
        try {
            // Throws when not registered, as after the receiver removed itself or when connect()
            // took the direct path; the exception is ignored so super.dispose() still runs.
            getContext().unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            // not registered
        }

        super.dispose();
	}

	private void connectToLytx(NetworkInfo info) {
        Log.d(TAG, "Starting LytxSv2 connection..");
		String address = getAppPreferences().getHostAddress();
        try {
            // The port is fixed at 8383; a failure to connect reports an error with reconnect
            // requested rather than throwing.
            Socket socket = new Socket(address, 8383);
            setLifecycle(getReaderFactory().createLytxReader(new SocketConnection(socket)));
        } catch (IOException e) {
            Log.w(TAG, "Lytx connection failed.", e);
            notifyError("Cannot connect to the Lytx device.  Retrying", true);
        }
    }
}
