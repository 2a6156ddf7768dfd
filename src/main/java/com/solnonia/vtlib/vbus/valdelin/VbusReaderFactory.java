/*
 * Builds the reader or connection matching the device type read from preferences at construction.
 * Callers set handler, device id, asset and listener through the chained setters before calling a
 * create method, because each create call passes the current values of those fields. Each create
 * method accepts only its own device types and logs, then returns null, for any other. All readers
 * publish into one shared subject, which getDataObservable exposes.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.vbus.connection.BluetoothConnection;
import com.solnonia.vtlib.vbus.connection.ParcelFileConnection;
import com.solnonia.vtlib.vbus.connection.SocketConnection;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import java.net.InetAddress;

public class VbusReaderFactory {
    private static final String TAG = "aa";
    private final Context context;
    private final AppPreferences preferences;
    private final IUserSession session;
    /**
     * These stay null until their setter is called, and the create methods pass them on as they
     * are.
     */
    private Handler handler;
    private IAsset asset;
    private String deviceId;
    private ConnectionListener listener;
    /**
     * This same object is handed to every reader; getDataObservable returns it observed on the handler's looper.
     */
    private final io.reactivex.subjects.PublishSubject<VbusData> dataSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Starts as the raw subject, so until setHandler runs, subscribers receive items on whatever
     * thread pushes into the subject.
     */
    private io.reactivex.Observable<VbusData> dataOutput = dataSubject;
    /**
     * Read once in the constructor; a later change to the preference does not reach this factory.
     */
    private VbusDeviceType readerType;

    public VbusReaderFactory(javax.inject.Provider<Context> context, javax.inject.Provider<AppPreferences> prefs,
                             javax.inject.Provider<IUserSession> session) {
        this.context = context.get();
        this.preferences = prefs.get();
        this.session = session.get();
        this.readerType = this.preferences.getVbusDeviceType().get();
    }

    /**
     * Builds a connection bound to the given Bluetooth device; the return type covers the three
     * connection classes.
     */
    public BaseVbusConnection createBluetoothReader(BluetoothDevice device) {
        switch (readerType) {
            case VALDELIN_LMU_4230BLE:
                return new ValdeLinBleDataReader(context, preferences, session, handler, asset, deviceId, device, getDataObserver(), listener);
            case XIRGO:
                return new XirgoVbusConnection(context, preferences, session, handler, asset, deviceId, device, getDataObserver(), listener);
            case IOSIX:
                return new BleVbusConnection(context, preferences, session, handler, asset, deviceId,
                        device, getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * Stream-based readers: the ATRACK, ValdeLin and ELM types pass readerType on, so one class
     * can serve several variants. ATBS_INTERPRETER builds an AtbsReader, which takes no type.
     */
    public BaseVbusReader createInterpreterReader(BluetoothConnection stream) {
        switch (readerType) {
            case ATRACK_AU7:
            case ATRACK_AX7:
            case ATRACK_AX9_J1939:
            case ATRACK_AX9_OBD2:
                return new ValdeLinSerialVbusReader(context, preferences, session, handler, asset, deviceId,
                        stream, readerType, getDataObserver(), listener);
            // The same class also serves VALDELIN_SERIAL in createSerialReader; readerType is what
            // tells the two apart.
            case VALDELIN_LMU_4230BT:
                return new ValdeLinSerialVbusReader(context, preferences, session, handler, asset,
                        deviceId, stream, readerType, getDataObserver(), listener);
            case ELM325_J1708:
            case ELM327_OBD2:
            case ELM327_J1939:
                return new Elm32xBluetoothManager(context, preferences, session, handler, asset, deviceId,
                        stream, readerType, getDataObserver(), listener);
            case ATBS_INTERPRETER:
                return new AtbsReader(context, preferences, session, handler, asset, deviceId,
                        stream, getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * Accepts only VALDELIN_CMF_MDT and needs no stream argument.
     */
    public ValdeLinMdtVbusReader createCmfReader() {
        switch (readerType) {
            case VALDELIN_CMF_MDT:
                return new ValdeLinMdtVbusReader(context, preferences, session, handler, asset, deviceId,
                        getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * The DIGI_WVA client is reached over the given network address.
     */
    public AbstractVbusDataProcessor createWvaReader(InetAddress inetAddress) {
        switch (readerType) {
            case DIGI_WVA:
                return new DigiVbusClient(context, preferences, session, handler, asset, deviceId,
                        inetAddress, getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    public GeometrisVbusReader createGeometrisReader() {
        switch (readerType) {
            case GEOMETRIS:
                return new GeometrisVbusReader(context, preferences, session, handler, asset, deviceId, getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * PACIFIC_TRACK and ATLAS share the same handler class.
     */
    public VbusTrackerHandler createTrackReader() {
        switch (readerType) {
            case PACIFIC_TRACK:
            case ATLAS:
                return new VbusTrackerHandler(context, preferences, session, handler, asset, deviceId,
                        getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * Serial readers over a parcel-file stream; VALDELIN_SERIAL reuses the interpreter class with
     * its own readerType.
     */
    public BaseVbusReader createSerialReader(ParcelFileConnection dataStream) {
        switch (readerType) {
            case VALDELIN_SERIAL:
                return new ValdeLinSerialVbusReader(context, preferences, session, handler, asset,
                        deviceId, dataStream, readerType, getDataObserver(), listener);
            case GEOTAB:
                return new GeotabSerialDataReader(context, preferences, session, handler, asset,
                        deviceId, dataStream, getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * Used only for SIMULATOR; no stream or device is passed.
     */
    public PollingVbusConnection createSimulatorReader() {
        switch (readerType) {
            case SIMULATOR:
                return new PollingVbusConnection(context, preferences, session, handler, asset,
                        deviceId, getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * The LYTX_SV2 connection gets the socket as its writer.
     */
    public AbstractVbusDataProcessor createLytxReader(SocketConnection socketWriter) {
        switch (readerType) {
            case LYTX_SV2:
                return new LytxSv2Connection(context, preferences, session, handler, asset, deviceId,
                        socketWriter, getDataObserver(), listener);
            default:
                Log.e(TAG, "Incorrect Data Reader Creator Called");
                return null;
        }
    }

    /**
     * Rebuilds dataOutput so it is observed on this handler's looper. Call this before
     * getDataObservable, because an observable fetched earlier keeps delivering on the publishing
     * thread. A null handler fails here, since its looper is read.
     */
    public VbusReaderFactory setHandler(Handler handler) {
        this.handler = handler;
        dataOutput = dataSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(handler.getLooper()));
        return this;
    }

    public VbusReaderFactory setDeviceId(String mDeviceId) {
        this.deviceId = mDeviceId;
        return this;
    }

    /**
     * Returns the object that getDataObserver passes to the readers, observed on the handler's looper once set.
     */
    public io.reactivex.Observable<VbusData> getDataObservable() {
        return dataOutput;
    }

    /**
     * Readers get the subject itself, not dataOutput, so pushing data involves no thread switch.
     */
    private io.reactivex.Observer<VbusData> getDataObserver() {
        return dataSubject;
    }

    public VbusReaderFactory setAsset(IAsset asset) {
        this.asset = asset;
        return this;
    }

    public VbusReaderFactory setListener(ConnectionListener listener) {
        this.listener = listener;
        return this;
    }
}
