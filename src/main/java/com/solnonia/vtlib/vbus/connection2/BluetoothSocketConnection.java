/*
 * Opens an RFCOMM socket to the selected device using the Serial Port Profile UUID and connects it
 * on the calling thread. On success, it hands the connected socket to the subclass's
 * createSocketTransport and installs the resulting reader with setLifecycle. If creating or
 * connecting the socket throws IOException, the socket is closed and the failure is written to the
 * Android log. It is also file-logged, sent to Crashlytics and reported through notifyError,
 * unless the connection is disposed or there is no adapter.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.vbus.valdelin.BaseVbusReader;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

import java.io.IOException;
import java.util.UUID;

abstract class BluetoothSocketConnection extends BluetoothConnection {
    // Serial Port Profile UUID
    private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final static String logTag = "d";

    /**
     * Fetched once, when the instance is constructed; it is null on a device without Bluetooth.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    BluetoothSocketConnection(
            IAsset asset,
            IUserSession userSession,
            String deviceDescription,
            Handler handler,
            DeviceManagerConnectionStatusDbAdapter deviceManagerConnectionStatusDbAdapter,
            EldMalfunctionDao eldMalfunctionDao,
            AppPreferences appPreferences,
            VbusReaderFactory vbusReaderFactory) {
        super(asset, userSession, deviceDescription, handler, deviceManagerConnectionStatusDbAdapter, eldMalfunctionDao, appPreferences, vbusReaderFactory);
    }

    @Override protected void connectToDevice(BluetoothDevice bluetoothDevice) {
        Log.d(logTag, "Starting Bluetooth connection..");

        // A missing adapter only produces a toast; the method still goes on to create the socket.
        if (getAppPreferences().isFileLoggingEnabled() && bluetoothAdapter != null) {
            FileLogger.logMessage(logTag, "startBluetoothConnection  Starting BLuetooth connection btAdapter.getState()=" + bluetoothAdapter.getState());
        } else if (bluetoothAdapter == null) {
            Toast.makeText(getContext(), "Error: device does not support bluetooth",
                    Toast.LENGTH_LONG).show();
        }

        try {
            BluetoothSocket bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(serialPortUuid);
            try {
                // BluetoothSocket.connect blocks until the link is up or fails, so this method
                // blocks its caller for that time.
                bluetoothSocket.connect();
            } catch (IOException connectException) {
                // The socket is closed on failure and the original exception is rethrown, so the
                // outer catch handles both creation and connect failures in one place.
                try {
                    bluetoothSocket.close();
                } catch (IOException closeException) {
                    Log.w(logTag, "Could not close Bluetooth socket.", closeException);
                }
                throw connectException;
            }

            setLifecycle(createSocketTransport(bluetoothSocket));

            if (getAppPreferences().isFileLoggingEnabled()) {
                if (bluetoothAdapter != null) {
                    FileLogger.logMessage(logTag, "startBluetoothConnection  Bluetooth connection success btAdapter.getState()=" + bluetoothAdapter.getState());
                }
            }
        } catch (IOException ioe) {
            Log.w(logTag, "Bluetooth connection failed.", ioe);

            // After dispose, or with no adapter, the failure only reaches the Android log above;
            // no error is reported.
            if (!isDisposed()) {
                if(bluetoothAdapter != null) {
                    VbusDeviceName vbusDeviceName = AssetManager.getAssetVbusService(getAsset());
                    String message = "startBluetoothConnection IOException: " + ioe.getMessage() + " device=" + vbusDeviceName.getLabel() + " btAdapter.getState()=" + bluetoothAdapter.getState();

                    if (getAppPreferences().isFileLoggingEnabled()) {
                        FileLogger.logMessage(logTag, message);
                    }

                    Crashlytics.logException(new ReportException(logTag + "." + message, ioe));

                    // Unlike every notifyError call in BluetoothConnection, this one passes true.
                    notifyError("Cannot connect to the Bluetooth device. Retrying", true);
                }
            }

        }
    }

    protected abstract BaseVbusReader createSocketTransport(BluetoothSocket bluetoothSocket);
}
