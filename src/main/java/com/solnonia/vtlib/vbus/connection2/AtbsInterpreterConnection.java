/*
 * Connects an ATBS interpreter device over an RFCOMM Bluetooth socket. The inherited Bluetooth
 * path validates the address and connects the socket. It then calls createSocketTransport, which
 * wraps the socket and asks the shared reader factory for an interpreter reader.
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

public class AtbsInterpreterConnection extends BluetoothSocketConnection {

    /**
     * Package-private, so instances come from ConnectionFactory, which passes the device label as
     * deviceDescription. The parameter order differs from the super constructor, where
     * deviceDescription comes third and handler fourth.
     */
    AtbsInterpreterConnection(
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

    @Override
    protected BaseVbusReader createSocketTransport(BluetoothSocket socket) {
        // Called only after the socket has connected. BluetoothConnection here is the valdelin class
        // wrapping the socket, not this package's base class.
        return getReaderFactory().createInterpreterReader(new BluetoothConnection(socket));
    }
}
