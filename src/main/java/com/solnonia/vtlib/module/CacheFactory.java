/*
 * Supplies an InspectionMediaRepository on each get() by resolving the context Provider and
 * calling AppModule.provideInspectionMediaRepository. A null result throws NullPointerException
 * instead of being returned.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.base.InspectionMediaRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class CacheFactory implements Factory<InspectionMediaRepository> {
   private final Provider<Context> contextProvider;

   @Override
   public InspectionMediaRepository get() {
      return provideInspectionMediaRepository();
   }

   /**
    * Equivalent to the public constructor. The Provider is only stored and is not resolved until
    * get().
    */
   public static Factory<InspectionMediaRepository> create(Provider<Context> contextProvider) {
      return new CacheFactory(contextProvider);
   }

   public CacheFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   public InspectionMediaRepository provideInspectionMediaRepository() {
      return Preconditions.checkNotNull(AppModule.provideInspectionMediaRepository(this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
