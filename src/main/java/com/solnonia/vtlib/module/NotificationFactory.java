/*
 * Supplies a UserRequest by calling NetworkModule.provideMyUserService with a Context, an
 * ApiClient and a Gson, read from their providers on each get(); nothing is cached in between.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.UserRequest;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NotificationFactory implements Factory<UserRequest> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public NotificationFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public UserRequest get() {
    return provideUserRequest();
  }

  /**
   * The three arguments are resolved left to right, and a null from provideMyUserService throws
   * NullPointerException instead of being returned.
   */
  public UserRequest provideUserRequest() {
    return Preconditions.checkNotNull(NetworkModule.provideMyUserService(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UserRequest> create(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    return new NotificationFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
