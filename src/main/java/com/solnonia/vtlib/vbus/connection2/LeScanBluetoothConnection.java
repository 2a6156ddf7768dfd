/*
 * Connects to a Bluetooth LE device through the BLE reader from createGeometrisReader. On API 18
 * and below, the device is first found by an LE scan that matches its address. Newer devices
 * connect directly. Reader messages arrive on ReaderHandler. On MESSAGE_READY it sends an OBD
 * measurement request whose replies go to MeasurementHandler, and a disconnect or a failed request
 * is reported through notifyError.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.util.DeviceFeatures;
import com.solnonia.vtlib.vbus.valdelin.GeometrisBleSmartDataReader;
import com.solnonia.vtlib.vbus.valdelin.ble.ObdBleService;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

import java.lang.ref.WeakReference;

public class LeScanBluetoothConnection extends BluetoothConnection {

    private static final String TAG = "p";
    /**
     * Set only on the scan path, where scan results are compared with its address.
     */
    private BluetoothDevice targetDevice;
    private GeometrisBleSmartDataReader leReader;
    /**
     * Both handlers use the implicit Handler() constructor, so they run on the looper of the
     * thread that constructs this connection.
     */
    private final Handler readerHandler = new ReaderHandler(this);
    private final Handler measurementHandler = new MeasurementHandler(this);

    /**
     * Each scan result is reposted to the worker handler, so the checks and the reader creation
     * run there. The field is one instance, so stopLeScan removes the same callback that
     * startLeScan registered.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = (bluetoothDevice, rssi, scanRecord) -> getHandler().post(() -> {
        // Once the connection is connected or disposed, the scan is stopped and this result is
        // ignored.
        if (isConnected() || isDisposed()) {
            stopLeScan();
            return;
        }

        // Matching is by address. Other devices are ignored and the scan keeps running.
        if (bluetoothDevice.getAddress().equals(targetDevice.getAddress())) {
            Log.e("TEST", "equal");
            // The scan is stopped before the reader is created, so a later result for the same
            // address finds the connection either connected or still CONNECTING.
            stopLeScan();
            leReader = getReaderFactory().createGeometrisReader();
            leReader.setVbusData(null);
            leReader.connectDevice(bluetoothDevice, readerHandler);
            // setLifecycle comes after connectDevice and starts the reader, or stops it if the
            // connection was disposed meanwhile.
            setLifecycle(leReader);
        }
    });

    LeScanBluetoothConnection(IAsset selectedVehicle, IUserSession userSession, Handler workerHandler, DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper, AppPreferences devicePrefs, String deviceId,
            VbusReaderFactory factory) {
        super(selectedVehicle, userSession, deviceId, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, factory);
    }

    @Override
    protected void connectToDevice(BluetoothDevice device) {

        if (getAppPreferences().isFileLoggingEnabled()) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            FileLogger.logMessage(TAG, "startBluetoothConnection starting btAdapter.getState()=" + btAdapter.getState());
        }

        // JELLY_BEAN_MR2 is API 18. On that level and below, the connection scans first; on higher
        // levels it connects to the given device at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            targetDevice = device;
            startScanLeDevice();
        } else {
            leReader = getReaderFactory().createGeometrisReader();
            leReader.setVbusData(null);
            leReader.connectDevice(device, readerHandler);
            setLifecycle(leReader);
        }
    }

    @Override public void dispose() {
        super.dispose();
        stopLeScan();
    }

    private void startScanLeDevice() {
        Log.e("TEST", "startScanLeDevice");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without LE support a long toast is shown. With the adapter missing or disabled, no scan
        // starts and nothing is shown.
        if (!DeviceFeatures.hasBluetoothLe(getContext())) {
            Toast.makeText(
                    getContext(),
                    getContext().getString(AppResources.string.error_bluetooth_not_supported) + " LE",
                    Toast.LENGTH_LONG).show();
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * Also runs from dispose, including when no scan was ever started.
     */
    private void stopLeScan() {
        Log.e("TEST", "stopScanLeDevice");
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bAdapter != null) {
            bAdapter.stopLeScan(scanCallback);
        }
    }

    private static class ReaderHandler extends Handler {
        /**
         * A weak reference keeps the handler from holding the connection alive. Once it is
         * collected, messages are dropped.
         */
        private final WeakReference<LeScanBluetoothConnection> owner;

        ReaderHandler(LeScanBluetoothConnection owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            LeScanBluetoothConnection conn = owner.get();

            if (conn != null) {
                switch (msg.what) {
                    case GeometrisBleSmartDataReader.MESSAGE_READY: {
                        // Request an OBD measurement; the reply goes to the measurement handler
                        conn.leReader.setVbusData(null);

                        // Request id 2 with a one-byte payload. MeasurementHandler recognises
                        // failures of this request by that id.
                        byte[] obdMessageType = {(byte) 1};
                        conn.leReader.sendRequest(2,
                                ObdBleService.OBD_SERVICE.getUuid(),
                                ObdBleService.OBD_MEASUREMENT.getUuid(),
                                conn.measurementHandler,
                                obdMessageType);

                        break;
                    }

                    case GeometrisBleSmartDataReader.MESSAGE_DISCONNECTED: {
                        String message = "ClientDeviceHandler.handleMessage GeometrisBleSmartDataReader.MESSAGE_DISCONNECTED " +
                                "btAdapter.getState()=" + BluetoothAdapter.getDefaultAdapter().getState();

                        if (conn.getAppPreferences().isFileLoggingEnabled()) {
                            FileLogger.logMessage(TAG, message);
                        }

                        // The dialog flag is true. notifyError stops the reader and schedules
                        // connect again after two seconds.
                        conn.notifyError("ClientDeviceHandler.MESSAGE_DISCONNECTED", true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Receives replies to the OBD measurement request. Only MESSAGE_REQUEST_FAILED for request id 2 is handled,
     * and it is treated as a failure.
     */
    private static class MeasurementHandler extends Handler {
        private final WeakReference<LeScanBluetoothConnection> owner;

        MeasurementHandler(LeScanBluetoothConnection owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            LeScanBluetoothConnection conn = owner.get();

            if (conn != null) {
                switch (msg.what) {
                    case GeometrisBleSmartDataReader.MESSAGE_REQUEST_FAILED: {
                        // Request id 2 is the OBD measurement request sent by ReaderHandler
                        if (msg.getData().getInt("CLIENTREQUESTID") == 2) {
                            conn.notifyError("Request OBD Measurement failed", true);
                        }
                        break;
                    }
                }
            }
        }
    }
}
