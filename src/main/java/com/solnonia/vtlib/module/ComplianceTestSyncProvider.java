/*
 * Builds a Monitor through ServiceModule.provideUnidentifiedDrivingCheck. Each get() resolves six
 * providers in field order (user session, Handler, DriverHistoryDao, EldMalfunctionDao,
 * AppPreferences, SyncManager). An exception from any of them aborts the call before the module
 * method runs, and a null Monitor throws NullPointerException. It shares the Monitor return type
 * with ComplianceTestProvider, which needs neither the DriverHistoryDao nor the SyncManager.
 */
package com.solnonia.vtlib.module;

import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.Monitor;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Monitor factory that also takes a DriverHistoryDao and a SyncManager and passes them to
 * provideUnidentifiedDrivingCheck.
 */
public final class ComplianceTestSyncProvider implements Factory<Monitor> {
  private final Provider<IUserSession> userSession;

  private final Provider<Handler> handler;

  /**
   * DriverHistoryDao and EldMalfunctionDao are distinct types, so swapping repository and
   * dataSource in the call would not compile.
   */
  private final Provider<DriverHistoryDao> repository;

  private final Provider<EldMalfunctionDao> dataSource;

  private final Provider<AppPreferences> preferences;

  private final Provider<SyncManager> syncAdapter;

  public ComplianceTestSyncProvider(Provider<IUserSession> userSession,
      Provider<Handler> handler,
      Provider<DriverHistoryDao> repository,
      Provider<EldMalfunctionDao> dataSource,
      Provider<AppPreferences> preferences,
      Provider<SyncManager> syncAdapter) {
    this.userSession = userSession;
    this.handler = handler;
    this.repository = repository;
    this.dataSource = dataSource;
    this.preferences = preferences;
    this.syncAdapter = syncAdapter;
  }

  @Override
  public Monitor get() {
    return Preconditions.checkNotNull(
        ServiceModule.provideUnidentifiedDrivingCheck(userSession.get(), handler.get(), repository.get(), dataSource.get(), preferences.get(), syncAdapter.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a new factory on each call, with parameters in the constructor's order.
   */
  public static Factory<Monitor> create(Provider<IUserSession> userSession,
      Provider<Handler> handler,
      Provider<DriverHistoryDao> repository,
      Provider<EldMalfunctionDao> dataSource,
      Provider<AppPreferences> preferences,
      Provider<SyncManager> syncAdapter) {
    return new ComplianceTestSyncProvider(userSession, handler, repository, dataSource, preferences, syncAdapter);
  }
}
