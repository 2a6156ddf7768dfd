/*
 * Supplies a started HandlerThread from VbusModule.createHandlerThread. The factory has no
 * dependencies, so one shared instance serves every create() call.
 */
package com.solnonia.vtlib.module;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VbusHandlerThreadFactory implements Factory<HandlerThread> {
  private static final VbusHandlerThreadFactory INSTANCE = new VbusHandlerThreadFactory();

  @Override
  public HandlerThread get() {
    return provide();
  }

  public HandlerThread provide() {
    // Each call creates and starts another thread, because createHandlerThread keeps no cached
    // instance.
    return Preconditions.checkNotNull(VbusModule.createHandlerThread(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HandlerThread> create() {
    return INSTANCE;
  }
}
