/*
 * Plain Bluetooth socket connection: each socket from the parent class is wrapped in a
 * BluetoothConnection and read by the factory's interpreter reader. Unlike Elm32xSocketConnection,
 * it does no baud rate handling and watches no status events.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.BaseVbusReader;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.connection.BluetoothConnection;

class SocketConnection extends BluetoothSocketConnection {

    SocketConnection(
            IAsset selectedVehicle,
            IUserSession userSession,
            Handler workerHandler,
            DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper,
            AppPreferences devicePrefs,
            String deviceId,
            VbusReaderFactory factory) {
        super(selectedVehicle, userSession, deviceId, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, factory);
    }

    /**
     * A new wrapper and a new reader are made for every socket the parent passes in.
     */
    @Override protected BaseVbusReader createSocketTransport(BluetoothSocket socket) {
        return getReaderFactory().createInterpreterReader(new BluetoothConnection(socket));
    }
}
