package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.json.adapter.SessionSettings;
import com.solnonia.vtlib.authentication.util.AccountHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.Interceptor;

/**
 * Supplies a Interceptor from NetworkModule.provideAuthInterceptor, built from Context, AccountHelper and
 * SessionSettings. All three are resolved and the module is called again on every get().
 */
public final class OkHttpClientFactory implements Factory<Interceptor> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountHelper> authUtilProvider;

  private final Provider<SessionSettings> sessionProvider;

  public OkHttpClientFactory(Provider<Context> contextProvider,
      Provider<AccountHelper> authUtilProvider,
      Provider<SessionSettings> sessionProvider) {
    this.contextProvider = contextProvider;
    this.authUtilProvider = authUtilProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public Interceptor get() {
    return provideInterceptor();
  }

  /**
   * A null from the module becomes a NullPointerException with the message below, so a null Interceptor is
   * never handed on.
   */
  public Interceptor provideInterceptor() {
    return Preconditions.checkNotNull(NetworkModule.provideAuthInterceptor(contextProvider.get(), authUtilProvider.get(), sessionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Interceptor> create(Provider<Context> contextProvider,
      Provider<AccountHelper> authUtilProvider,
      Provider<SessionSettings> sessionProvider) {
    return new OkHttpClientFactory(contextProvider, authUtilProvider, sessionProvider);
  }
}
