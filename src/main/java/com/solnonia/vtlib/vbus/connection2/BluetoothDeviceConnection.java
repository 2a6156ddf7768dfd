/*
 * Bluetooth connection variant that opens no socket itself. connectToDevice passes the validated
 * BluetoothDevice to the subclass's createDeviceTransport and installs the returned connection
 * through setLifecycle.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.BaseVbusConnection;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

public abstract class BluetoothDeviceConnection extends BluetoothConnection {

    BluetoothDeviceConnection(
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

    /**
     * There is no IOException or socket handling here, unlike BluetoothSocketConnection, so
     * failures surface only through createDeviceTransport and setLifecycle.
     */
    @Override protected void connectToDevice(BluetoothDevice bluetoothDevice) {
        setLifecycle(createDeviceTransport(bluetoothDevice));
    }

    /**
     * The result replaces the current reader through setLifecycle.
     */
    protected abstract BaseVbusConnection createDeviceTransport(BluetoothDevice bluetoothDevice);
}
