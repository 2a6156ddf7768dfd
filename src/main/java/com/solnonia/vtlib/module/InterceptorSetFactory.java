package com.solnonia.vtlib.module;

import java.util.Set;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Builds a OkHttpClient from the whole Set of Interceptor through NetworkModule.provideHttpClient. Every element of the
 * set is passed in, and an empty set is passed on as it is.
 */
public final class InterceptorSetFactory implements Factory<OkHttpClient> {
  private final Provider<Set<Interceptor>> interceptorsProvider;

  public InterceptorSetFactory(
      Provider<Set<Interceptor>> interceptorsProvider) {
    this.interceptorsProvider = interceptorsProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  /**
   * A null OkHttpClient from the module throws NullPointerException with the message below.
   */
  public OkHttpClient provideOkHttpClient() {
    return Preconditions.checkNotNull(NetworkModule.provideHttpClient(interceptorsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(
      Provider<Set<Interceptor>> interceptorsProvider) {
    return new InterceptorSetFactory(interceptorsProvider);
  }
}
