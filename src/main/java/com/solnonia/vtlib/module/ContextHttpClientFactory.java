/*
 * Holds a single Context provider and reads it on every get(), so the Context passed to the module
 * is whatever that provider returns at call time.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;

/**
 * Supplies a Interceptor from NetworkModule.provideLoggingInterceptor, which needs only the Context. Each
 * get() builds a new result.
 */
public final class ContextHttpClientFactory implements Factory<Interceptor> {
  private final Provider<Context> contextProvider;

  public ContextHttpClientFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Interceptor get() {
    return provideInterceptor();
  }

  /**
   * If the module returns null, checkNotNull throws NullPointerException carrying the message
   * shown, so callers never receive a null Interceptor.
   */
  public Interceptor provideInterceptor() {
    return Preconditions.checkNotNull(NetworkModule.provideLoggingInterceptor(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Interceptor> create(Provider<Context> contextProvider) {
    return new ContextHttpClientFactory(contextProvider);
  }
}
