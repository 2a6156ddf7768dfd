/*
 * Returns a new EldMalfunctionDao on each get(), built by AppModule.provideEldMalfunctionDao from
 * the resolved context. A null result throws NullPointerException.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RecordStoreFactory implements Factory<EldMalfunctionDao> {
   private final Provider<Context> contextProvider;

   @Override
   public EldMalfunctionDao get() {
      return provideEldMalfunctionDao();
   }

   public static Factory<EldMalfunctionDao> create(Provider<Context> contextProvider) {
      return new RecordStoreFactory(contextProvider);
   }

   /**
    * Keeps the Provider unresolved until get().
    */
   public RecordStoreFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   public EldMalfunctionDao provideEldMalfunctionDao() {
      return Preconditions.checkNotNull(AppModule.provideEldMalfunctionDao(this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
