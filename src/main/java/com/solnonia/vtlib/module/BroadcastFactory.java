/*
 * Supplies a ReassignPushSender by passing a Context, an ApiClient and a UserPermissionChecker to
 * NetworkModule.provideReassignPushSender. The providers are captured at construction and resolved
 * only inside provideReassignPushSender, once per get().
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.remote.ReassignPushSender;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.util.UserPermissionChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BroadcastFactory implements Factory<ReassignPushSender> {
  private final Provider<Context> contextProvider;

  /**
   * Holds the ApiClient provider, whose value is passed second to the module.
   */
  private final Provider<ApiClient> accountServiceProvider;

  private final Provider<UserPermissionChecker> utilProvider;

  public BroadcastFactory(Provider<Context> contextProvider,
      Provider<ApiClient> accountServiceProvider,
      Provider<UserPermissionChecker> utilProvider) {
    this.contextProvider = contextProvider;
    this.accountServiceProvider = accountServiceProvider;
    this.utilProvider = utilProvider;
  }

  @Override
  public ReassignPushSender get() {
    return provideReassignPushSender();
  }

  /**
   * The three values are resolved left to right, and a null from the module becomes a
   * NullPointerException rather than being returned to the caller.
   */
  public ReassignPushSender provideReassignPushSender() {
    return Preconditions.checkNotNull(NetworkModule.provideReassignPushSender(contextProvider.get(), accountServiceProvider.get(), utilProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ReassignPushSender> create(
      Provider<Context> contextProvider,
      Provider<ApiClient> accountServiceProvider,
      Provider<UserPermissionChecker> utilProvider) {
    return new BroadcastFactory(contextProvider, accountServiceProvider, utilProvider);
  }
}
