/*
 * Dagger factory for the service logger. Each request resolves the context, a Handler, the user
 * session, app preferences and shared preferences, then hands them to
 * ServiceModule.createServiceLogger and rejects a null result. The Handler provider decides which
 * thread LogsCore works with. When that provider is HandlerFactory, this is a started background
 * HandlerThread. The module builds a new LogsCore on every call, so repeated get() calls yield
 * separate loggers.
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

public final class ServiceLoggerFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<Handler> handlerProvider;
   private final Provider<IUserSession> userSessionProvider;
   private final Provider<AppPreferences> preferencesProvider;
   private final Provider<SharedPreferences> sharedPreferencesProvider;

   @Override
   public Object get() {
      return this.provideServiceLogger();
   }

   /**
    * Providers are only stored. None is invoked until provideServiceLogger, so constructing the
    * factory starts no thread and reads no session.
    */
   public ServiceLoggerFactory(Provider<Context> contextProvider, Provider<Handler> handlerProvider, Provider<IUserSession> userSessionProvider, Provider<AppPreferences> preferencesProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
      this.contextProvider = contextProvider;
      this.handlerProvider = handlerProvider;
      this.userSessionProvider = userSessionProvider;
      this.preferencesProvider = preferencesProvider;
      this.sharedPreferencesProvider = sharedPreferencesProvider;
   }

   public LogsCore provideServiceLogger() {
      // Providers resolve in parameter order. An exception from any of them, such as the session
      // lookup, propagates before LogsCore is constructed.
      return Preconditions.checkNotNull(ServiceModule.createServiceLogger(this.contextProvider.get(), this.handlerProvider.get(), this.userSessionProvider.get(), this.preferencesProvider.get(), this.sharedPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static creation path equivalent to the constructor with the same provider order.
    */
   public static Factory<LogsCore> create(Provider<Context> contextProvider, Provider<Handler> handlerProvider, Provider<IUserSession> userSessionProvider, Provider<AppPreferences> preferencesProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
      return new ServiceLoggerFactory(contextProvider, handlerProvider, userSessionProvider, preferencesProvider, sharedPreferencesProvider);
   }
}
