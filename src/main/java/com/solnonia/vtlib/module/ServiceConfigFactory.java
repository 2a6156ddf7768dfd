/*
 * Supplies a LogDownloader from NetworkModule.provideLogDownloader, given a Context, an ApiClient
 * and a Gson. Providers are stored at construction and resolved only when get() runs, once per
 * call, with no caching here.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.LogDownloader;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ServiceConfigFactory implements Factory<LogDownloader> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public ServiceConfigFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public LogDownloader get() {
    return provideLogDownloader();
  }

  /**
   * Arguments are evaluated left to right. The module's result is checked for null, and a null
   * raises NullPointerException rather than reaching the caller.
   */
  public LogDownloader provideLogDownloader() {
    return Preconditions.checkNotNull(NetworkModule.provideLogDownloader(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LogDownloader> create(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    return new ServiceConfigFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
