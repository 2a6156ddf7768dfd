/*
 * Supplies the hosting activity's Intent on each request. It takes the fragment from its provider
 * and asks AuthenticationActivityModule for that fragment's activity intent. A null intent fails
 * the checkNotNull with NullPointerException.
 */
package com.solnonia.vtlib.module;

import android.content.Intent;

import com.solnonia.vtlib.authentication.AuthenticatorFragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthenticationIntentFactory implements Factory {
   private final Provider<AuthenticatorFragment> activityProvider;

   @Override
   public Object get() {
      return this.provideIntent();
   }

   public AuthenticationIntentFactory(Provider<AuthenticatorFragment> activityProvider) {
      this.activityProvider = activityProvider;
   }

   /**
    * The fragment is fetched from the provider on every call, so the intent always comes from
    * whichever fragment the provider yields at that moment.
    */
   public Intent provideIntent() {
      return Preconditions.checkNotNull(AuthenticationActivityModule.getActivityIntent(this.activityProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<Intent> create(Provider<AuthenticatorFragment> activityProvider) {
      return new AuthenticationIntentFactory(activityProvider);
   }
}
