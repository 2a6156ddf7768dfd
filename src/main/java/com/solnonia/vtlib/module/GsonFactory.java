/*
 * Builds the Gson instance through NetworkModule.provideGson, which takes a Context plus fourteen
 * database, cache and helper objects. The constructor and create() store the fifteen providers
 * unchanged. Each get() resolves all of them in one argument list, so every dependency is pulled
 * and the module is called again on each request. Several other factories take a Provider<Gson>,
 * so a failure in any of these fifteen providers surfaces wherever a Gson is requested through
 * them.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.adapters.WorkOrderItemDbAdapter;
import com.solnonia.vtlib.provider.base.DatabaseHelper;
import com.solnonia.vtlib.provider.base.DocumentMediaCache;
import com.solnonia.vtlib.provider.base.DvirAreaProvider;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.DvirMediaRepository;
import com.solnonia.vtlib.provider.base.InspectionMediaRepository;
import com.solnonia.vtlib.util.DvirManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Each Provider field pairs with a module parameter by position only. Several field names do not
 * follow their types: dataSourceProvider holds AssetDbHelper and sessionProvider holds
 * WorkOrderItemDbAdapter. When editing, match fields to parameters by type, not by name.
 */
public final class GsonFactory implements Factory<Gson> {
  private final Provider<Context> contextProvider;

  private final Provider<AssetDbHelper> dataSourceProvider;

  private final Provider<DriverDailyCache> itemProvider;

  private final Provider<DocumentMediaCache> adapterProvider;

  private final Provider<DriverHistoryDao> tableProvider;

  private final Provider<DvirAreaProvider> storeProvider;

  private final Provider<DvirFormProvider> daoProvider;

  private final Provider<DatabaseHelper> helperProvider;

  private final Provider<DvirMediaRepository> cursorProvider;

  private final Provider<InspectionMediaRepository> mapperProvider;

  private final Provider<DvirManager> utilProvider;

  private final Provider<JobSiteDao> repositoryProvider;

  private final Provider<WorkOrderDbAdapter> pendingProvider;

  private final Provider<WorkOrderItemDbAdapter> sessionProvider;

  private final Provider<MediaFileHelper> settingsProvider;

  /**
   * Takes fifteen positional parameters in the same order as create() and the module call, and
   * only assigns them without performing any checks.
   */
  public GsonFactory(
      Provider<Context> contextProvider,
      Provider<AssetDbHelper> dataSourceProvider,
      Provider<DriverDailyCache> itemProvider,
      Provider<DocumentMediaCache> adapterProvider,
      Provider<DriverHistoryDao> tableProvider,
      Provider<DvirAreaProvider> storeProvider,
      Provider<DvirFormProvider> daoProvider,
      Provider<DatabaseHelper> helperProvider,
      Provider<DvirMediaRepository> cursorProvider,
      Provider<InspectionMediaRepository> mapperProvider,
      Provider<DvirManager> utilProvider,
      Provider<JobSiteDao> repositoryProvider,
      Provider<WorkOrderDbAdapter> pendingProvider,
      Provider<WorkOrderItemDbAdapter> sessionProvider,
      Provider<MediaFileHelper> settingsProvider) {
    this.contextProvider = contextProvider;
    this.dataSourceProvider = dataSourceProvider;
    this.itemProvider = itemProvider;
    this.adapterProvider = adapterProvider;
    this.tableProvider = tableProvider;
    this.storeProvider = storeProvider;
    this.daoProvider = daoProvider;
    this.helperProvider = helperProvider;
    this.cursorProvider = cursorProvider;
    this.mapperProvider = mapperProvider;
    this.utilProvider = utilProvider;
    this.repositoryProvider = repositoryProvider;
    this.pendingProvider = pendingProvider;
    this.sessionProvider = sessionProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Delegates to provideGson so the Factory contract and direct callers share the null check.
   */
  @Override
  public Gson get() {
    return provideGson();
  }

  /**
   * Java evaluates the fifteen get() calls left to right, from contextProvider to
   * settingsProvider. If one throws, those after it are not resolved and the module is not called.
   * A null Gson becomes a NullPointerException with the message given.
   */
  public Gson provideGson() {
    return Preconditions.checkNotNull(NetworkModule.provideGson(contextProvider.get(), dataSourceProvider.get(), itemProvider.get(), adapterProvider.get(), tableProvider.get(), storeProvider.get(), daoProvider.get(), helperProvider.get(), cursorProvider.get(), mapperProvider.get(), utilProvider.get(), repositoryProvider.get(), pendingProvider.get(), sessionProvider.get(), settingsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static helper with the same parameter order as the constructor; it forwards all fifteen
   * providers unchanged.
   */
  public static Factory<Gson> create(
      Provider<Context> contextProvider,
      Provider<AssetDbHelper> dataSourceProvider,
      Provider<DriverDailyCache> itemProvider,
      Provider<DocumentMediaCache> adapterProvider,
      Provider<DriverHistoryDao> tableProvider,
      Provider<DvirAreaProvider> storeProvider,
      Provider<DvirFormProvider> daoProvider,
      Provider<DatabaseHelper> helperProvider,
      Provider<DvirMediaRepository> cursorProvider,
      Provider<InspectionMediaRepository> mapperProvider,
      Provider<DvirManager> utilProvider,
      Provider<JobSiteDao> repositoryProvider,
      Provider<WorkOrderDbAdapter> pendingProvider,
      Provider<WorkOrderItemDbAdapter> sessionProvider,
      Provider<MediaFileHelper> settingsProvider) {
    return new GsonFactory(contextProvider, dataSourceProvider, itemProvider, adapterProvider, tableProvider, storeProvider, daoProvider, helperProvider, cursorProvider, mapperProvider, utilProvider, repositoryProvider, pendingProvider, sessionProvider, settingsProvider);
  }
}
