/*
 * Shared base for Bluetooth connections. connect reads the asset's ELD MAC address, checks that
 * the adapter exists and is enabled, upper-cases and validates the address, lets filterDeviceName
 * veto the device, cancels discovery, and then hands the BluetoothDevice to the subclass's
 * connectToDevice. A receiver registered at construction watches adapter on/off changes: it shows
 * toasts and, on re-enable, reports an error so the connection is reset. dispose unregisters that
 * receiver. onStart calls the registerObserver hook.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.app.ActivityTracker;
import com.solnonia.vtlib.dialogs.BluetoothNotEnabledActivityDialog;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

abstract class BluetoothConnection extends BaseConnection {
    private final static String logTag = "e";

    /**
     * Only STATE_CHANGED broadcasts are acted on, and within them only STATE_OFF and STATE_ON.
     * Intermediate turning-on and turning-off states fall through to the final log.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                // -2147483648 is Integer.MIN_VALUE, a default that matches no case, so an intent
                // without the extra only reaches the final log.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
                        -2147483648);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Turning Bluetooth off only toasts and logs; no error is reported from
                        // here.
                        Toast.makeText(context, "Bluetooth disabled.", Toast.LENGTH_LONG).show();

                        if (getAppPreferences().isFileLoggingEnabled()) {
                            FileLogger.logMessage(BluetoothConnection.logTag, "onReceive BluetoothAdapter.STATE_OFF connectionStatus=" + getConnectionStatus());
                        }

                        break;
                    case BluetoothAdapter.STATE_ON:
                        Toast.makeText(context, "Bluetooth enabled.", Toast.LENGTH_LONG).show();

                        if (getAppPreferences().isFileLoggingEnabled()) {
                            FileLogger.logMessage(BluetoothConnection.logTag, "onReceive BluetoothAdapter.STATE_ON connectionStatus=" + getConnectionStatus());
                        }

                        // Skipped once disposed, because the receiver stays registered until
                        // dispose finishes.
                        if (!isDisposed()) {
                            notifyError("Bluetooth re-enabled. Bluetooth connection will be reset.", false);
                        }
                        break;
                }
                if (getAppPreferences().isFileLoggingEnabled()) {
                    FileLogger.logMessage(BluetoothConnection.logTag, "onReceive finishing connectionStatus=" + getConnectionStatus());
                }
            }
        }
    };

    BluetoothConnection(
            final IAsset asset,
            IUserSession userSession,
            String deviceDescription,
            Handler handler,
            DeviceManagerConnectionStatusDbAdapter deviceManagerConnectionStatusDbAdapter,
            EldMalfunctionDao eldMalfunctionDao,
            AppPreferences appPreferences,
            VbusReaderFactory vbusReaderFactory) {
        super(asset, userSession, deviceDescription, handler, deviceManagerConnectionStatusDbAdapter, eldMalfunctionDao, appPreferences, vbusReaderFactory);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered in the constructor, so state changes are handled even before connect() is
        // first called. dispose must run to unregister it.
        getContext().registerReceiver(stateReceiver, filter);
    }

    @Override protected void connect() {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(logTag, "connect");
        }

        // The base connect runs before the address lookup and all the adapter checks below.
        super.connect();

        connectToAddress(getDeviceAddress());
    }

    private String getDeviceAddress() {
        return getAsset().getEldMacAddress();
    }

    private void connectToAddress(String deviceAddress) {
        Log.d(logTag, "Starting Bluetooth service..");

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (getAppPreferences().isFileLoggingEnabled() && btAdapter != null) {
            FileLogger.logMessage(logTag, "connectToBluetooth starting btAdapter.getState()=" + btAdapter.getState());
        }

        // With no adapter, or with the adapter off, the error is reported and the method returns.
        // The enable-Bluetooth dialog is started only while the app is in the foreground, and
        // FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context.
        if (btAdapter == null || !btAdapter.isEnabled()) {

            notifyError("Bluetooth not enabled", false);
            if (ActivityTracker.INSTANCE.isInForeground()) {
                Intent i = new Intent(getContext(), BluetoothNotEnabledActivityDialog.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
            return;
        }

        // Upper-casing is needed because checkBluetoothAddress accepts only upper-case hex. For
        // example, "aa:bb:cc:dd:ee:ff" fails but "AA:BB:CC:DD:EE:FF" passes. A null address stays
        // null and fails the check below.
        if (deviceAddress != null) {
            deviceAddress = deviceAddress.toUpperCase();
        }

        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            String deviceNameLabel = "No Bluetooth device has been selected or an invalid MAC address has been entered.";
            notifyError(deviceNameLabel, false);
            return;
        }

        final BluetoothDevice device = btAdapter.getRemoteDevice(deviceAddress);

        // A non-empty string from filterDeviceName is used as the error message and aborts the
        // connect; null or empty lets the device through.
        String filterDeviceHead = filterDeviceName(device.getName());
        if (!TextUtils.isEmpty(filterDeviceHead)) {
            Log.e(logTag, filterDeviceHead);
            notifyError(filterDeviceHead, false);
            return;
        }

        Log.d(logTag, "Stopping Bluetooth discovery.");
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(logTag, "connectToBluetooth Stopping Bluetooth discovery btAdapter.getState()=" + btAdapter.getState());
        }
        (btAdapter).cancelDiscovery();

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(logTag, "connectToBluetooth startBluetoothConnection btAdapter.getState()=" + btAdapter.getState());
        }

        // The logs below run after connectToDevice returns, including when it failed and reported
        // the error itself.
        connectToDevice(device);

        Log.d(logTag, "Service started.");

        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(logTag, "connectToBluetooth Bluetooth Service Started btAdapter.getState()=" + btAdapter.getState());
        }

    }

    @Override public void dispose() {
        if (getAppPreferences().isFileLoggingEnabled()) {
            FileLogger.logMessage(logTag, "dispose");
        }

        // The receiver is unregistered only after super.dispose, which is why the STATE_ON branch
        // checks isDisposed before notifying.
        super.dispose();

        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is no longer
            // registered, so a repeated dispose is tolerated here.
            getContext().unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Default returns null, so no device is rejected. Overrides return an error message to reject
     * the device. The name passed in can be null when the adapter does not know it.
     */
    protected String filterDeviceName(String deviceName) {
        return null;
    }

    /**
     * Called only after the adapter is confirmed enabled, the address is validated and discovery
     * is cancelled.
     */
    protected abstract void connectToDevice(BluetoothDevice bluetoothDevice);

    /**
     * Hook for subclasses that listen to their SDK's state; runs once when the connection starts.
     */
    protected void registerObserver() {
    }

    /**
     * Each start of the connection calls the registerObserver hook, which does nothing unless
     * overridden.
     */
    @Override protected void onStart() {
        registerObserver();
    }
}
