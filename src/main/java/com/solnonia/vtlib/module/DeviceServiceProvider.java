/*
 * Yields a TrackingService for injection. On each get(), the Context, Handler, user session,
 * AppPreferences and SharedPreferences providers are queried in that order, and their values go to
 * ServiceModule.provideTrackingService. A null service is rejected with NullPointerException. The
 * Handler and SharedPreferences types are the outputs of HandlerProvider and
 * SharedPreferencesProvider.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.gps2.TrackingService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Takes the same five dependencies as ServiceLogsProvider but returns a TrackingService through
 * provideTrackingService. Nothing is resolved before get().
 */
public final class DeviceServiceProvider implements Factory<TrackingService> {
  private final Provider<Context> context;

  private final Provider<Handler> handler;

  private final Provider<IUserSession> userSession;

  private final Provider<AppPreferences> preferences;

  private final Provider<SharedPreferences> sharedPreferences;

  public DeviceServiceProvider(Provider<Context> context,
      Provider<Handler> handler,
      Provider<IUserSession> userSession,
      Provider<AppPreferences> preferences,
      Provider<SharedPreferences> sharedPreferences) {
    this.context = context;
    this.handler = handler;
    this.userSession = userSession;
    this.preferences = preferences;
    this.sharedPreferences = sharedPreferences;
  }

  /**
   * This class keeps no reference to a returned TrackingService; each get() calls
   * provideTrackingService again.
   */
  @Override
  public TrackingService get() {
    return Preconditions.checkNotNull(
        ServiceModule.provideTrackingService(context.get(), handler.get(), userSession.get(), preferences.get(), sharedPreferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds a new factory on each call; the five providers are stored unresolved.
   */
  public static Factory<TrackingService> create(Provider<Context> context,
      Provider<Handler> handler,
      Provider<IUserSession> userSession,
      Provider<AppPreferences> preferences,
      Provider<SharedPreferences> sharedPreferences) {
    return new DeviceServiceProvider(context, handler, userSession, preferences, sharedPreferences);
  }
}
