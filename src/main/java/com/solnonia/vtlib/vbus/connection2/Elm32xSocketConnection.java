/*
 * Builds an interpreter reader over a Bluetooth socket and watches VbusStatus events on EventBus.
 * When more than 15 inactive events arrive in a row, it asks an Elm32xBluetoothManager reader once
 * to switch its baud rate. Each new socket transport resets the idle counter and the one-time
 * latch.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.events.VbusStatus;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.vbus.valdelin.BaseVbusReader;
import com.solnonia.vtlib.vbus.valdelin.Elm32xBluetoothManager;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.connection.BluetoothConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Elm32xSocketConnection extends BluetoothSocketConnection {

    /**
     * Count of consecutive inactive VbusStatus events. An active event or a new transport resets
     * it.
     */
    private int idleCount;
    /**
     * Latch that limits switchBaudRate to one call per transport.
     */
    private boolean baudSwitchRequested;

    Elm32xSocketConnection(
            IAsset selectedVehicle,
            IUserSession userSession,
            Handler workerHandler,
            VbusDeviceType deviceType,
            DeviceManagerConnectionStatusDbAdapter connectionStatusDbHelper,
            EldMalfunctionDao eldMalfunctionDbHelper,
            AppPreferences devicePrefs,
            String deviceId,
            VbusReaderFactory factory) {
        super(selectedVehicle, userSession, deviceId, workerHandler, connectionStatusDbHelper, eldMalfunctionDbHelper, devicePrefs, factory);

        // Registered in the constructor, so idle counting runs even before start(). dispose
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override public BaseVbusReader createSocketTransport(BluetoothSocket socket) {
        // Clearing both fields lets a reconnected socket count from zero and switch the baud rate
        // again.
        baudSwitchRequested = false;
        idleCount = 0;

        BaseVbusReader r = getReaderFactory().createInterpreterReader(new BluetoothConnection(socket));

        // Only Elm32xBluetoothManager readers get the initial baud rate. Other readers are
        // returned unchanged.
        if (r instanceof Elm32xBluetoothManager) {
            Elm32xBluetoothManager elm32xBluetoothManager = (Elm32xBluetoothManager) r;
            elm32xBluetoothManager.setInitialBaudRate();
        }
        return r;
    }

    /**
     * The check reads lifecycle, the reader assigned through setLifecycle. With counts 1, 2, …,
     * the 16th consecutive inactive event is the first one above 15 and triggers the switch.
     */
    @Subscribe public void onEvent(VbusStatus s) {
        if (!s.getActive()) {
            idleCount++;

            // After more than 15 inactive status events, ask the reader once to switch its baud rate
            if (lifecycle instanceof Elm32xBluetoothManager && idleCount > 15 && !baudSwitchRequested) {
                Elm32xBluetoothManager elm32xBluetoothManager = (Elm32xBluetoothManager) lifecycle;
                elm32xBluetoothManager.switchBaudRate();
                baudSwitchRequested = true;
            }
        } else {
            // Any active event restarts the idle count, so only an unbroken run of inactive events
            // counts.
            idleCount = 0;
        }
    }

    @Override public void dispose() {
        super.dispose();
        // Unregistered after the base dispose has stopped the reader.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Uses 2 instead of the base value of 1.
     */
    @Override public int getHysteresisCount() {
        return 2;
    }
}
