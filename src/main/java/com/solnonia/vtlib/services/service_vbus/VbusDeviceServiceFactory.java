/*
 * Builds VbusDeviceService instances, one per asset. Context, handler, session and both preference
 * objects come from injected providers and are requested on each createService call. The
 * connection factory and the processing factory are held as single instances and passed to every
 * service this factory creates.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection2.ConnectionFactory;

import javax.inject.Provider;

public class VbusDeviceServiceFactory {

    private final Provider<Context> contextProvider;
    private final Provider<AppPreferences> preferencesProvider;
    private final Provider<Handler> handlerProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;
    private final Provider<IUserSession> sessionProvider;
    private final VbusProcessingFactory monitorFactory;
    private final ConnectionFactory componentFactory;

    public VbusDeviceServiceFactory(
            Provider<Context> contextProvider,
            Provider<AppPreferences> preferencesProvider,
            Provider<Handler> handlerProvider,
            Provider<SharedPreferences> sharedPreferencesProvider,
            Provider<IUserSession> sessionProvider,
            ConnectionFactory componentFactory,
            VbusProcessingFactory monitorFactory) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
        this.handlerProvider = handlerProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.sessionProvider = sessionProvider;
        this.componentFactory = componentFactory;
        this.monitorFactory = monitorFactory;
    }

    /**
     * Provider values are read when this method runs rather than when the factory is built, so
     * each service gets what the providers supply at creation time; the asset is the only per-call
     * input.
     */
    public VbusDeviceService createService(IAsset asset) {
        // The service constructor takes the handler before the session and the app preferences
        // before the shared preferences, so the arguments follow its parameter list rather than
        // this class's field order.
        return new VbusDeviceService(
                contextProvider.get(),
                handlerProvider.get(),
                sessionProvider.get(),
                preferencesProvider.get(),
                sharedPreferencesProvider.get(),
                asset,
                componentFactory,
                monitorFactory);
    }
}
