/*
 * Builds an EldPositionService through ServiceModule.provideEldPositionService. Its get() resolves
 * nine providers in field order, from the SessionManager to the BorderCrossingHandler, then
 * rejects a null service with NullPointerException. Several inputs are types produced by other
 * factories here: SessionManager by AppComponentProvider, Handler by HandlerProvider,
 * SharedPreferences by SharedPreferencesProvider and LocationManager by LocationManagerProvider.
 * When those factories back the providers, an exception raised inside them propagates out of this
 * get().
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.services.gps.EldPositionService;
import com.solnonia.vtlib.util.BorderCrossingHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies an EldPositionService by handing nine dependencies to
 * ServiceModule.provideEldPositionService. It holds providers, not instances, so nothing is created
 * until get().
 */
public final class ServiceComponentProvider implements Factory<EldPositionService> {
  /**
   * Named appComponent but holds Provider<SessionManager>; it supplies the first argument to
   * provideEldPositionService.
   */
  private final Provider<SessionManager> appComponent;

  private final Provider<Context> context;

  private final Provider<Handler> handler;

  private final Provider<IUserSession> userSession;

  private final Provider<EldMalfunctionDao> dataSource;

  private final Provider<AppPreferences> preferences;

  private final Provider<SharedPreferences> sharedPreferences;

  private final Provider<LocationManager> locationManager;

  private final Provider<BorderCrossingHandler> utils;

  public ServiceComponentProvider(Provider<SessionManager> appComponent,
      Provider<Context> context,
      Provider<Handler> handler,
      Provider<IUserSession> userSession,
      Provider<EldMalfunctionDao> dataSource,
      Provider<AppPreferences> preferences,
      Provider<SharedPreferences> sharedPreferences,
      Provider<LocationManager> locationManager,
      Provider<BorderCrossingHandler> utils) {
    this.appComponent = appComponent;
    this.context = context;
    this.handler = handler;
    this.userSession = userSession;
    this.dataSource = dataSource;
    this.preferences = preferences;
    this.sharedPreferences = sharedPreferences;
    this.locationManager = locationManager;
    this.utils = utils;
  }

  /**
   * All nine values are resolved before the module method runs. An exception from a later
   * provider, such as locationManager, therefore aborts the call after the earlier values have
   * already been produced.
   */
  @Override
  public EldPositionService get() {
    return Preconditions.checkNotNull(
        ServiceModule.provideEldPositionService(appComponent.get(), context.get(), handler.get(), userSession.get(), dataSource.get(), preferences.get(), sharedPreferences.get(), locationManager.get(), utils.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same nine parameters and order as the constructor; returns a new factory on each call.
   */
  public static Factory<EldPositionService> create(Provider<SessionManager> appComponent,
      Provider<Context> context,
      Provider<Handler> handler,
      Provider<IUserSession> userSession,
      Provider<EldMalfunctionDao> dataSource,
      Provider<AppPreferences> preferences,
      Provider<SharedPreferences> sharedPreferences,
      Provider<LocationManager> locationManager,
      Provider<BorderCrossingHandler> utils) {
    return new ServiceComponentProvider(appComponent, context, handler, userSession, dataSource, preferences, sharedPreferences, locationManager, utils);
  }
}
