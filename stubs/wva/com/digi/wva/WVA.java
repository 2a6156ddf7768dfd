// Stand-in for the Digi WVA (Wireless Vehicle Bus Adapter) client library, which is not served
// on Maven Central. No WVA device is reachable here: the event channel never connects, and every
// request answers its callback with an IOException. Listeners are kept and can be removed.
package com.digi.wva;

import com.digi.wva.async.EventChannelStateListener;
import com.digi.wva.async.FaultCodeCommon;
import com.digi.wva.async.FaultCodeListener;
import com.digi.wva.async.VehicleDataListener;
import com.digi.wva.async.WvaCallback;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The setters and listener methods only record their arguments, and nothing reads them back except
 * hostname, which fail puts into each error message.
 */
public class WVA {

    private final String hostname;
    private String username;
    private String password;
    private boolean secureHttp;
    private int eventPort;
    private EventChannelStateListener stateListener;
    private final Map<String, VehicleDataListener> vehicleDataListeners = new HashMap<>();
    private FaultCodeListener faultCodeListener;

    public WVA(String hostname) {
        this.hostname = hostname;
    }

    public WVA useBasicAuth(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    public WVA useSecureHttp(boolean secureHttp) {
        this.secureHttp = secureHttp;
        return this;
    }

    public void connectEventChannel(int port, EventChannelStateListener listener) {
        eventPort = port;
        stateListener = listener;
    }

    public void disconnectEventChannel() {
        stateListener = null;
    }

    public void isWVA(WvaCallback<Boolean> callback) {
        fail(callback);
    }

    public void configure(String configPath, JSONObject settings, WvaCallback<Void> callback) {
        fail(callback);
    }

    public void setTime(DateTime time, WvaCallback<DateTime> callback) {
        fail(callback);
    }

    public void subscribeToVehicleData(String endpoint, int interval, WvaCallback<Void> callback) {
        fail(callback);
    }

    public void setVehicleDataListener(String endpoint, VehicleDataListener listener) {
        vehicleDataListeners.put(endpoint, listener);
    }

    public void removeAllVehicleDataListeners() {
        vehicleDataListeners.clear();
    }

    public void fetchEcus(WvaCallback<Set<String>> callback) {
        fail(callback);
    }

    public void fetchEcuElementValue(String ecu, String element, WvaCallback<String> callback) {
        fail(callback);
    }

    public void fetchFaultCodeEcuNames(FaultCodeCommon.Bus bus, WvaCallback<Set<String>> callback) {
        fail(callback);
    }

    public void createFaultCodeAlarm(FaultCodeCommon.Bus bus, FaultCodeCommon.FaultCodeType type, String ecu,
                                     int interval, WvaCallback<Void> callback) throws JSONException {
        fail(callback);
    }

    public void setFaultCodeListener(FaultCodeListener listener) {
        faultCodeListener = listener;
    }

    public void removeFaultCodeListener() {
        faultCodeListener = null;
    }

    /**
     * Answers before the request method returns, with a null response.
     */
    private <T> void fail(WvaCallback<T> callback) {
        callback.onResponse(new IOException("No WVA device at " + hostname), null);
    }
}
