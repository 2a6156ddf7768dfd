/*
 * Creates VbusProcessing instances for a given user session and connection. Each store, preference
 * and sync dependency comes from its own javax.inject Provider and is fetched at create time, not
 * when the factory is built.
 */
package com.solnonia.vtlib.services.service_vbus;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.VbusDataProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.vbus.connection2.VbusConnection;

public class VbusProcessingFactory {

    private final javax.inject.Provider<AssetDbHelper> dataStoreProvider;
    private final javax.inject.Provider<DeviceManagerConnectionStatusDbAdapter> eventProvider;
    private final javax.inject.Provider<AppPreferences> settingsProvider;
    private final javax.inject.Provider<EldMalfunctionDao> malfunctionProvider;
    private final javax.inject.Provider<SyncManager> syncManagerProvider;
    private final javax.inject.Provider<VbusDataProvider> vbusDataProvider;
    private final javax.inject.Provider<IntegrationPointsPublisher> integrationProvider;

    /**
     * Stores the providers only. Nothing is fetched until create is called.
     */
    public VbusProcessingFactory(javax.inject.Provider<AssetDbHelper> dataStore,
                                 javax.inject.Provider<DeviceManagerConnectionStatusDbAdapter> eventProvider,
                                 javax.inject.Provider<AppPreferences> settingsProvider,
                                 javax.inject.Provider<EldMalfunctionDao> malfunctionStore,
                                 javax.inject.Provider<IntegrationPointsPublisher> integrationPublisher,
                                 javax.inject.Provider<SyncManager> syncManager,
                                 javax.inject.Provider<VbusDataProvider> vbusDataStore) {
        this.dataStoreProvider = dataStore;
        this.eventProvider = eventProvider;
        this.malfunctionProvider = malfunctionStore;
        this.settingsProvider = settingsProvider;
        this.syncManagerProvider = syncManager;
        this.vbusDataProvider = vbusDataStore;
        this.integrationProvider = integrationPublisher;
    }

    /**
     * Calls get on each provider per create call; whether that yields new objects depends on the
     * provider's binding. Constructing VbusProcessing registers listeners and starts the
     * connection, so each returned instance needs its own dispose call.
     */
    public VbusProcessing create(IUserSession userSession, VbusConnection vbusConnection) {

        AssetDbHelper dataStore = dataStoreProvider.get();
        DeviceManagerConnectionStatusDbAdapter dataSource = eventProvider.get();
        AppPreferences settings = settingsProvider.get();
        EldMalfunctionDao malfunctionStore = malfunctionProvider.get();
        IntegrationPointsPublisher integrationPublisher = integrationProvider.get();
        SyncManager syncManager = syncManagerProvider.get();
        VbusDataProvider vbusDataStore = vbusDataProvider.get();

        return new VbusProcessing(dataStore, dataSource, settings, malfunctionStore, integrationPublisher,
                syncManager, userSession, vbusDataStore, vbusConnection);
    }
}
