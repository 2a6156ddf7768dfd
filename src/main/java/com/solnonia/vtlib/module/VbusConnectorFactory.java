/*
 * Supplies a VbusReaderFactory by passing its three providers, unresolved, to
 * VbusModule.createVbusConnector. The reader factory therefore receives the providers themselves
 * and can resolve context, preferences and user session when it needs them.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.valdelin.VbusReaderFactory;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VbusConnectorFactory implements Factory<VbusReaderFactory> {
  private final Provider<Context> context;

  private final Provider<AppPreferences> preferences;

  private final Provider<IUserSession> userSession;

  public VbusConnectorFactory(Provider<Context> context, Provider<AppPreferences> preferences,
      Provider<IUserSession> userSession) {
    this.context = context;
    this.preferences = preferences;
    this.userSession = userSession;
  }

  @Override
  public VbusReaderFactory get() {
    return provide();
  }

  public VbusReaderFactory provide() {
    // Unlike the network client factories, this does not call get() on its providers, so no
    // dependency is built when it runs. A null result still throws NullPointerException.
    return Preconditions.checkNotNull(VbusModule.createVbusConnector(context, preferences, userSession), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the providers only.
   */
  public static Factory<VbusReaderFactory> create(Provider<Context> context,
      Provider<AppPreferences> preferences, Provider<IUserSession> userSession) {
    return new VbusConnectorFactory(context, preferences, userSession);
  }
}
