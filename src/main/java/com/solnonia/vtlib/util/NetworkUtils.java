/*
 * Wraps the system connectivity and Wi-Fi managers to check connectivity, find or add saved Wi-Fi
 * configurations and switch the device onto a given network. One specific manufacturer-and-model
 * pair is always reported as connected, without checking the active network.
 */
package com.solnonia.vtlib.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NetworkUtils {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public NetworkUtils(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        this.connectivityManager = connectivityManager;
        this.wifiManager = wifiManager;
    }

    public boolean isRockchipDevice(){
        // Both the manufacturer and the model must match, ignoring case.
        if ("rockchip".equalsIgnoreCase(Build.MANUFACTURER) && "mdt7a9-wbr".equalsIgnoreCase(Build.MODEL)) {
            return true;
        }
        else{
            return false;
        }
    }

    public boolean isNetworkConnected() {
        if (isRockchipDevice()){
            return true;
        }

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> wcList = wifiManager.getConfiguredNetworks();
        if (wcList == null) return null;

        for (WifiConfiguration wc : wcList) {
            // Compares exactly with the stored SSID, so the caller must pass it in the same form,
            // including any surrounding quotes the stored value has.
            if (wc.SSID.equals(ssid)) { return wc; }
        }

        return null;
    }

    public void enableWifi() {
        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
    }

    public int addNetwork(WifiConfiguration wc) {
        return wifiManager.addNetwork(wc);
    }

    public boolean isConnectedToSsid(String ssid) {
        NetworkInfo wifiNetwork = null;
        if (null != connectivityManager) {
            wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        Log.d("NetworkUtils", "NETWORK:" + wifiNetwork);
        WifiInfo wifiInfo = null;
        if (null != wifiNetwork && wifiNetwork.isConnected()) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        // Uses contains rather than equals, so an SSID reported with surrounding quotes still
        // matches, and so does any SSID that merely includes the text.
        return null != wifiInfo && null != wifiInfo.getSSID() && wifiInfo.getSSID().contains(ssid);
    }

    public boolean reconnectToNetwork(int networkId) {
        // Disconnects first, then enables the target with disableOthers set, saves the
        // configuration and returns whether the reconnect request was accepted.
        wifiManager.disconnect();

        wifiManager.enableNetwork(networkId, true);
        wifiManager.saveConfiguration();
        return wifiManager.reconnect();
    }
}
