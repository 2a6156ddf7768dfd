/*
 * Creates an EldMalfunctionSync on each get() by resolving six Providers and handing them to
 * AppModule.provideEldMalfunctionSync. Nothing is cached between calls, so each get() builds a new
 * sync object. The constructor and create only store the Providers, so the first resolution
 * happens inside get().
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.EldMalfunctionClient;
import com.solnonia.vtlib.sync.EldMalfunctionSync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncTaskFactory implements Factory<EldMalfunctionSync> {
   private final Provider<Context> contextProvider;
   /**
    * Supplies the AccountHelper, which is passed as the second argument.
    */
   private final Provider<AccountHelper> authProvider;
   /**
    * Supplies the remote EldMalfunctionClient, passed as the third argument.
    */
   private final Provider<EldMalfunctionClient> eldMalfunctionClientProvider;
   /**
    * Supplies the local EldMalfunctionDao, passed as the fourth argument. Each resolution goes
    * through whatever Provider is passed in, for example a RecordStoreFactory that builds a new
    * DAO each time.
    */
   private final Provider<EldMalfunctionDao> eldMalfunctionDaoProvider;
   private final Provider<RequestMetricProvider> requestMetricProvider;
   private final Provider<AppPreferenceHelper> preferencesProvider;

   @Override
   public EldMalfunctionSync get() {
      return provideEldMalfunctionSync();
   }

   /**
    * Same effect as the constructor, returned as Factory<EldMalfunctionSync>.
    */
   public static Factory<EldMalfunctionSync> create(
      Provider<Context> contextProvider, 
      Provider<AccountHelper> authProvider, 
      Provider<EldMalfunctionClient> eldMalfunctionClientProvider, 
      Provider<EldMalfunctionDao> eldMalfunctionDaoProvider, 
      Provider<RequestMetricProvider> requestMetricProvider, 
      Provider<AppPreferenceHelper> preferencesProvider
   ) {
      return new SyncTaskFactory(contextProvider, authProvider, eldMalfunctionClientProvider, eldMalfunctionDaoProvider, requestMetricProvider, preferencesProvider);
   }

   /**
    * Stores the six Providers in argument order without resolving any of them.
    */
   public SyncTaskFactory(
      Provider<Context> contextProvider, 
      Provider<AccountHelper> authProvider, 
      Provider<EldMalfunctionClient> eldMalfunctionClientProvider, 
      Provider<EldMalfunctionDao> eldMalfunctionDaoProvider, 
      Provider<RequestMetricProvider> requestMetricProvider, 
      Provider<AppPreferenceHelper> preferencesProvider
   ) {
      this.contextProvider = contextProvider;
      this.authProvider = authProvider;
      this.eldMalfunctionClientProvider = eldMalfunctionClientProvider;
      this.eldMalfunctionDaoProvider = eldMalfunctionDaoProvider;
      this.requestMetricProvider = requestMetricProvider;
      this.preferencesProvider = preferencesProvider;
   }

   public EldMalfunctionSync provideEldMalfunctionSync() {
      // Providers are resolved left to right in argument order, so one that throws stops the later
      // ones from being resolved. A null result from AppModule.provideEldMalfunctionSync throws
      // NullPointerException with this message; it is never returned.
      return Preconditions.checkNotNull(AppModule.provideEldMalfunctionSync(this.contextProvider.get(), this.authProvider.get(), this.eldMalfunctionClientProvider.get(), this.eldMalfunctionDaoProvider.get(), this.requestMetricProvider.get(), this.preferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
