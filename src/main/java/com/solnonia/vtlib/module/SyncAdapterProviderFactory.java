/*
 * Builds a SyncManager for Dagger. get() takes a Context and a NetworkUtils from its providers and
 * passes them to AppModule.provideSyncManager. It throws NullPointerException if that returns
 * null.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.NetworkUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncAdapterProviderFactory implements Factory<SyncManager> {
  private final Provider<Context> context;
  private final Provider<NetworkUtils> utilProvider;

  public SyncAdapterProviderFactory(Provider<Context> context, Provider<NetworkUtils> utilProvider) {
    this.context = context;
    this.utilProvider = utilProvider;
  }

  /**
   * Both providers are asked again on every call, Context first, and the module method runs again
   * each time; this class caches nothing.
   */
  @Override
  public SyncManager get() {
    return Preconditions.checkNotNull(AppModule.provideSyncManager(this.context.get(), this.utilProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SyncManager> create(Provider<Context> context, Provider<NetworkUtils> utilProvider) {
    return new SyncAdapterProviderFactory(context, utilProvider);
  }
}
