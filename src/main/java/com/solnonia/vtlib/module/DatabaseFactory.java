/*
 * Hands out a new DvirMediaRepository per get(), built by AppModule.provideDvirMediaRepository
 * from a freshly resolved context. A null from that method is turned into a NullPointerException.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.base.DvirMediaRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DatabaseFactory implements Factory<DvirMediaRepository> {
   private final Provider<Context> contextProvider;

   @Override
   public DvirMediaRepository get() {
      return provideDvirMediaRepository();
   }

   public static Factory<DvirMediaRepository> create(Provider<Context> contextProvider) {
      return new DatabaseFactory(contextProvider);
   }

   /**
    * Only stores the Provider; no context is fetched until get() is called.
    */
   public DatabaseFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   public DvirMediaRepository provideDvirMediaRepository() {
      return Preconditions.checkNotNull(AppModule.provideDvirMediaRepository(this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
