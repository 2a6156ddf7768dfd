/*
 * Stateless Dagger factory for the background HandlerThread, shared as a single static instance.
 */
package com.solnonia.vtlib.module;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HandlerThreadFactory implements Factory {
   private static final HandlerThreadFactory INSTANCE = new HandlerThreadFactory();

   @Override
   public Object get() {
      return this.provideHandlerThread();
   }

   /**
    * Not memoized: each call goes through ServiceModule.createHandlerThread, which creates and
    * starts a new thread.
    */
   public HandlerThread provideHandlerThread() {
      return Preconditions.checkNotNull(ServiceModule.createHandlerThread(), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<HandlerThread> create() {
      return INSTANCE;
   }
}
