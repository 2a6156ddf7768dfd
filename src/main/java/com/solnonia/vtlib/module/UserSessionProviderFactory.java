/*
 * Builds a UserSessionFactory for Dagger. get() resolves five providers in order: an
 * AccountHelper, a UserPreferenceProvider, HosAccountProperties, Resources and a
 * HosContainerFactory. It passes them to AppModule.provideUserSessionFactory, and a null result
 * throws NullPointerException. create() only stores the providers, so none is resolved while the
 * graph is wired.
 */
package com.solnonia.vtlib.module;

import android.content.res.Resources;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.HosContainerFactory;
import com.solnonia.vtlib.model.UserSessionFactory;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.util.HosAccountProperties;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserSessionProviderFactory implements Factory<UserSessionFactory> {
  private final Provider<AccountHelper> authenticationUtil;
  private final Provider<UserPreferenceProvider> provider;
  /**
   * This HosAccountProperties provider feeds the third argument of the module call.
   */
  private final Provider<HosAccountProperties> utilProvider;
  private final Provider<Resources> resources;
  private final Provider<HosContainerFactory> hosContainerFactory;

  public UserSessionProviderFactory(Provider<AccountHelper> authenticationUtil, Provider<UserPreferenceProvider> provider, Provider<HosAccountProperties> utilProvider, Provider<Resources> resources, Provider<HosContainerFactory> hosContainerFactory) {
    this.authenticationUtil = authenticationUtil;
    this.provider = provider;
    this.utilProvider = utilProvider;
    this.resources = resources;
    this.hosContainerFactory = hosContainerFactory;
  }

  /**
   * Each call resolves all five providers again and calls the module again. Nothing is cached in
   * this class, so repeated calls yield distinct objects whenever the module creates new ones.
   */
  @Override
  public UserSessionFactory get() {
    return Preconditions.checkNotNull(AppModule.provideUserSessionFactory(this.authenticationUtil.get(), this.provider.get(), this.utilProvider.get(), this.resources.get(), this.hosContainerFactory.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UserSessionFactory> create(Provider<AccountHelper> authenticationUtil, Provider<UserPreferenceProvider> provider, Provider<HosAccountProperties> utilProvider, Provider<Resources> resources, Provider<HosContainerFactory> hosContainerFactory) {
    return new UserSessionProviderFactory(authenticationUtil, provider, utilProvider, resources, hosContainerFactory);
  }
}
