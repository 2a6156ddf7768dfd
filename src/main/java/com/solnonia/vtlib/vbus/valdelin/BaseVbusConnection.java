/*
 * Base for Bluetooth LE vehicle-bus readers. The constructor passes the shared setup to
 * AbstractVbusDataProcessor and keeps the device. start() opens a GATT link with the callback a
 * subclass supplies, and that callback handles incoming notifications. stop() tears the link down
 * before the parent's own stop runs.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import io.reactivex.Observer;

/**
 * Reader for a Bluetooth LE device: start() opens the GATT link with the subclass's callback,
 * which parses the notifications; stop() closes it.
 */
public abstract class BaseVbusConnection extends AbstractVbusDataProcessor {

    private final BluetoothDevice bluetoothDevice;
    protected BluetoothGatt bluetoothGatt;

    BaseVbusConnection(Context context, AppPreferences appPreferences, IUserSession userSession,
                       Handler handler, IAsset asset, String vehicleKey, BluetoothDevice bluetoothDevice,
                       Observer<VbusData> vbusDataObserver, ConnectionListener connectionListener) {
        super(context, appPreferences, userSession, handler, asset, vehicleKey, vbusDataObserver, connectionListener);
        this.bluetoothDevice = bluetoothDevice;
    }

    protected abstract BluetoothGattCallback getGattCallback();

    @Override
    public void start() {
        // With autoConnect false, the connection is tried directly now. The returned handle is
        // kept for stop().
        bluetoothGatt = bluetoothDevice.connectGatt(getContext(), false, getGattCallback());
    }

    @Override
    public void stop() {
        // The field is null if the link was never started or is already stopped. Clearing it after
        // disconnect and close means a second stop() goes straight to super.stop().
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        super.stop();
    }
}
