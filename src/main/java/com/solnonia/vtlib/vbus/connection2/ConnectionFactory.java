/*
 * Builds the VbusConnection for an asset. It looks up the asset's vbus device name, points the one
 * shared reader factory at this asset and handler, and switches on the device type to pick a
 * concrete connection class. User session, status adapter, malfunction DAO and preferences are
 * fetched from their providers on every call. The reader factory is fetched once in the
 * constructor and passed to every connection created. Types without a case are logged and yield
 * null, so callers must check the result.
 */
package com.solnonia.vtlib.vbus.connection2;

import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

import javax.inject.Provider;

public class ConnectionFactory {

    /**
     * These four providers are resolved on each createConnection call, so each connection receives
     * whatever its provider returns at that moment.
     */
    private final Provider<IUserSession> userSessionProvider;
    private final Provider<EldMalfunctionDao> malfunctionDaoProvider;
    private final Provider<AppPreferences> preferencesProvider;
    private final Provider<DeviceManagerConnectionStatusDbAdapter> connectionStatusProvider;
    /**
     * A single instance shared by all connections this factory creates; createConnection changes
     * its asset and handler each time.
     */
    private final VbusReaderFactory readerFactory;

    public ConnectionFactory(
            Provider<IUserSession> userSessionProvider,
            Provider<DeviceManagerConnectionStatusDbAdapter> connectionStatusProvider,
            Provider<EldMalfunctionDao> malfunctionDaoProvider,
            Provider<AppPreferences> preferencesProvider,
            Provider<VbusReaderFactory> vbusReaderFactoryProvider) {

        this.userSessionProvider = userSessionProvider;
        this.connectionStatusProvider = connectionStatusProvider;
        this.malfunctionDaoProvider = malfunctionDaoProvider;
        this.preferencesProvider = preferencesProvider;
        // get() is called only here, so the same reader factory serves this object for its whole
        // lifetime.
        readerFactory = vbusReaderFactoryProvider.get();
    }

    public VbusConnection createConnection(
            IAsset asset,
            Handler handler) {
        VbusDeviceName vbusDeviceName = AssetManager.getAssetVbusService(asset);
        // setAsset and setHandler change the one shared factory, so a later createConnection call
        // replaces the asset and handler seen by connections created earlier.
        readerFactory.setAsset(asset);
        readerFactory.setHandler(handler);

        // Several types share a class. The four ATRACK types map to AtrackBluetoothConnection, the
        // two ELM327 types and ELM325_J1708 map to Elm32xSocketConnection, and ATLAS and
        // PACIFIC_TRACK map to TrackerBluetoothConnector.
        switch (vbusDeviceName.getDeviceType()) {
            case ATBS_INTERPRETER:
                return new AtbsInterpreterConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case ATRACK_AX7:
            case ATRACK_AU7:
            case ATRACK_AX9_J1939:
            case ATRACK_AX9_OBD2:
                return new AtrackBluetoothConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case LYTX_SV2:
                return new LytxWifiConnector(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case XIRGO:
                return new XirgoConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case VALDELIN_LMU_4230BT:
                return new SocketConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case VALDELIN_LMU_4230BLE:
                return new DeviceBluetoothConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case VALDELIN_CMF_MDT:
                return new ValdelinConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case VALDELIN_SERIAL:
                return new UsbConnector(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case ELM327_OBD2:
            case ELM327_J1939:
            case ELM325_J1708:
                // Elm32xSocketConnection is the only class also given the device type, such as
                // ELM327_J1939, since one class serves three types.
                return new Elm32xSocketConnection(asset, userSessionProvider.get(), handler, vbusDeviceName.getDeviceType(), connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case IOSIX:
                return new BluetoothConnector(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case ATLAS:
            case PACIFIC_TRACK:
                return new TrackerBluetoothConnector(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case DIGI_WVA:
                return new WifiDirectConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case GEOMETRIS:
                return new LeScanBluetoothConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case GEOTAB:
                return new UsbAccessoryConnection(asset, userSessionProvider.get(), handler, connectionStatusProvider.get(),
                        malfunctionDaoProvider.get(), preferencesProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            case SIMULATOR:
                // Preferences come before the status adapter and DAO here, matching
                // SimulatorConnection's own constructor rather than the order used by the other
                // cases.
                return new SimulatorConnection(asset, userSessionProvider.get(), handler, preferencesProvider.get(),
                        connectionStatusProvider.get(), malfunctionDaoProvider.get(), vbusDeviceName.getLabel(), readerFactory);
            // Reached for any device type without a case above; the factory returns null instead
            // of throwing.
            default:
                Log.e(getClass().getSimpleName(), "Not Reached");

                return null;
        }
    }
}
