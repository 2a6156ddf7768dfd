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

/**
 * Builds one VbusProcessing per session and connection. Each instance starts its own connection
 * and must be disposed by the caller.
 */
public class VbusProcessingFactory {

    private final javax.a.a<AssetDbHelper> dataStoreProvider;
    private final javax.a.a<DeviceManagerConnectionStatusDbAdapter> eventProvider;
    private final javax.a.a<AppPreferences> settingsProvider;
    private final javax.a.a<EldMalfunctionDao> malfunctionProvider;
    private final javax.a.a<SyncManager> syncManagerProvider;
    private final javax.a.a<VbusDataProvider> vbusDataProvider;
    private final javax.a.a<IntegrationPointsPublisher> integrationProvider;

    public VbusProcessingFactory(javax.a.a<AssetDbHelper> dataStore,
                                 javax.a.a<DeviceManagerConnectionStatusDbAdapter> eventProvider,
                                 javax.a.a<AppPreferences> settingsProvider,
                                 javax.a.a<EldMalfunctionDao> malfunctionStore,
                                 javax.a.a<IntegrationPointsPublisher> integrationPublisher,
                                 javax.a.a<SyncManager> syncManager,
                                 javax.a.a<VbusDataProvider> vbusDataStore) {
        this.dataStoreProvider = dataStore;
        this.eventProvider = eventProvider;
        this.malfunctionProvider = malfunctionStore;
        this.settingsProvider = settingsProvider;
        this.syncManagerProvider = syncManager;
        this.vbusDataProvider = vbusDataStore;
        this.integrationProvider = integrationPublisher;
    }

    /**
     * Dependencies are resolved on each call, not in the constructor, so each instance gets what
     * the providers return at that moment.
     */
    public VbusProcessing create(IUserSession userSession, VbusConnection vbusConnection) {

        AssetDbHelper dataStore = dataStoreProvider.b();
        DeviceManagerConnectionStatusDbAdapter dataSource = eventProvider.b();
        AppPreferences settings = settingsProvider.b();
        EldMalfunctionDao malfunctionStore = malfunctionProvider.b();
        IntegrationPointsPublisher integrationPublisher = integrationProvider.b();
        SyncManager syncManager = syncManagerProvider.b();
        VbusDataProvider vbusDataStore = vbusDataProvider.b();

        // Constructing the instance already starts the connection and the data subscription.
        return new VbusProcessing(dataStore, dataSource, settings, malfunctionStore, integrationPublisher,
                syncManager, userSession, vbusDataStore, vbusConnection);
    }
}
