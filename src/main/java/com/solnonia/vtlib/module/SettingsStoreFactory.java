/*
 * Each get() resolves the context Provider and returns a new JobSiteDao from
 * AppModule.provideJobSiteDao. checkNotNull throws instead of returning null.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.JobSiteDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SettingsStoreFactory implements Factory<JobSiteDao> {
   private final Provider<Context> contextProvider;

   @Override
   public JobSiteDao get() {
      return provideJobSiteDao();
   }

   public static Factory<JobSiteDao> create(Provider<Context> contextProvider) {
      return new SettingsStoreFactory(contextProvider);
   }

   /**
    * Only stores the Provider.
    */
   public SettingsStoreFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   public JobSiteDao provideJobSiteDao() {
      return Preconditions.checkNotNull(AppModule.provideJobSiteDao(this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
