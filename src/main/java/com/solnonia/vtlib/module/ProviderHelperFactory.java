/*
 * Builds a DvirPointRepository per get() by resolving the context Provider first and then the
 * DvirMediaRepository Provider, and passing both to AppModule.provideDvirPointRepository. Whether
 * point repositories share a media repository depends on the Provider that is passed in, because
 * it is resolved again on every call.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.base.DvirMediaRepository;
import com.solnonia.vtlib.provider.base.DvirPointRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProviderHelperFactory implements Factory<DvirPointRepository> {
   private final Provider<Context> contextProvider;
   /**
    * storeProvider supplies the DvirMediaRepository that the point repository is built with.
    */
   private final Provider<DvirMediaRepository> storeProvider;

   @Override
   public DvirPointRepository get() {
      return provideDvirPointRepository();
   }

   public static Factory<DvirPointRepository> create(Provider<Context> contextProvider, Provider<DvirMediaRepository> storeProvider) {
      return new ProviderHelperFactory(contextProvider, storeProvider);
   }

   public ProviderHelperFactory(Provider<Context> contextProvider, Provider<DvirMediaRepository> storeProvider) {
      this.contextProvider = contextProvider;
      this.storeProvider = storeProvider;
   }

   /**
    * A null result throws NullPointerException with the given message.
    */
   public DvirPointRepository provideDvirPointRepository() {
      return Preconditions.checkNotNull(AppModule.provideDvirPointRepository(this.contextProvider.get(), this.storeProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
