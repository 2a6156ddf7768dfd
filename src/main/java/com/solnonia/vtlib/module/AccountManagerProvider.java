/*
 * Dagger factory that yields an AccountManager by passing the Context from its provider to
 * AppModule.provideAccountManager on each get(), throwing NullPointerException if that method
 * returns null.
 */
package com.solnonia.vtlib.module;

import android.accounts.AccountManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AccountManagerProvider implements Factory<AccountManager> {
  private final Provider<Context> context;

  public AccountManagerProvider(Provider<Context> context) {
    this.context = context;
  }

  @Override
  public AccountManager get() {
    return Preconditions.checkNotNull(
        AppModule.provideAccountManager(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor; each call builds a new factory around the given Context
   * provider.
   */
  public static Factory<AccountManager> create(Provider<Context> context) {
    return new AccountManagerProvider(context);
  }
}
