/*
 * USB accessory connection: the file descriptor from the parent class is wrapped in a
 * ParcelFileConnection and read by the factory's serial reader.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.vbus.valdelin.BaseVbusReader;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.connection.ParcelFileConnection;

public class UsbAccessoryConnection extends UsbConnection {

    UsbAccessoryConnection(
            IAsset asset,
            IUserSession userSession,
            Handler workerHandler,
            DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper,
            AppPreferences devicePrefs,
            String deviceId,
            VbusReaderFactory factory) {
        super(asset, userSession, deviceId, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, factory);
    }

    /**
     * A new wrapper and a new serial reader are made for each descriptor.
     */
    @Override protected BaseVbusReader createStreamTransport(ParcelFileDescriptor fd) {
        return getReaderFactory().createSerialReader(new ParcelFileConnection(fd));
    }
}
