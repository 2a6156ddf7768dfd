/*
 * Bluetooth variant of the device connection: the constructor passes every dependency to
 * BluetoothDeviceConnection, and its only added behavior is building the data transport for a
 * given Bluetooth device through the shared reader factory.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BluetoothConnector extends BluetoothDeviceConnection {

    BluetoothConnector(@NotNull IAsset selectedVehicle,
            @NotNull IUserSession userSession,
            @NotNull Handler workerHandler,
            @NotNull DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            @NotNull EldMalfunctionDao eldMalfunctionDbHelper,
            @NotNull AppPreferences devicePrefs,
            @NotNull String managerName,
            @NotNull VbusReaderFactory dataReaderFactory) {

        // The parent constructor takes managerName ahead of the handler, unlike this constructor's
        // parameter order.
        super(selectedVehicle, userSession, managerName, workerHandler, connectionStatusDbHelper,
                eldMalfunctionDbHelper, devicePrefs, dataReaderFactory);
    }

    /**
     * Overrides the base-class hook and returns whatever the factory's Bluetooth reader builder
     * produces; the signature allows null, so callers of this hook must cope with a missing
     * transport.
     */
    @Override
    @Nullable
    protected BaseVbusConnection createDeviceTransport(@NotNull BluetoothDevice bluetoothDevice) {
        return getReaderFactory().createBluetoothReader(bluetoothDevice);
    }
}
