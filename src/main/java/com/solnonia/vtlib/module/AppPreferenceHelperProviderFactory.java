/*
 * Produces an AppPreferenceHelper for Dagger. It pulls a Context, a SharedPreferences and a
 * UserPreferenceProvider from its three providers and passes them, in that order, to
 * AppModule.provideAppPreferenceHelper. create() only wraps the providers; get() does the work.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppPreferenceHelperProviderFactory implements Factory<AppPreferenceHelper> {
  private final Provider<Context> context;
  private final Provider<SharedPreferences> sharedPreferences;
  private final Provider<UserPreferenceProvider> provider;

  public AppPreferenceHelperProviderFactory(Provider<Context> context, Provider<SharedPreferences> sharedPreferences, Provider<UserPreferenceProvider> provider) {
    this.context = context;
    this.sharedPreferences = sharedPreferences;
    this.provider = provider;
  }

  /**
   * Each call asks every provider again and runs the module method again, so nothing is cached
   * here. A null result throws NullPointerException with the given message.
   */
  @Override
  public AppPreferenceHelper get() {
    return Preconditions.checkNotNull(AppModule.provideAppPreferenceHelper(this.context.get(), this.sharedPreferences.get(), this.provider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppPreferenceHelper> create(Provider<Context> context, Provider<SharedPreferences> sharedPreferences, Provider<UserPreferenceProvider> provider) {
    return new AppPreferenceHelperProviderFactory(context, sharedPreferences, provider);
  }
}
