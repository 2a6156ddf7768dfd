/*
 * Supplies a VbusDeviceServiceFactory through VbusModule.createVbusService. Five of its seven
 * providers (context, preferences, handler, shared preferences and user session) are passed
 * through unresolved. The ConnectionFactory and VbusProcessingFactory providers are resolved
 * first, because createVbusService takes those as built objects. Each get() therefore resolves
 * both factories, but does not by itself create the Vbus Handler or start its thread.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceServiceFactory;
import com.solnonia.vtlib.services.service_vbus.VbusProcessingFactory;
import com.solnonia.vtlib.vbus.connection2.ConnectionFactory;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VbusServiceFactory implements Factory<VbusDeviceServiceFactory> {
  private final Provider<Context> context;

  private final Provider<AppPreferences> preferences;

  /**
   * Held unresolved and passed on, so obtaining the Handler, and with it starting its
   * HandlerThread, is left to the VbusDeviceServiceFactory.
   */
  private final Provider<Handler> handler;

  private final Provider<SharedPreferences> sharedPreferences;

  private final Provider<IUserSession> userSession;

  /**
   * Resolved inside provide(). Per VbusModule, this yields a ConnectionFactory whose own
   * dependencies are still providers.
   */
  private final Provider<ConnectionFactory> vbusDataProcessor;

  private final Provider<VbusProcessingFactory> vbusDataCollector;

  public VbusServiceFactory(Provider<Context> context, Provider<AppPreferences> preferences,
      Provider<Handler> handler, Provider<SharedPreferences> sharedPreferences,
      Provider<IUserSession> userSession, Provider<ConnectionFactory> vbusDataProcessor,
      Provider<VbusProcessingFactory> vbusDataCollector) {
    this.context = context;
    this.preferences = preferences;
    this.handler = handler;
    this.sharedPreferences = sharedPreferences;
    this.userSession = userSession;
    this.vbusDataProcessor = vbusDataProcessor;
    this.vbusDataCollector = vbusDataCollector;
  }

  @Override
  public VbusDeviceServiceFactory get() {
    return provide();
  }

  public VbusDeviceServiceFactory provide() {
    // Argument order follows createVbusService, and only the last two arguments are get() results.
    // A null return throws NullPointerException with the shown message.
    return Preconditions.checkNotNull(VbusModule.createVbusService(context, preferences, handler, sharedPreferences, userSession, vbusDataProcessor.get(), vbusDataCollector.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static wiring entry point; it stores the providers only.
   */
  public static Factory<VbusDeviceServiceFactory> create(Provider<Context> context,
      Provider<AppPreferences> preferences, Provider<Handler> handler,
      Provider<SharedPreferences> sharedPreferences, Provider<IUserSession> userSession,
      Provider<ConnectionFactory> vbusDataProcessor,
      Provider<VbusProcessingFactory> vbusDataCollector) {
    return new VbusServiceFactory(context, preferences, handler, sharedPreferences, userSession, vbusDataProcessor, vbusDataCollector);
  }
}
