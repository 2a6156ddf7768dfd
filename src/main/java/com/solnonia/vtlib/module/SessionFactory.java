/*
 * Supplies a DriverTripClient from NetworkModule.provideDriverTripClient, built from a Context, an
 * ApiClient and a Gson taken from their providers. Each get() repeats the lookups and the module
 * call, and this class keeps nothing between calls.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.DriverTripClient;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SessionFactory implements Factory<DriverTripClient> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public SessionFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public DriverTripClient get() {
    return provideDriverTripClient();
  }

  /**
   * Resolution order is Context, ApiClient, Gson. A throw in one skips the rest, and a null client
   * is rejected with NullPointerException.
   */
  public DriverTripClient provideDriverTripClient() {
    return Preconditions.checkNotNull(NetworkModule.provideDriverTripClient(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DriverTripClient> create(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    return new SessionFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
