/*
 * Supplies an AccountDetailsRequest through NetworkModule.provideAccountDetailsService, built from
 * a Context, an ApiClient and a Gson. Nothing is cached: each get() resolves all three providers
 * and calls the module again.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ConfigFactory implements Factory<AccountDetailsRequest> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public ConfigFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AccountDetailsRequest get() {
    return provideAccountDetailsRequest();
  }

  /**
   * Resolves Context, then ApiClient, then Gson. A throw from any of them stops the call before
   * the module runs, and a null result is rejected with NullPointerException.
   */
  public AccountDetailsRequest provideAccountDetailsRequest() {
    return Preconditions.checkNotNull(NetworkModule.provideAccountDetailsService(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountDetailsRequest> create(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    return new ConfigFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
