/*
 * Produces a LogsCore through ServiceModule.createServiceLogger from Context, Handler, user
 * session, AppPreferences and SharedPreferences, resolved in that order on every get(). A null
 * LogsCore throws NullPointerException. DeviceServiceProvider takes the same five provider types
 * but calls provideTrackingService instead.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_logs.LogsCore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ServiceLogsProvider implements Factory<LogsCore> {
  private final Provider<Context> context;

  private final Provider<Handler> handler;

  private final Provider<IUserSession> userSession;

  private final Provider<AppPreferences> preferences;

  private final Provider<SharedPreferences> sharedPreferences;

  /**
   * Stores the providers unresolved; a null argument is accepted here and fails only at get() with
   * NullPointerException.
   */
  public ServiceLogsProvider(Provider<Context> context,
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
   * No LogsCore is kept here; each call resolves its arguments again and calls createServiceLogger
   * anew.
   */
  @Override
  public LogsCore get() {
    return Preconditions.checkNotNull(
        ServiceModule.createServiceLogger(context.get(), handler.get(), userSession.get(), preferences.get(), sharedPreferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LogsCore> create(Provider<Context> context,
      Provider<Handler> handler,
      Provider<IUserSession> userSession,
      Provider<AppPreferences> preferences,
      Provider<SharedPreferences> sharedPreferences) {
    return new ServiceLogsProvider(context, handler, userSession, preferences, sharedPreferences);
  }
}
