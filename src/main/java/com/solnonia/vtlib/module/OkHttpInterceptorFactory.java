/*
 * Adapts the module's two-argument interceptor method to Dagger's Factory so the graph can request
 * it. Both providers are read on every get() and nothing is held between calls.
 */
package com.solnonia.vtlib.module;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.RequestDataMetricProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;

/**
 * Supplies a Interceptor from NetworkModule.provideRequestMetricsInterceptor. It takes no Context, only
 * RequestDataMetricProvider and AppPreferences.
 */
public final class OkHttpInterceptorFactory implements Factory<Interceptor> {
  /**
   * Supplies the RequestDataMetricProvider, which is passed first to the module.
   */
  private final Provider<RequestDataMetricProvider> storeProvider;

  private final Provider<AppPreferences> preferencesProvider;

  public OkHttpInterceptorFactory(Provider<RequestDataMetricProvider> storeProvider,
      Provider<AppPreferences> preferencesProvider) {
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public Interceptor get() {
    return provideInterceptor();
  }

  /**
   * RequestDataMetricProvider is resolved before AppPreferences, and a null Interceptor from the
   * module throws NullPointerException with the message shown.
   */
  public Interceptor provideInterceptor() {
    return Preconditions.checkNotNull(NetworkModule.provideRequestMetricsInterceptor(storeProvider.get(), preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Interceptor> create(
      Provider<RequestDataMetricProvider> storeProvider,
      Provider<AppPreferences> preferencesProvider) {
    return new OkHttpInterceptorFactory(storeProvider, preferencesProvider);
  }
}
