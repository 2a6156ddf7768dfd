/*
 * Bluetooth connection variant whose device transport is the Bluetooth reader from the factory.
 * The parent class decides when createDeviceTransport is called and for which device.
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

public final class DeviceBluetoothConnection extends BluetoothDeviceConnection {

    public DeviceBluetoothConnection(
            IAsset selectedVehicle,
            IUserSession userSession,
            Handler workerHandler,
            DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper,
            AppPreferences devicePrefs,
            String managerName,
            VbusReaderFactory dataReaderFactory) {
        // managerName goes in the position the other subclasses use for the device id.
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    /**
     * Each call asks the factory for a new Bluetooth reader for the given device.
     */
    @Override protected BaseVbusConnection createDeviceTransport(BluetoothDevice btDevice) {
        return getReaderFactory().createBluetoothReader(btDevice);
    }
}
