/*
 * Produces a DvirFormTemplateSync on each get() by resolving six Providers and passing the results
 * to AppModule.provideDvirFormTemplateSync. No instance is kept, so every call repeats the
 * resolution and the build. Several field names do not match the types they supply, so the
 * argument position, not the name, tells which dependency each field fills.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.base.DvirFormTemplateProvider;
import com.solnonia.vtlib.remote.DvirFormUploader;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncManagerFactory implements Factory<DvirFormTemplateSync> {
   private final Provider<Context> contextProvider;
   private final Provider<AccountHelper> authProvider;
   /**
    * sessionProvider supplies the DvirFormUploader, passed as the third argument.
    */
   private final Provider<DvirFormUploader> sessionProvider;
   /**
    * storeProvider supplies the DvirFormTemplateProvider, passed as the fourth argument.
    */
   private final Provider<DvirFormTemplateProvider> storeProvider;
   /**
    * dbProvider supplies the RequestMetricProvider, passed as the fifth argument.
    */
   private final Provider<RequestMetricProvider> dbProvider;
   private final Provider<AppPreferenceHelper> preferencesProvider;

   @Override
   public DvirFormTemplateSync get() {
      return provideDvirFormTemplateSync();
   }

   /**
    * Equivalent to the public constructor; no Provider is resolved here.
    */
   public static Factory<DvirFormTemplateSync> create(Provider<Context> contextProvider, Provider<AccountHelper> authProvider, Provider<DvirFormUploader> sessionProvider, Provider<DvirFormTemplateProvider> storeProvider, Provider<RequestMetricProvider> dbProvider, Provider<AppPreferenceHelper> preferencesProvider) {
      return new SyncManagerFactory(contextProvider, authProvider, sessionProvider, storeProvider, dbProvider, preferencesProvider);
   }

   public SyncManagerFactory(
      Provider<Context> contextProvider, 
      Provider<AccountHelper> authProvider, 
      Provider<DvirFormUploader> sessionProvider, 
      Provider<DvirFormTemplateProvider> storeProvider, 
      Provider<RequestMetricProvider> dbProvider, 
      Provider<AppPreferenceHelper> preferencesProvider
   ) {
      this.contextProvider = contextProvider;
      this.authProvider = authProvider;
      this.sessionProvider = sessionProvider;
      this.storeProvider = storeProvider;
      this.dbProvider = dbProvider;
      this.preferencesProvider = preferencesProvider;
   }

   public DvirFormTemplateSync provideDvirFormTemplateSync() {
      // Providers are resolved left to right in argument order, so one that throws stops the later
      // ones from being resolved. A null result from AppModule.provideDvirFormTemplateSync throws
      // NullPointerException with this message; it is never returned.
      return Preconditions.checkNotNull(AppModule.provideDvirFormTemplateSync(this.contextProvider.get(), this.authProvider.get(), this.sessionProvider.get(), this.storeProvider.get(), this.dbProvider.get(), this.preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
