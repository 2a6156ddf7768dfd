/*
 * Dagger factory that wraps the HandlerThread from its provider in a Handler via
 * ServiceModule.createHandler. Work posted to the result runs on that thread's looper.
 */
package com.solnonia.vtlib.module;

import android.os.Handler;
import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class HandlerFactory implements Factory {
   private final Provider<HandlerThread> handlerThreadProvider;

   @Override
   public Object get() {
      return this.provideHandler();
   }

   public HandlerFactory(Provider<HandlerThread> handlerThreadProvider) {
      this.handlerThreadProvider = handlerThreadProvider;
   }

   /**
    * The thread's looper is read immediately, so the provided thread must already be started.
    * Threads from ServiceModule.createHandlerThread are started before they are returned.
    */
   public Handler provideHandler() {
      return Preconditions.checkNotNull(ServiceModule.createHandler(this.handlerThreadProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<Handler> create(Provider<HandlerThread> handlerThreadProvider) {
      return new HandlerFactory(handlerThreadProvider);
   }
}
