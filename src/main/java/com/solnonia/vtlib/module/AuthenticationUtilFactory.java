/*
 * Dagger factory for the account-creation helper. On each request it resolves its context, account
 * helper, session API client, remote request objects, session and sync managers and preferences.
 * It then passes them to AuthenticationModuleHelper.provideAccountCreator and rejects a null
 * result with NullPointerException. Nothing is memoized, so every get() resolves all dependencies
 * again and asks the helper anew. The SessionApiClient it consumes is the type
 * AuthenticatorFactory produces.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.remote.AccountDetailsRequest;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.remote.UserRequest;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.authenticator.SessionApiClient;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthenticationUtilFactory implements Factory {
   /**
    * Providers are matched by position, not by name. Each field's type, not its name, shows what
    * it yields. The constructor, create() and the helper call all use this same order, so a new
    * dependency must be inserted at the same position in all three places.
    */
   private final Provider<Context> contextProvider;
   private final Provider<AccountHelper> authUtilHelperProvider;
   private final Provider<SessionApiClient> authenticatorProvider;
   private final Provider<UserPermissionsRequest> repositoryProvider;
   private final Provider<AccountDetailsRequest> settingsProvider;
   private final Provider<UserRequest> accountProvider;
   private final Provider<SessionManager> appProvider;
   private final Provider<SyncManager> syncAdapterProvider;
   private final Provider<AppPreferences> preferencesProvider;

   @Override
   public Object get() {
      // Forwards to provideAccountCreator so callers using the raw Factory type get the typed
      // result.
      return this.provideAccountCreator();
   }

   /**
    * Only stores the providers; no dependency is touched until provideAccountCreator is called.
    */
   public AuthenticationUtilFactory(Provider<Context> contextProvider, Provider<AccountHelper> authUtilHelperProvider, Provider<SessionApiClient> authenticatorProvider, Provider<UserPermissionsRequest> repositoryProvider, Provider<AccountDetailsRequest> settingsProvider, Provider<UserRequest> accountProvider, Provider<SessionManager> appProvider, Provider<SyncManager> syncAdapterProvider, Provider<AppPreferences> preferencesProvider) {
      this.contextProvider = contextProvider;
      this.authUtilHelperProvider = authUtilHelperProvider;
      this.authenticatorProvider = authenticatorProvider;
      this.repositoryProvider = repositoryProvider;
      this.settingsProvider = settingsProvider;
      this.accountProvider = accountProvider;
      this.appProvider = appProvider;
      this.syncAdapterProvider = syncAdapterProvider;
      this.preferencesProvider = preferencesProvider;
   }

   /**
    * get() is called on every provider in declaration order before the helper runs. A failing
    * dependency therefore surfaces here, on first use, rather than when the factory is built.
    */
   public AccountCreator provideAccountCreator() {
      return Preconditions.checkNotNull(AuthenticationModuleHelper.provideAccountCreator(this.contextProvider.get(), this.authUtilHelperProvider.get(), this.authenticatorProvider.get(), this.repositoryProvider.get(), this.settingsProvider.get(), this.accountProvider.get(), this.appProvider.get(), this.syncAdapterProvider.get(), this.preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static creation path; equivalent to calling the constructor with the same providers in the
    * same order.
    */
   public static Factory<AccountCreator> create(Provider<Context> contextProvider, Provider<AccountHelper> authUtilHelperProvider, Provider<SessionApiClient> authenticatorProvider, Provider<UserPermissionsRequest> repositoryProvider, Provider<AccountDetailsRequest> settingsProvider, Provider<UserRequest> accountProvider, Provider<SessionManager> appProvider, Provider<SyncManager> syncAdapterProvider, Provider<AppPreferences> preferencesProvider) {
      return new AuthenticationUtilFactory(contextProvider, authUtilHelperProvider, authenticatorProvider, repositoryProvider, settingsProvider, accountProvider, appProvider, syncAdapterProvider, preferencesProvider);
   }
}
