/*
 * Builds a Monitor through ServiceModule.provideStorageSpaceCheck from a user session, a Handler,
 * an EldMalfunctionDao and AppPreferences. Each get() resolves the four providers in that order
 * and throws NullPointerException if the Monitor is null. ComplianceTestSyncProvider produces the
 * same Monitor type through a different module method.
 */
package com.solnonia.vtlib.module;

import android.os.Handler;

import com.solnonia.vtlib.compliance_tests.Monitor;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ComplianceTestProvider implements Factory<Monitor> {
  private final Provider<IUserSession> userSession;

  private final Provider<Handler> handler;

  private final Provider<EldMalfunctionDao> dataSource;

  private final Provider<AppPreferences> preferences;

  /**
   * Parameter order matches the argument order later passed to provideStorageSpaceCheck; the
   * constructor only stores the providers.
   */
  public ComplianceTestProvider(Provider<IUserSession> userSession,
      Provider<Handler> handler,
      Provider<EldMalfunctionDao> dataSource,
      Provider<AppPreferences> preferences) {
    this.userSession = userSession;
    this.handler = handler;
    this.dataSource = dataSource;
    this.preferences = preferences;
  }

  @Override
  public Monitor get() {
    return Preconditions.checkNotNull(
        ServiceModule.provideStorageSpaceCheck(userSession.get(), handler.get(), dataSource.get(), preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Monitor> create(Provider<IUserSession> userSession,
      Provider<Handler> handler,
      Provider<EldMalfunctionDao> dataSource,
      Provider<AppPreferences> preferences) {
    return new ComplianceTestProvider(userSession, handler, dataSource, preferences);
  }
}
