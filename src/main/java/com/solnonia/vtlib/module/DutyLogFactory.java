/*
 * Supplies a DvirFormHistoryClient to the Dagger graph. Each get() resolves the context, API
 * client and Gson providers and passes them to NetworkModule.provideDvirFormLegacyService, failing
 * fast on a null result.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.remote.DvirFormHistoryClient;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DutyLogFactory implements Factory<DvirFormHistoryClient> {
  private final Provider<Context> context;

  private final Provider<ApiClient> config;

  private final Provider<Gson> gson;

  public DutyLogFactory(Provider<Context> context, Provider<ApiClient> config,
      Provider<Gson> gson) {
    this.context = context;
    this.config = config;
    this.gson = gson;
  }

  @Override
  public DvirFormHistoryClient get() {
    return provide();
  }

  public DvirFormHistoryClient provide() {
    // Each call invokes provideDvirFormLegacyService again with freshly resolved arguments. A null
    // return throws NullPointerException instead of reaching the caller.
    return Preconditions.checkNotNull(NetworkModule.provideDvirFormLegacyService(context.get(), config.get(), gson.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the three providers only; nothing is resolved before get().
   */
  public static Factory<DvirFormHistoryClient> create(Provider<Context> context,
      Provider<ApiClient> config, Provider<Gson> gson) {
    return new DutyLogFactory(context, config, gson);
  }
}
