/*
 * Bluetooth device connection where the reader factory builds a Bluetooth reader straight from the
 * validated BluetoothDevice. No socket is opened here; BluetoothDeviceConnection installs the
 * returned reader through setLifecycle.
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

public class XirgoConnection extends BluetoothDeviceConnection {

    /**
     * Package-private; ConnectionFactory creates it for the XIRGO device type, passing the device
     * label as deviceDescription.
     */
    XirgoConnection(
            IAsset asset,
            IUserSession userSession,
            Handler handler,
            DeviceManagerConnectionStatusDbAdapter deviceManagerConnectionStatusDbAdapter,
            EldMalfunctionDao eldMalfunctionDao,
            AppPreferences appPreferences,
            String deviceDescription,
            VbusReaderFactory vbusReaderFactory) {
        super(asset, userSession, deviceDescription, handler, deviceManagerConnectionStatusDbAdapter, eldMalfunctionDao, appPreferences, vbusReaderFactory);
    }

    /**
     * Runs after BluetoothConnection has checked the adapter and address and cancelled discovery.
     */
    @Override protected BaseVbusConnection createDeviceTransport(BluetoothDevice bluetoothDevice) {
        return getReaderFactory().createBluetoothReader(bluetoothDevice);
    }
}
