/*
 * Dagger factory that produces the login presenter. Each request pulls one value from each of its
 * providers and hands them to AuthenticationActivityModule.createAuthenticationPresenter, then
 * rejects a null result with NullPointerException. Nothing is cached, so every get() re-reads all
 * providers and builds a new presenter. The add-account flag therefore reflects the Intent the
 * intent provider returns at that moment.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.Intent;

import com.solnonia.vtlib.remote.AccountPropertyApi;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.AuthCallbacks.CredentialsListener;
import com.solnonia.vtlib.authentication.AuthCallbacks.LoginFragmentListener;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.scheduler.SchedulerProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AuthenticationPresenterFactory implements Factory {
   private final Provider<LoginFragmentListener> activityProvider;
   private final Provider<SessionManager> appProvider;
   private final Provider<AccountCreator> authUtilProvider;
   private final Provider<SchedulerProvider> serviceProvider;
   private final Provider<Context> contextProvider;
   private final Provider<AccountPropertyApi> dataProvider;
   private final Provider<Intent> intentProvider;
   private final Provider<AccountHelper> authUtilHelperProvider;

   /**
    * The untyped get() just forwards to providePresenter, so holders of the raw Factory receive
    * the same presenter object.
    */
   @Override
   public Object get() {
      return this.providePresenter();
   }

   /**
    * Providers are only stored here and not invoked. No dependency is resolved until
    * providePresenter runs, so building the factory is cheap and has no side effects.
    */
   public AuthenticationPresenterFactory(Provider<LoginFragmentListener> activityProvider, Provider<SessionManager> appProvider, Provider<AccountCreator> authUtilProvider, Provider<SchedulerProvider> serviceProvider, Provider<Context> contextProvider, Provider<AccountPropertyApi> dataProvider, Provider<Intent> intentProvider, Provider<AccountHelper> authUtilHelperProvider) {
      this.activityProvider = activityProvider;
      this.appProvider = appProvider;
      this.authUtilProvider = authUtilProvider;
      this.serviceProvider = serviceProvider;
      this.contextProvider = contextProvider;
      this.dataProvider = dataProvider;
      this.intentProvider = intentProvider;
      this.authUtilHelperProvider = authUtilHelperProvider;
   }

   /**
    * Arguments follow the module method's positional order, which matches the field order. The
    * module, not this factory, reorders them for the presenter's constructor. An exception from
    * any provider aborts the call before the module runs.
    */
   public CredentialsListener providePresenter() {
      return Preconditions.checkNotNull(AuthenticationActivityModule.createAuthenticationPresenter(this.activityProvider.get(), this.appProvider.get(), this.authUtilProvider.get(), this.serviceProvider.get(), this.contextProvider.get(), this.dataProvider.get(), this.intentProvider.get(), this.authUtilHelperProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   /**
    * Static entry point equivalent to the constructor, returning the typed Factory view of the new
    * instance.
    */
   public static Factory<CredentialsListener> create(Provider<LoginFragmentListener> activityProvider, Provider<SessionManager> appProvider, Provider<AccountCreator> authUtilProvider, Provider<SchedulerProvider> serviceProvider, Provider<Context> contextProvider, Provider<AccountPropertyApi> dataProvider, Provider<Intent> intentProvider, Provider<AccountHelper> authUtilHelperProvider) {
      return new AuthenticationPresenterFactory(activityProvider, appProvider, authUtilProvider, serviceProvider, contextProvider, dataProvider, intentProvider, authUtilHelperProvider);
   }
}
