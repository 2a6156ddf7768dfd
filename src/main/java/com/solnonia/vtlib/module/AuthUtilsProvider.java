/*
 * Produces AccountHelper instances for injection. get() resolves Context, AccountManager and
 * NetworkUtils in that order, hands them to AppModule.provideAccountHelper and rejects a null
 * result with NullPointerException. AccountManagerProvider yields the AccountManager type this
 * factory consumes, and AppComponentProvider takes AccountHelper as input.
 */
package com.solnonia.vtlib.module;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.util.NetworkUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds an AccountHelper through AppModule.provideAccountHelper. The AccountManager comes from
 * whichever Provider<AccountManager> is passed in and is resolved fresh on each get().
 */
public final class AuthUtilsProvider implements Factory<AccountHelper> {
  private final Provider<Context> context;

  private final Provider<AccountManager> accountManager;

  /**
   * Named preferenceHelper but typed Provider<NetworkUtils>; it supplies the third argument to
   * provideAccountHelper.
   */
  private final Provider<NetworkUtils> preferenceHelper;

  public AuthUtilsProvider(Provider<Context> context,
      Provider<AccountManager> accountManager,
      Provider<NetworkUtils> preferenceHelper) {
    this.context = context;
    this.accountManager = accountManager;
    this.preferenceHelper = preferenceHelper;
  }

  @Override
  public AccountHelper get() {
    return Preconditions.checkNotNull(
        AppModule.provideAccountHelper(context.get(), accountManager.get(), preferenceHelper.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountHelper> create(Provider<Context> context,
      Provider<AccountManager> accountManager,
      Provider<NetworkUtils> preferenceHelper) {
    return new AuthUtilsProvider(context, accountManager, preferenceHelper);
  }
}
