/*
 * Supplies a DataCollectionLogClient from NetworkModule.provideDataCollectionLogClient using a
 * Context, an ApiClient and a Gson. The providers are held from construction and resolved afresh
 * inside every get(), and this class keeps no instance between calls.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.DataCollectionLogClient;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class LogFactory implements Factory<DataCollectionLogClient> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public LogFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public DataCollectionLogClient get() {
    return provideDataCollectionLogClient();
  }

  /**
   * Context, ApiClient and Gson are obtained in that order. A provider that throws stops the rest,
   * and a null client from the module raises NullPointerException.
   */
  public DataCollectionLogClient provideDataCollectionLogClient() {
    return Preconditions.checkNotNull(NetworkModule.provideDataCollectionLogClient(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DataCollectionLogClient> create(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    return new LogFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
