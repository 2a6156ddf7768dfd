/*
 * Supplies a LogUploader for Dagger. It needs no inputs, so one shared static instance serves
 * every create() call.
 */
package com.solnonia.vtlib.module;

import com.solnonia.vtlib.util.LogUploader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UtilProviderFactory implements Factory<LogUploader> {
  private static final UtilProviderFactory INSTANCE = new UtilProviderFactory();

  /**
   * Calls AppModule.provideLogUploader each time and throws NullPointerException on a null result.
   */
  @Override
  public LogUploader get() {
    return Preconditions.checkNotNull(AppModule.provideLogUploader(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LogUploader> create() {
    return INSTANCE;
  }
}
