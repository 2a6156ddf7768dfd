/*
 * Builds a DvirSync on demand from six Providers. get() delegates to provideDvirSync, which
 * resolves every Provider and passes the results to AppModule.provideDvirSync. Nothing is cached,
 * so each get() resolves the Providers again and returns a new DvirSync built by AppModule. The
 * constructor and create only store the Providers, so nothing is resolved before the first get().
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.remote.DvirUploader;
import com.solnonia.vtlib.sync.DvirSync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncAdapterFactory implements Factory<DvirSync> {
   private final Provider<Context> contextProvider;
   /**
    * Supplies the AccountHelper, which is passed as the second argument.
    */
   private final Provider<AccountHelper> authProvider;
   private final Provider<DvirUploader> dvirUploaderProvider;
   /**
    * A Provider of DvirProvider, passed as the fourth argument. The field name matches the store
    * type it yields.
    */
   private final Provider<DvirProvider> dvirProvider;
   private final Provider<RequestMetricProvider> requestMetricProvider;
   /**
    * Supplies the AppPreferenceHelper, which is passed last.
    */
   private final Provider<AppPreferenceHelper> preferencesProvider;

   @Override
   public DvirSync get() {
      return provideDvirSync();
   }

   /**
    * Same effect as the public constructor, but the result is typed as Factory<DvirSync>.
    */
   public static Factory<DvirSync> create(
      Provider<Context> contextProvider, 
      Provider<AccountHelper> authProvider, 
      Provider<DvirUploader> dvirUploaderProvider, 
      Provider<DvirProvider> dvirProvider, 
      Provider<RequestMetricProvider> requestMetricProvider, 
      Provider<AppPreferenceHelper> preferencesProvider
   ) {
      return new SyncAdapterFactory(contextProvider, authProvider, dvirUploaderProvider, dvirProvider, requestMetricProvider, preferencesProvider);
   }

   public SyncAdapterFactory(
      Provider<Context> contextProvider, 
      Provider<AccountHelper> authProvider, 
      Provider<DvirUploader> dvirUploaderProvider, 
      Provider<DvirProvider> dvirProvider, 
      Provider<RequestMetricProvider> requestMetricProvider, 
      Provider<AppPreferenceHelper> preferencesProvider
   ) {
      this.contextProvider = contextProvider;
      this.authProvider = authProvider;
      this.dvirUploaderProvider = dvirUploaderProvider;
      this.dvirProvider = dvirProvider;
      this.requestMetricProvider = requestMetricProvider;
      this.preferencesProvider = preferencesProvider;
   }

   public DvirSync provideDvirSync() {
      // Providers are resolved left to right in argument order, so one that throws stops the later
      // ones from being resolved. A null result from AppModule.provideDvirSync throws
      // NullPointerException with this message; it is never returned.
      return Preconditions.checkNotNull(AppModule.provideDvirSync(this.contextProvider.get(), this.authProvider.get(), this.dvirUploaderProvider.get(), this.dvirProvider.get(), this.requestMetricProvider.get(), this.preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
