/*
 * Supplies an FmcsaClient from NetworkModule.provideFmcsaClient, given a Context, an ApiClient and
 * a Gson. All three providers are resolved inside every get() and nothing is cached between calls.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.FmcsaClient;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class TimeFactory implements Factory<FmcsaClient> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public TimeFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public FmcsaClient get() {
    return provideFmcsaClient();
  }

  /**
   * The arguments are evaluated left to right. If the module returns null, checkNotNull throws
   * NullPointerException with the message given instead of returning it.
   */
  public FmcsaClient provideFmcsaClient() {
    return Preconditions.checkNotNull(NetworkModule.provideFmcsaClient(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FmcsaClient> create(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    return new TimeFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
