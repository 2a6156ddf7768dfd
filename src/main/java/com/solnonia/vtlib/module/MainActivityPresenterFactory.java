/*
 * Supplies a MainActivityPresenter by holding twelve providers, resolving all of them on each
 * get() and passing them to MainActivityModule.createPresenter, which builds a LoginPresenter. The
 * Intent provider is among them, so every get() depends on the splash fragment being attached to
 * its activity at that moment. A null presenter is rejected with an exception rather than
 * returned.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hvat.main_activity.SplashContract;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.UserPermissionChecker;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainActivityPresenterFactory implements Factory<SplashContract.MainActivityPresenter> {
  /**
   * Held as providers so that no dependency is built until a presenter is requested.
   */
  private final Provider<SplashContract.MainActivityArgs> args;

  private final Provider<Intent> intent;

  /**
   * Supplies the SessionManager that createPresenter receives as sessionManager.
   */
  private final Provider<SessionManager> appComponent;

  private final Provider<AccountHelper> authManager;

  private final Provider<UserPermissionChecker> clock;

  private final Provider<SyncManager> syncAdapter;

  private final Provider<AccountCreator> authTokenManager;

  private final Provider<Context> context;

  private final Provider<HosAccountProperties> deviceInfo;

  /**
   * Supplies the UserPreferenceProvider argument of createPresenter.
   */
  private final Provider<UserPreferenceProvider> eventStore;

  private final Provider<AppPreferences> preferences;

  private final Provider<SchedulerProvider> locationTracker;

  /**
   * Stores the twelve providers as given. The order here matches createPresenter's parameter list,
   * which is also the order provide() resolves them in.
   */
  public MainActivityPresenterFactory(Provider<SplashContract.MainActivityArgs> args,
      Provider<Intent> intent, Provider<SessionManager> appComponent,
      Provider<AccountHelper> authManager, Provider<UserPermissionChecker> clock,
      Provider<SyncManager> syncAdapter, Provider<AccountCreator> authTokenManager,
      Provider<Context> context, Provider<HosAccountProperties> deviceInfo,
      Provider<UserPreferenceProvider> eventStore, Provider<AppPreferences> preferences,
      Provider<SchedulerProvider> locationTracker) {
    this.args = args;
    this.intent = intent;
    this.appComponent = appComponent;
    this.authManager = authManager;
    this.clock = clock;
    this.syncAdapter = syncAdapter;
    this.authTokenManager = authTokenManager;
    this.context = context;
    this.deviceInfo = deviceInfo;
    this.eventStore = eventStore;
    this.preferences = preferences;
    this.locationTracker = locationTracker;
  }

  @Override
  public SplashContract.MainActivityPresenter get() {
    return provide();
  }

  public SplashContract.MainActivityPresenter provide() {
    // Providers are resolved left to right in createPresenter's parameter order, with syncAdapter
    // before authTokenManager; createPresenter swaps those two when it calls LoginPresenter.
    // checkNotNull throws NullPointerException with the shown message on a null result.
    return Preconditions.checkNotNull(MainActivityModule.createPresenter(args.get(), intent.get(), appComponent.get(), authManager.get(), clock.get(), syncAdapter.get(), authTokenManager.get(), context.get(), deviceInfo.get(), eventStore.get(), preferences.get(), locationTracker.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static wiring entry point; it creates a new factory on each call and resolves nothing.
   */
  public static Factory<SplashContract.MainActivityPresenter> create(
      Provider<SplashContract.MainActivityArgs> args, Provider<Intent> intent,
      Provider<SessionManager> appComponent, Provider<AccountHelper> authManager,
      Provider<UserPermissionChecker> clock, Provider<SyncManager> syncAdapter,
      Provider<AccountCreator> authTokenManager, Provider<Context> context,
      Provider<HosAccountProperties> deviceInfo, Provider<UserPreferenceProvider> eventStore,
      Provider<AppPreferences> preferences, Provider<SchedulerProvider> locationTracker) {
    return new MainActivityPresenterFactory(args, intent, appComponent, authManager, clock, syncAdapter, authTokenManager, context, deviceInfo, eventStore, preferences, locationTracker);
  }
}
