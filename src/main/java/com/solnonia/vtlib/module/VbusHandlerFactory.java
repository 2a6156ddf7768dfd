/*
 * Supplies an android.os.Handler bound to the Vbus background thread. Each get() resolves a
 * HandlerThread and passes it to VbusModule.createHandler.
 */
package com.solnonia.vtlib.module;

import android.os.Handler;
import android.os.HandlerThread;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VbusHandlerFactory implements Factory<Handler> {
  private final Provider<HandlerThread> handlerThread;

  public VbusHandlerFactory(Provider<HandlerThread> handlerThread) {
    this.handlerThread = handlerThread;
  }

  @Override
  public Handler get() {
    return provide();
  }

  public Handler provide() {
    // Resolving handlerThread here can create and start a thread, because createHandlerThread
    // starts it before returning. The resulting Handler posts work to that thread's looper.
    return Preconditions.checkNotNull(VbusModule.createHandler(handlerThread.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Handler> create(Provider<HandlerThread> handlerThread) {
    return new VbusHandlerFactory(handlerThread);
  }
}
