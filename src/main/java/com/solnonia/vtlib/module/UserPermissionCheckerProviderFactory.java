/*
 * Holds providers for a UserProvider and an AccountHelper. Each get() resolves them, UserProvider
 * first, and feeds both to the module method, so the checker is built from whatever those
 * providers return at that moment.
 */
package com.solnonia.vtlib.module;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.provider.adapters.UserProvider;
import com.solnonia.vtlib.util.UserPermissionChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Dagger factory for UserPermissionChecker. The result comes from AppModule.provideUserPermissionChecker.
 */
public final class UserPermissionCheckerProviderFactory implements Factory<UserPermissionChecker> {
  private final Provider<UserProvider> provider;
  private final Provider<AccountHelper> authenticationUtil;

  public UserPermissionCheckerProviderFactory(Provider<UserProvider> provider, Provider<AccountHelper> authenticationUtil) {
    this.provider = provider;
    this.authenticationUtil = authenticationUtil;
  }

  /**
   * A null checker from the module becomes a NullPointerException with the message shown rather
   * than being returned.
   */
  @Override
  public UserPermissionChecker get() {
    return Preconditions.checkNotNull(AppModule.provideUserPermissionChecker(this.provider.get(), this.authenticationUtil.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each create() call makes a new factory around the given providers.
   */
  public static Factory<UserPermissionChecker> create(Provider<UserProvider> provider, Provider<AccountHelper> authenticationUtil) {
    return new UserPermissionCheckerProviderFactory(provider, authenticationUtil);
  }
}
