/*
 * Supplies an EldMalfunctionClient to the Dagger graph on demand. It holds one provider per
 * dependency, and each get() resolves the context, API client, Gson, asset database helper and
 * asset sync at that moment and hands them to NetworkModule. A null result becomes an exception
 * instead of being passed on.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.remote.EldMalfunctionClient;
import com.solnonia.vtlib.sync.AssetSync;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for EldMalfunctionClient, built by NetworkModule.provideEldMalfunctionService from five
 * dependencies.
 */
public final class DutyLogEntriesFactory implements Factory<EldMalfunctionClient> {
  /**
   * Kept as providers so no dependency is built until a client is first requested.
   */
  private final Provider<Context> context;

  private final Provider<ApiClient> config;

  private final Provider<Gson> gson;

  private final Provider<AssetDbHelper> databaseHelper;

  private final Provider<AssetSync> syncManager;

  public DutyLogEntriesFactory(Provider<Context> context, Provider<ApiClient> config,
      Provider<Gson> gson, Provider<AssetDbHelper> databaseHelper, Provider<AssetSync> syncManager) {
    this.context = context;
    this.config = config;
    this.gson = gson;
    this.databaseHelper = databaseHelper;
    this.syncManager = syncManager;
  }

  @Override
  public EldMalfunctionClient get() {
    // The Provider entry point; it only forwards to provide().
    return provide();
  }

  public EldMalfunctionClient provide() {
    // Providers are resolved left to right in provideEldMalfunctionService's parameter order.
    // checkNotNull throws NullPointerException with the message shown if that method returns null.
    return Preconditions.checkNotNull(NetworkModule.provideEldMalfunctionService(context.get(), config.get(), gson.get(), databaseHelper.get(), syncManager.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static wiring entry point; it only stores the providers and resolves none of them.
   */
  public static Factory<EldMalfunctionClient> create(Provider<Context> context,
      Provider<ApiClient> config, Provider<Gson> gson, Provider<AssetDbHelper> databaseHelper,
      Provider<AssetSync> syncManager) {
    return new DutyLogEntriesFactory(context, config, gson, databaseHelper, syncManager);
  }
}
