/*
 * Builds the Vbus service's object graph: a started background HandlerThread with a Handler on its
 * looper, the background user session, and the chain VbusReaderFactory, ConnectionFactory,
 * VbusProcessingFactory and VbusDeviceServiceFactory. Most bindings receive Provider arguments and
 * pass them on unresolved, so the objects they build fetch dependencies only when they use them.
 * createVbusService alone takes ConnectionFactory and VbusProcessingFactory as built instances, so
 * those two are constructed before the service factory.
 */
package com.solnonia.vtlib.module;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.VbusDataProvider;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceServiceFactory;
import com.solnonia.vtlib.services.service_vbus.VbusProcessingFactory;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;
import com.solnonia.vtlib.vbus.connection2.ConnectionFactory;
import com.solnonia.vtlib.app.SessionManager;

import javax.inject.Provider;

import dagger.Module;
import dagger.Provides;

/**
 * Module that provides VbusService with objects.
 */

@Module
public abstract class VbusModule {

    @Provides
    static Handler createHandler(HandlerThread handlerThread) {
        // HandlerThread.getLooper() returns null for a thread that was never started, so this
        // relies on createHandlerThread having called start(). For a started thread, getLooper()
        // waits until the looper exists.
        return new Handler(handlerThread.getLooper());
    }

    @Provides
    static HandlerThread createHandlerThread() {
        // Background priority keeps Vbus work from competing with foreground threads for CPU time.
        HandlerThread handlerThread = new HandlerThread("VbusServiceThread", THREAD_PRIORITY_BACKGROUND);
        // Started here so that any Handler built from this thread has a live looper to post to.
        handlerThread.start();
        return handlerThread;
    }

    @Provides
    static IUserSession provideUserSession(SessionManager userSession) {
        // Every IUserSession injected in this graph is the SessionManager's background session,
        // not the SessionManager itself.
        return userSession.getBackgroundSession();
    }

    @Provides
    static VbusReaderFactory createVbusConnector(Provider<Context> context, Provider<AppPreferences> preferences, Provider<IUserSession> userSession) {
        // The providers are handed over as they are, so the reader factory resolves context,
        // preferences and session itself.
        return new VbusReaderFactory(context, preferences, userSession);
    }

    @Provides
    static ConnectionFactory createVbusDataProcessor(Provider<IUserSession> userSession,
                                                                 Provider<DeviceManagerConnectionStatusDbAdapter> recreate,
                                                                 Provider<EldMalfunctionDao> eldMalfunctionDao,
                                                                 Provider<AppPreferences> preferences,
                                                                 Provider<VbusReaderFactory> dataSource) {
        // All five dependencies stay providers, including the VbusReaderFactory, so constructing a
        // ConnectionFactory builds none of them.
        return new ConnectionFactory(userSession, recreate, eldMalfunctionDao, preferences, dataSource);
    }

    @Provides
    static VbusProcessingFactory createVbusDataCollector(Provider<AssetDbHelper> datastore,
                                                                    Provider<DeviceManagerConnectionStatusDbAdapter> recreate,
                                                                    Provider<AppPreferences> settings,
                                                                    Provider<EldMalfunctionDao> eldMalfunctionProvider,
                                                                    Provider<IntegrationPointsPublisher> hosPublisher,
                                                                    Provider<SyncManager> syncManager,
                                                                    Provider<VbusDataProvider> vbusDataProvider) {
        // Seven providers are passed unresolved in this order: database helper, connection-status
        // adapter, preferences, malfunction DAO, HOS publisher, sync manager, Vbus data provider.
        return new VbusProcessingFactory(datastore, recreate, settings, eldMalfunctionProvider, hosPublisher, syncManager, vbusDataProvider);
    }

    @Provides
    static VbusDeviceServiceFactory createVbusService(Provider<Context> context,
                                                                   Provider<AppPreferences> settings,
                                                                   Provider<Handler> handler,
                                                                   Provider<SharedPreferences> sharedPreferences,
                                                                   Provider<IUserSession> userSession,
                                                      ConnectionFactory vbusDataSource,
                                                      VbusProcessingFactory vbusDataCollector) {
        // handler arrives as a provider, so resolving it through that provider is what creates the
        // Handler and its thread. The two factories, by contrast, must already be built instances.
        return new VbusDeviceServiceFactory(context, settings, handler, sharedPreferences, userSession, vbusDataSource, vbusDataCollector);
    }
}
