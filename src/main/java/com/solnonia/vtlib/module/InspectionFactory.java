/*
 * Supplies a VbusDataRequest to the Dagger graph. Each get() resolves the context, API client and
 * Gson providers and passes them to NetworkModule.provideVbusService, failing fast on a null
 * result.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.remote.VbusDataRequest;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class InspectionFactory implements Factory<VbusDataRequest> {
  private final Provider<Context> context;

  private final Provider<ApiClient> config;

  private final Provider<Gson> gson;

  public InspectionFactory(Provider<Context> context, Provider<ApiClient> config,
      Provider<Gson> gson) {
    this.context = context;
    this.config = config;
    this.gson = gson;
  }

  @Override
  public VbusDataRequest get() {
    return provide();
  }

  public VbusDataRequest provide() {
    // Arguments follow provideVbusService's parameter order. checkNotNull throws
    // NullPointerException with the shown message if the service comes back null.
    return Preconditions.checkNotNull(NetworkModule.provideVbusService(context.get(), config.get(), gson.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the providers only and builds nothing yet.
   */
  public static Factory<VbusDataRequest> create(Provider<Context> context,
      Provider<ApiClient> config, Provider<Gson> gson) {
    return new InspectionFactory(context, config, gson);
  }
}
