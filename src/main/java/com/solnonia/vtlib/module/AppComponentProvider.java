/*
 * Dagger factory for SessionManager, which takes the most inputs of any factory here: fifteen
 * providers are stored at construction, and each get() resolves all of them, passes the values to
 * AppModule.provideSessionManager and returns its non-null result. Several inputs are types built
 * by other factories here: AccountHelper by AuthUtilsProvider, DeviceUtils by
 * WorkOrderHelperProvider and SharedPreferences by SharedPreferencesProvider. In turn,
 * UserSessionProvider and ServiceComponentProvider take SessionManager as an input. When those
 * factories are wired to this one, a dependency that fails here also blocks IUserSession and
 * EldPositionService.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.model.UserSessionFactory;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AccountProvider;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppComponentProvider implements Factory<SessionManager> {
  private final Provider<Context> context;

  /**
   * Field names do not track their types: authUtils holds AccountHelper, workOrderHelper
   * DeviceUtils, dateHelper AssetStatusSync, networkHelper DailyLogManager, locationHelper
   * AssetManager, modelFactory UserPermissionsRequest and calculator UserPermissionChecker. Match
   * providers by type, not by name, when changing the wiring.
   */
  private final Provider<AccountHelper> authUtils;

  private final Provider<DeviceUtils> workOrderHelper;

  private final Provider<AssetStatusSync> dateHelper;

  private final Provider<DailyLogManager> networkHelper;

  private final Provider<DriverHistoryDao> repository;

  private final Provider<AssetManager> locationHelper;

  private final Provider<IntegrationPointsPublisher> integrationPublisher;

  private final Provider<AccountProvider> providerRegistry;

  private final Provider<SharedPreferences> sharedPreferences;

  private final Provider<SyncManager> syncAdapter;

  private final Provider<UserPermissionsRequest> modelFactory;

  private final Provider<UserSessionFactory> userSessionFactory;

  private final Provider<UserPermissionChecker> calculator;

  /**
   * AppPreferences here is a separate input from the android SharedPreferences field; both are
   * passed, at positions fifteen and ten of provideSessionManager.
   */
  private final Provider<AppPreferences> preferences;

  public AppComponentProvider(Provider<Context> context,
      Provider<AccountHelper> authUtils,
      Provider<DeviceUtils> workOrderHelper,
      Provider<AssetStatusSync> dateHelper,
      Provider<DailyLogManager> networkHelper,
      Provider<DriverHistoryDao> repository,
      Provider<AssetManager> locationHelper,
      Provider<IntegrationPointsPublisher> integrationPublisher,
      Provider<AccountProvider> providerRegistry,
      Provider<SharedPreferences> sharedPreferences,
      Provider<SyncManager> syncAdapter,
      Provider<UserPermissionsRequest> modelFactory,
      Provider<UserSessionFactory> userSessionFactory,
      Provider<UserPermissionChecker> calculator,
      Provider<AppPreferences> preferences) {
    // The constructor only stores the providers and resolves nothing, so a null Provider passed
    // here goes unnoticed until get() throws NullPointerException on it.
    this.context = context;
    this.authUtils = authUtils;
    this.workOrderHelper = workOrderHelper;
    this.dateHelper = dateHelper;
    this.networkHelper = networkHelper;
    this.repository = repository;
    this.locationHelper = locationHelper;
    this.integrationPublisher = integrationPublisher;
    this.providerRegistry = providerRegistry;
    this.sharedPreferences = sharedPreferences;
    this.syncAdapter = syncAdapter;
    this.modelFactory = modelFactory;
    this.userSessionFactory = userSessionFactory;
    this.calculator = calculator;
    this.preferences = preferences;
  }

  /**
   * This class keeps no SessionManager reference; every get() calls provideSessionManager again
   * and returns whatever it yields.
   */
  @Override
  public SessionManager get() {
    // Every get() resolves all fifteen providers in parameter order before provideSessionManager runs; an
    // exception from any one aborts the call. All fifteen types differ, so reordered arguments
    // fail to compile. A null SessionManager throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        AppModule.provideSessionManager(context.get(), authUtils.get(), workOrderHelper.get(), dateHelper.get(), networkHelper.get(), repository.get(), locationHelper.get(), integrationPublisher.get(), providerRegistry.get(), sharedPreferences.get(), syncAdapter.get(), modelFactory.get(), userSessionFactory.get(), calculator.get(), preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor with the same fifteen parameters in the same order; each
   * call returns a new factory.
   */
  public static Factory<SessionManager> create(Provider<Context> context,
      Provider<AccountHelper> authUtils,
      Provider<DeviceUtils> workOrderHelper,
      Provider<AssetStatusSync> dateHelper,
      Provider<DailyLogManager> networkHelper,
      Provider<DriverHistoryDao> repository,
      Provider<AssetManager> locationHelper,
      Provider<IntegrationPointsPublisher> integrationPublisher,
      Provider<AccountProvider> providerRegistry,
      Provider<SharedPreferences> sharedPreferences,
      Provider<SyncManager> syncAdapter,
      Provider<UserPermissionsRequest> modelFactory,
      Provider<UserSessionFactory> userSessionFactory,
      Provider<UserPermissionChecker> calculator,
      Provider<AppPreferences> preferences) {
    return new AppComponentProvider(context, authUtils, workOrderHelper, dateHelper, networkHelper, repository, locationHelper, integrationPublisher, providerRegistry, sharedPreferences, syncAdapter, modelFactory, userSessionFactory, calculator, preferences);
  }
}
