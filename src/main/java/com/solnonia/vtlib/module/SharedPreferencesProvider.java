/*
 * Supplies SharedPreferences by passing a freshly resolved Context to
 * AppModule.provideSharedPreferences on each get(), throwing NullPointerException if that returns
 * null. Four factories here take SharedPreferences as input.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SharedPreferencesProvider implements Factory<SharedPreferences> {
  private final Provider<Context> context;

  public SharedPreferencesProvider(Provider<Context> context) {
    this.context = context;
  }

  @Override
  public SharedPreferences get() {
    return Preconditions.checkNotNull(
        AppModule.provideSharedPreferences(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a new factory on each call.
   */
  public static Factory<SharedPreferences> create(Provider<Context> context) {
    return new SharedPreferencesProvider(context);
  }
}
