/*
 * Runs a request/reply exchange with a BLE unit over GATT and leaves the decoding of replies to a
 * subclass. connectDevice stores the client handler and opens the link; the callback discovers
 * services on connect and only then signals the client that it may send. sendRequest stores the
 * request id and reply handler in shared fields, turns on notifications for the target
 * characteristic and writes the payload. The next notification is posted to onReply with the id
 * stored at that moment, so only the most recent request is tracked. stop drops queued ready
 * messages and closes the link before the superclass stops.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import java.util.UUID;

import io.reactivex.Observer;

/**
 * Request/reply client of a BLE smart data unit. The client handler given to connectDevice gets
 * MESSAGE_READY once the services are known and MESSAGE_DISCONNECTED when the link drops. A request
 * writes to a characteristic; its reply (the characteristic's next notification) goes to onReply,
 * and a failed write to the request's handler as MESSAGE_REQUEST_FAILED with CLIENTREQUESTID.
 */
public abstract class GeometrisBleSmartDataReader extends AbstractVbusDataProcessor {

    public static final int MESSAGE_READY = 2;
    public static final int MESSAGE_DISCONNECTED = 4;
    public static final int MESSAGE_REQUEST_FAILED = 5;

    /**
     * Null before connectDevice and after stop; sendRequest then reports the request as failed
     * instead of using it.
     */
    private BluetoothGatt gatt;
    /**
     * Null until connectDevice, and while it is null the connection callbacks send nothing.
     */
    private Handler clientHandler;
    /**
     * Id and reply handler of the last sendRequest; both the reply path and the failure path read
     * them, so they always describe the latest request.
     */
    private int pendingRequestId;
    private Handler pendingReplyHandler;

    /**
     * These callbacks come on the Bluetooth stack's thread; only the notification path moves its
     * work onto getHandler().
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // getService finds nothing until discovery has finished, so readiness is signalled
                // from onServicesDiscovered and not here.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && clientHandler != null) {
                // Other states, such as connecting, are ignored.
                clientHandler.sendEmptyMessage(MESSAGE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery sends nothing, so the client never gets MESSAGE_READY for that
            // connection.
            if (status == BluetoothGatt.GATT_SUCCESS && clientHandler != null) {
                clientHandler.sendEmptyMessage(MESSAGE_READY);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value and the id are read here on the callback thread and captured, so the
            // posted task works with what was current when the notification came.
            final byte[] value = characteristic.getValue();
            // A reply is matched to whatever id the last sendRequest stored.
            final int requestId = pendingRequestId;
            // onReply therefore runs on the getHandler() thread, not the Bluetooth thread.
            getHandler().post(() -> onReply(requestId, value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // A successful write sends nothing; success shows only as the later notification.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                requestFailed();
            }
        }
    };

    /**
     * Package-private, so readers are created only from within this package; all arguments go to
     * the superclass unchanged.
     */
    GeometrisBleSmartDataReader(Context context, AppPreferences preferences, IUserSession userSession, Handler handler,
                                IAsset asset, String vehicleKey, Observer<VbusData> dataObserver,
                                ConnectionListener listener) {
        super(context, preferences, userSession, handler, asset, vehicleKey, dataObserver, listener);
    }

    /**
     * Starts the next record from the given one, or from a fresh one when null.
     */
    public void setVbusData(VbusData vbusData) {
        currentVbusData = vbusData != null ? vbusData : createVbusData();
    }

    public void connectDevice(BluetoothDevice device, Handler handler) {
        // Stored before connectGatt, so callbacks that arrive early already find the handler.
        clientHandler = handler;
        // autoConnect false asks for a direct connection; a later drop arrives as
        // MESSAGE_DISCONNECTED and is not retried here.
        gatt = device.connectGatt(getContext(), false, gattCallback);
    }

    public void sendRequest(int requestId, UUID service, UUID characteristic, Handler replyHandler, byte[] data) {
        // Stored first, so every failure path below reports this request's id to this request's
        // handler.
        pendingRequestId = requestId;
        pendingReplyHandler = replyHandler;
        // A null at any step (no link, no such service, no such characteristic) ends in
        // requestFailed; a call before MESSAGE_READY finds no service because discovery has not
        // finished yet.
        BluetoothGattService s = gatt != null ? gatt.getService(service) : null;
        BluetoothGattCharacteristic c = s != null ? s.getCharacteristic(characteristic) : null;
        if (c == null) {
            requestFailed();
            return;
        }
        // Notifications must be on for onCharacteristicChanged to receive the reply.
        gatt.setCharacteristicNotification(c, true);
        c.setValue(data);
        // A false return means the write was not queued, for example while another GATT operation
        // is still running; a queued write that fails later reaches onCharacteristicWrite instead.
        if (!gatt.writeCharacteristic(c)) {
            requestFailed();
        }
    }

    private void requestFailed() {
        // Nothing is sent when the request had no reply handler; the CLIENTREQUESTID entry tells
        // the client which request failed.
        if (pendingReplyHandler != null) {
            Message m = pendingReplyHandler.obtainMessage(MESSAGE_REQUEST_FAILED);
            Bundle b = new Bundle();
            b.putInt("CLIENTREQUESTID", pendingRequestId);
            m.setData(b);
            m.sendToTarget();
        }
    }

    /**
     * Sends MESSAGE_READY again, after delayMs, so the client asks for the next measurement.
     */
    protected void requestNext(long delayMs) {
        // With no client handler there is no one to prompt, so the call does nothing.
        if (clientHandler != null) {
            clientHandler.sendEmptyMessageDelayed(MESSAGE_READY, delayMs);
        }
    }

    /**
     * Gets the request id that was current when the notification arrived, and the raw notified
     * bytes.
     */
    protected abstract void onReply(int requestId, byte[] value);

    /**
     * Nothing to start: the exchange begins with connectDevice and is paced by MESSAGE_READY.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Dropping queued MESSAGE_READY first keeps a delayed requestNext from prompting the
        // client after the link is gone.
        if (clientHandler != null) {
            clientHandler.removeMessages(MESSAGE_READY);
        }
        if (gatt != null) {
            // disconnect then close releases the GATT client; setting gatt to null makes later
            // sendRequest calls fail instead of using a closed object.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // Superclass cleanup runs last, after the link is down.
        super.stop();
    }
}
