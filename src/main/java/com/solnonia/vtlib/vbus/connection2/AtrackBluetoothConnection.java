/*
 * Bluetooth socket connection used by ConnectionFactory for the four ATRACK device types. Once the
 * socket has connected, it builds the same interpreter reader as the ATBS connection.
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

class AtrackBluetoothConnection extends BluetoothSocketConnection {

    AtrackBluetoothConnection(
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
     * The socket passed in has already connected in BluetoothSocketConnection.connectToDevice. The
     * BluetoothConnection created here is the vbus.connection class from the imports, not this
     * package's base class.
     */
    @Override public BaseVbusReader createSocketTransport(BluetoothSocket socket) {
        return getReaderFactory().createInterpreterReader(new BluetoothConnection(socket));
    }
}
