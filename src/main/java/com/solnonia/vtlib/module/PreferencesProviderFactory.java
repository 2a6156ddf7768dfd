/*
 * Builds AppPreferences for Dagger. On get() it takes a Context, a SharedPreferences and an
 * AssetDbHelper from its providers. It passes them in that order to
 * AppModule.provideAppPreferences. create() just wraps the three providers.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PreferencesProviderFactory implements Factory<AppPreferences> {
  private final Provider<Context> context;
  private final Provider<SharedPreferences> sharedPreferences;
  private final Provider<AssetDbHelper> provider;

  public PreferencesProviderFactory(Provider<Context> context, Provider<SharedPreferences> sharedPreferences, Provider<AssetDbHelper> provider) {
    this.context = context;
    this.sharedPreferences = sharedPreferences;
    this.provider = provider;
  }

  /**
   * Nothing is kept between calls, so each get() goes through the providers and the module method
   * again. A null from the module throws NullPointerException.
   */
  @Override
  public AppPreferences get() {
    return Preconditions.checkNotNull(AppModule.provideAppPreferences(this.context.get(), this.sharedPreferences.get(), this.provider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppPreferences> create(Provider<Context> context, Provider<SharedPreferences> sharedPreferences, Provider<AssetDbHelper> provider) {
    return new PreferencesProviderFactory(context, sharedPreferences, provider);
  }
}
