package com.solnonia.vtlib.module;

import java.util.Set;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Builds a z from the whole Set of w through NetworkModule.provideHttpClient. Every element of the
 * set is passed in, and an empty set is passed on as it is.
 */
public final class InterceptorSetFactory implements Factory<z> {
  private final Provider<Set<w>> interceptorsProvider;

  public InterceptorSetFactory(
      Provider<Set<w>> interceptorsProvider) {
    this.interceptorsProvider = interceptorsProvider;
  }

  @Override
  public z get() {
    return provideInterceptors();
  }

  /**
   * A null z from the module throws NullPointerException with the message below.
   */
  public z provideInterceptors() {
    return Preconditions.checkNotNull(NetworkModule.provideHttpClient(interceptorsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<z> create(
      Provider<Set<w>> interceptorsProvider) {
    return new InterceptorSetFactory(interceptorsProvider);
  }
}
