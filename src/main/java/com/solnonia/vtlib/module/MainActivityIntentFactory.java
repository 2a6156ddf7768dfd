/*
 * Supplies the launch Intent of the activity that hosts the splash fragment. It resolves the
 * SplashScreenFragment provider, delegates to MainActivityModule.provideIntent, and throws if the
 * result is null.
 */
package com.solnonia.vtlib.module;

import android.content.Intent;

import com.solnonia.hvat.main_activity.SplashScreenFragment;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainActivityIntentFactory implements Factory<Intent> {
  private final Provider<SplashScreenFragment> fragment;

  public MainActivityIntentFactory(Provider<SplashScreenFragment> fragment) {
    this.fragment = fragment;
  }

  @Override
  public Intent get() {
    return provide();
  }

  public Intent provide() {
    // The fragment is resolved on every call, so the Intent read is that of whichever activity the
    // fragment is attached to at that moment.
    return Preconditions.checkNotNull(MainActivityModule.provideIntent(fragment.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Intent> create(Provider<SplashScreenFragment> fragment) {
    return new MainActivityIntentFactory(fragment);
  }
}
