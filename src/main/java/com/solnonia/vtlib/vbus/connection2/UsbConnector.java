/*
 * USB variant of the stream connection: the constructor forwards every dependency to
 * UsbConnection, with managerName moved ahead of the handler. Its one added behavior wraps the USB
 * file descriptor in a ParcelFileConnection and asks the reader factory for a serial reader over
 * it.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UsbConnector extends UsbConnection {

    public UsbConnector(@NotNull IAsset selectedVehicle,
            @NotNull IUserSession userSession,
            @NotNull Handler workerHandler,
            @NotNull DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            @NotNull EldMalfunctionDao eldMalfunctionDbHelper,
            @NotNull AppPreferences devicePrefs,
            @NotNull String managerName,
            @NotNull VbusReaderFactory dataReaderFactory) {

        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    /**
     * The descriptor goes to ParcelFileConnection as given; the signature allows the factory to
     * return null, so callers of this hook must cope with no reader.
     */
    @Override
    @Nullable
    protected BaseVbusReader createStreamTransport(
            @NotNull ParcelFileDescriptor parcelFileDescriptor) {
        return getReaderFactory().createSerialReader(new ParcelFileConnection(parcelFileDescriptor));
    }
}
