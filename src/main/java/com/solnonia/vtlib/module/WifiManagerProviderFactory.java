/*
 * Obtains a WifiManager from the provided Context through AppModule.provideWifiManager and turns a
 * null result into NullPointerException; create() wraps the single Context provider.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WifiManagerProviderFactory implements Factory<WifiManager> {
  private final Provider<Context> context;

  public WifiManagerProviderFactory(Provider<Context> context) {
    this.context = context;
  }

  /**
   * The Context provider is asked again on every call.
   */
  @Override
  public WifiManager get() {
    return Preconditions.checkNotNull(AppModule.provideWifiManager(this.context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<WifiManager> create(Provider<Context> context) {
    return new WifiManagerProviderFactory(context);
  }
}
