/*
 * Adapts NetworkModule.provideApiClient to Dagger's Factory contract so an ApiClient can be
 * requested from the graph. The six providers are captured at construction and none is touched
 * until get(), which delegates to provideApiClient. That method resolves each dependency and
 * passes them by position to the module. This class keeps no instance, so every get() reaches the
 * module again.
 */
package com.solnonia.vtlib.module;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.json.adapter.SessionSettings;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.preferences.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

public final class AccountServiceFactory implements Factory<ApiClient> {
  /**
   * Holds one provider per parameter of NetworkModule.provideApiClient, and the field order
   * follows that method's parameter order.
   */
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<AppPreferenceHelper> settingsProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<SessionSettings> sessionProvider;

  public AccountServiceFactory(
      Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<AppPreferenceHelper> settingsProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<SessionSettings> sessionProvider) {
    // Stores the providers as given without calling or checking them, so a missing binding only
    // shows up when get() runs.
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.settingsProvider = settingsProvider;
    this.preferencesProvider = preferencesProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.sessionProvider = sessionProvider;
  }

  /**
   * Delegates to provideApiClient so Dagger's get() and direct callers share one path, including
   * its null check.
   */
  @Override
  public ApiClient get() {
    return provideApiClient();
  }

  /**
   * Resolves Context, OkHttpClient, AppPreferenceHelper, AppPreferences, AccountManager, then
   * SessionSettings, in that order. A throwing provider stops the later ones, and a null result
   * throws NullPointerException with the message below.
   */
  public ApiClient provideApiClient() {
    return Preconditions.checkNotNull(NetworkModule.provideApiClient(contextProvider.get(), clientProvider.get(), settingsProvider.get(), preferencesProvider.get(), accountManagerProvider.get(), sessionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static equivalent of the constructor, whose parameter order it must keep, since all six
   * providers are passed by position.
   */
  public static Factory<ApiClient> create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<AppPreferenceHelper> settingsProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<SessionSettings> sessionProvider) {
    return new AccountServiceFactory(contextProvider, clientProvider, settingsProvider, preferencesProvider, accountManagerProvider, sessionProvider);
  }
}
