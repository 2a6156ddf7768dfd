/*
 * Each get() resolves the context Provider and returns a new FactDao from
 * AppModule.provideFactDao. checkNotNull throws rather than letting a null through.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.provider.adapters.FactDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class FormStoreFactory implements Factory<FactDao> {
   private final Provider<Context> contextProvider;

   @Override
   public FactDao get() {
      return provideFactDao();
   }

   public static Factory<FactDao> create(Provider<Context> contextProvider) {
      return new FormStoreFactory(contextProvider);
   }

   /**
    * Stores the Provider without resolving it.
    */
   public FormStoreFactory(Provider<Context> contextProvider) {
      this.contextProvider = contextProvider;
   }

   public FactDao provideFactDao() {
      return Preconditions.checkNotNull(AppModule.provideFactDao(this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }
}
