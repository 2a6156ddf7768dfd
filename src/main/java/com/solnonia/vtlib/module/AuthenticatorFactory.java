/*
 * Dagger factory that builds the session API client from the application context and an ApiClient
 * by delegating to AuthenticationModuleHelper.provideSessionApiClient. Nothing is cached, so each
 * get() resolves both providers and asks the helper again.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.authentication.authenticator.SessionApiClient;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthenticatorFactory implements Factory {
   private final Provider<Context> contextProvider;
   private final Provider<ApiClient> clientProvider;

   @Override
   public Object get() {
      return this.provideSessionApiClient();
   }

   /**
    * Stores the providers only; neither the context nor the ApiClient is obtained until
    * provideSessionApiClient runs.
    */
   public AuthenticatorFactory(Provider<Context> contextProvider, Provider<ApiClient> clientProvider) {
      this.contextProvider = contextProvider;
      this.clientProvider = clientProvider;
   }

   public SessionApiClient provideSessionApiClient() {
      // A null from provideSessionApiClient fails here with NullPointerException.
      return Preconditions.checkNotNull(AuthenticationModuleHelper.provideSessionApiClient(this.contextProvider.get(), this.clientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static creation path returning the typed Factory view of a new instance.
    */
   public static Factory<SessionApiClient> create(Provider<Context> contextProvider, Provider<ApiClient> clientProvider) {
      return new AuthenticatorFactory(contextProvider, clientProvider);
   }
}
