/*
 * Polls a BLE unit by reading its recognised characteristics one at a time in a loop, with each
 * GATT read callback starting the next read. After service discovery, every characteristic whose
 * UUID CharacteristicType knows is kept in known. Each read result goes through apply into
 * currentVbusData, and readNext takes the next characteristic from pending. When pending is empty
 * a pass is complete: the record goes to processData if any value was set, and pending is refilled
 * from known. A disconnect is reported to the data source as an error that asks for the connection
 * to be reset.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;
import com.solnonia.vtlib.vbus.utils.CharacteristicParser;
import com.solnonia.vtlib.vbus.utils.CharacteristicType;

import io.reactivex.Observer;

import java.util.LinkedList;

import org.joda.time.DateTime;

/**
 * Xirgo Bluetooth LE reader: reads the device's characteristics (CharacteristicType) one after the
 * other, turns each through CharacteristicParser into VbusData fields, and hands the record on once
 * a pass over all of them is done; then the next pass starts.
 */
class XirgoVbusConnection extends BaseVbusConnection {

    /**
     * Every recognised characteristic, in discovery order; filled in onServicesDiscovered and not
     * cleared here.
     */
    private final LinkedList<BluetoothGattCharacteristic> known = new LinkedList<>();
    /**
     * Characteristics still to read in the current pass; poll takes them from the head.
     */
    private final LinkedList<BluetoothGattCharacteristic> pending = new LinkedList<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Posted so that notifyError runs on the handler and not on the Bluetooth thread;
                // the message includes the vehicle key.
                getHandler().post(() -> getVbusDataSource().notifyError(
                        String.format("Request time out. %s connection will be reset.", getVehicleKey()), true));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    // Only characteristics that CharacteristicType.fromUuid maps to a type are
                    // kept; all others are never read.
                    if (CharacteristicType.fromUuid(c.getUuid().toString()) != null) known.add(c);
                }
            }
            // Starts the first pass; if nothing matched, readNext returns and no read is made.
            readNext(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is skipped but still moves the loop on, so one bad characteristic
            // cannot stall a pass.
            if (status == BluetoothGatt.GATT_SUCCESS) apply(new CharacteristicParser(characteristic));
            // Each read starts from the previous read's callback, so only one GATT read is
            // outstanding at a time, which the platform GATT client needs.
            readNext(gatt);
        }
    };

    XirgoVbusConnection(Context context, AppPreferences appPreferences, IUserSession userSession, Handler handler,
                        IAsset asset, String vehicleKey, BluetoothDevice bluetoothDevice,
                        Observer<VbusData> vbusDataObserver, ConnectionListener connectionListener) {
        super(context, appPreferences, userSession, handler, asset, vehicleKey, bluetoothDevice, vbusDataObserver, connectionListener);
        // Created up front, so apply has a record to write into before the first pass ends.
        currentVbusData = createVbusData();
    }

    @Override
    protected BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    private void readNext(BluetoothGatt gatt) {
        // No recognised characteristics means there is nothing to poll.
        if (known.isEmpty()) return;
        if (pending.isEmpty()) {
            // a full pass is done: hand on the record and start the next pass
            if (currentVbusData.getTimestamp() != null) currentVbusData = processData(currentVbusData);
            pending.addAll(known);
        }
        // known is non-empty here, so pending has been refilled if it was empty and poll cannot
        // return null.
        gatt.readCharacteristic(pending.poll());
    }

    /**
     * The parser writes "Label:value" lines; the first line carries the reading.
     */
    private void apply(CharacteristicParser parsed) {
        // Nothing is applied without both a type and a text.
        if (parsed.getType() == null || parsed.getValue() == null) return;
        // Example: "Label:42\nOther:x" gives the first line "Label:42" and the value "42"; a line
        // without ':' gives indexOf -1, so the whole line is used.
        String first = parsed.getValue().split("\n")[0];
        String value = first.substring(first.indexOf(':') + 1);
        // One time value is shared by every timestamp set from this reading.
        DateTime now = DateTime.now();
        try {
            switch (parsed.getType()) {
                case VEHICLE_SPEED:
                    currentVbusData.setVehicleSpeedKph(Double.valueOf(value)).setVehicleSpeedKphTimestamp(now);
                    break;
                case TRUE_ODOMETER:
                    currentVbusData.setOdometerKm(Double.valueOf(value)).setOdometerKmTimestamp(now);
                    break;
                case RPM:
                    currentVbusData.setEngineSpeedRpm(Double.valueOf(value)).setEngineSpeedRpmTimestamp(now);
                    break;
                case ENGINE_HOURS:
                    currentVbusData.setEngineTotalHours(Double.valueOf(value)).setEngineTotalHoursTimestamp(now);
                    break;
                case VIN:
                    // The VIN is trimmed here; numeric values need no trim because Double.valueOf
                    // ignores surrounding whitespace.
                    currentVbusData.setVin(value.trim());
                    break;
                case FUEL_LEVEL:
                    // Fuel level gets no per-field timestamp, unlike the other numeric values.
                    currentVbusData.setFuelLevel(Double.valueOf(value));
                    break;
                case GPS_INFO:
                    // Latitude is on the second line and longitude on the third, each after ':';
                    // fewer lines throw an index exception, which the catch below absorbs.
                    String[] lines = parsed.getValue().split("\n");
                    currentVbusData.setLatitude(Double.valueOf(lines[1].substring(lines[1].indexOf(':') + 1)))
                            .setLongitude(Double.valueOf(lines[2].substring(lines[2].indexOf(':') + 1)))
                            .setLatlonTimestamp(now);
                    break;
                default:
                    // return skips the record timestamp, so a type with no case never by itself
                    // causes a record to be handed on.
                    return;
            }
            // Marks that this pass set at least one value; readNext checks it.
            currentVbusData.setTimestamp(now);
        } catch (RuntimeException e) {
            // a short or garbled value leaves the record as it was
        }
    }
}
