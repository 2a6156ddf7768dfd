/*
 * Supplies a HandlerThread from ServiceModule.createHandlerThread and rejects a null result.
 */
package com.solnonia.vtlib.module;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HandlerThreadProvider implements Factory<HandlerThread> {

  /**
   * The factory is stateless, so one shared instance serves every create(); each get() still calls
   * createHandlerThread anew.
   */
  private static final HandlerThreadProvider instance = new HandlerThreadProvider();

  @Override
  public HandlerThread get() {
    return Preconditions.checkNotNull(
        ServiceModule.createHandlerThread(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HandlerThread> create() {
    return instance;
  }
}
