/*
 * Builds a UserDataCleaner for Dagger from thirteen collaborators. They are the account helper, a
 * connection status adapter, several driver caches and DAOs, the two Dvir providers, and the
 * malfunction, request metric, user preference, vbus data and work order stores. get() resolves
 * every provider when it is called, passes the instances to AppModule.provideUserDataCleaner and
 * rejects a null result. create() only wraps the providers. provideServices() reaches the same
 * module method with ready instances instead of providers.
 */
package com.solnonia.vtlib.module;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.provider.adapters.DeviceManagerConnectionStatusDbAdapter;
import com.solnonia.vtlib.provider.adapters.DriverCalcCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentCache;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.provider.adapters.VbusDataProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.services.tasks.UserDataCleaner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Holds one provider per dependency. None is asked for its value until get() runs, so making this
 * factory resolves none of the thirteen inputs.
 */
public final class ServicesProviderFactory implements Factory<UserDataCleaner> {
  private final Provider<AccountHelper> authenticationUtil;
  private final Provider<DeviceManagerConnectionStatusDbAdapter> gateway;
  private final Provider<DriverCalcCache> ownerProvider;
  private final Provider<DriverDailyCache> driverDailyCache;
  private final Provider<DriverDailyDocumentCache> driverDailyDocumentCache;
  private final Provider<DriverHistoryDao> driverHistoryDao;
  private final Provider<DvirProvider> dvirProvider;
  private final Provider<DvirFormProvider> dvirFormProvider;
  private final Provider<EldMalfunctionDao> eldMalfunctionDao;
  private final Provider<RequestMetricProvider> requestMetricProvider;
  private final Provider<UserPreferenceProvider> userPreferenceProvider;
  private final Provider<VbusDataProvider> vbusDataProvider;
  private final Provider<WorkOrderDbAdapter> workOrderDbAdapter;

  /**
   * The constructor, create() and provideServices() all take the thirteen inputs in this order.
   * AppModule.provideUserDataCleaner receives them in the same order. Keep all four lists in step
   * when a dependency is added or removed.
   */
  public ServicesProviderFactory(Provider<AccountHelper> authenticationUtil, Provider<DeviceManagerConnectionStatusDbAdapter> gateway, Provider<DriverCalcCache> ownerProvider, Provider<DriverDailyCache> driverDailyCache, Provider<DriverDailyDocumentCache> driverDailyDocumentCache, Provider<DriverHistoryDao> driverHistoryDao, Provider<DvirProvider> dvirProvider, Provider<DvirFormProvider> dvirFormProvider, Provider<EldMalfunctionDao> eldMalfunctionDao, Provider<RequestMetricProvider> requestMetricProvider, Provider<UserPreferenceProvider> userPreferenceProvider, Provider<VbusDataProvider> vbusDataProvider, Provider<WorkOrderDbAdapter> workOrderDbAdapter) {
    // These are plain assignments. A null provider is stored as is and only fails when get() calls
    // it.
    this.authenticationUtil = authenticationUtil;
    this.gateway = gateway;
    this.ownerProvider = ownerProvider;
    this.driverDailyCache = driverDailyCache;
    this.driverDailyDocumentCache = driverDailyDocumentCache;
    this.driverHistoryDao = driverHistoryDao;
    this.dvirProvider = dvirProvider;
    this.dvirFormProvider = dvirFormProvider;
    this.eldMalfunctionDao = eldMalfunctionDao;
    this.requestMetricProvider = requestMetricProvider;
    this.userPreferenceProvider = userPreferenceProvider;
    this.vbusDataProvider = vbusDataProvider;
    this.workOrderDbAdapter = workOrderDbAdapter;
  }

  /**
   * Java evaluates the thirteen get() calls left to right in argument order, on every invocation,
   * so any provider with side effects runs them in this order each time. If the module returns
   * null, NullPointerException is thrown with the message shown instead of a value being returned.
   */
  @Override
  public UserDataCleaner get() {
    return Preconditions.checkNotNull(AppModule.provideUserDataCleaner(this.authenticationUtil.get(), this.gateway.get(), this.ownerProvider.get(), this.driverDailyCache.get(), this.driverDailyDocumentCache.get(), this.driverHistoryDao.get(), this.dvirProvider.get(), this.dvirFormProvider.get(), this.eldMalfunctionDao.get(), this.requestMetricProvider.get(), this.userPreferenceProvider.get(), this.vbusDataProvider.get(), this.workOrderDbAdapter.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * This static entry point only wraps the providers. It resolves nothing, so calling it while the
   * graph is wired creates none of the caches or DAOs.
   */
  public static Factory<UserDataCleaner> create(Provider<AccountHelper> authenticationUtil, Provider<DeviceManagerConnectionStatusDbAdapter> gateway, Provider<DriverCalcCache> ownerProvider, Provider<DriverDailyCache> driverDailyCache, Provider<DriverDailyDocumentCache> driverDailyDocumentCache, Provider<DriverHistoryDao> driverHistoryDao, Provider<DvirProvider> dvirProvider, Provider<DvirFormProvider> dvirFormProvider, Provider<EldMalfunctionDao> eldMalfunctionDao, Provider<RequestMetricProvider> requestMetricProvider, Provider<UserPreferenceProvider> userPreferenceProvider, Provider<VbusDataProvider> vbusDataProvider, Provider<WorkOrderDbAdapter> workOrderDbAdapter) {
    return new ServicesProviderFactory(authenticationUtil, gateway, ownerProvider, driverDailyCache, driverDailyDocumentCache, driverHistoryDao, dvirProvider, dvirFormProvider, eldMalfunctionDao, requestMetricProvider, userPreferenceProvider, vbusDataProvider, workOrderDbAdapter);
  }

  /**
   * Takes the instances directly and returns the module's result as is, without the null check
   * that get() applies. Its argument order matches AppModule.provideUserDataCleaner.
   */
  public static UserDataCleaner provideServices(AccountHelper authenticationUtil, DeviceManagerConnectionStatusDbAdapter gateway, DriverCalcCache ownerProvider, DriverDailyCache driverDailyCache, DriverDailyDocumentCache driverDailyDocumentCache, DriverHistoryDao driverHistoryDao, DvirProvider dvirProvider, DvirFormProvider dvirFormProvider, EldMalfunctionDao eldMalfunctionDao, RequestMetricProvider requestMetricProvider, UserPreferenceProvider userPreferenceProvider, VbusDataProvider vbusDataProvider, WorkOrderDbAdapter workOrderDbAdapter) {
    return AppModule.provideUserDataCleaner(authenticationUtil, gateway, ownerProvider, driverDailyCache, driverDailyDocumentCache, driverHistoryDao, dvirProvider, dvirFormProvider, eldMalfunctionDao, requestMetricProvider, userPreferenceProvider, vbusDataProvider, workOrderDbAdapter);
  }
}
