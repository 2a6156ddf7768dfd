/*
 * Supplies a MessagingTokenClient by calling NetworkModule.provideGoogleCloudMessagingService with
 * a Context, an ApiClient and a Gson, each read fresh from its provider on every get(). A null
 * result becomes a NullPointerException instead of being returned.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.MessagingTokenClient;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AlertFactory implements Factory<MessagingTokenClient> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public AlertFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public MessagingTokenClient get() {
    return provideMessagingTokenClient();
  }

  /**
   * Arguments are resolved left to right (Context, ApiClient, Gson), so if an earlier provider
   * throws, the later ones are never asked and the module is not called.
   */
  public MessagingTokenClient provideMessagingTokenClient() {
    return Preconditions.checkNotNull(NetworkModule.provideGoogleCloudMessagingService(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static equivalent of the constructor.
   */
  public static Factory<MessagingTokenClient> create(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    return new AlertFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
