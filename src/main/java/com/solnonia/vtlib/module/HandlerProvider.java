/*
 * Supplies a Handler built by ServiceModule.createHandler from a HandlerThread, which get() takes
 * from the injected provider on each call; HandlerThreadProvider produces that HandlerThread type.
 * The static provideHandler calls the same module method without the null check.
 */
package com.solnonia.vtlib.module;

import android.os.Handler;
import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class HandlerProvider implements Factory<Handler> {
  private final Provider<HandlerThread> handlerThreadProvider;

  public HandlerProvider(Provider<HandlerThread> handlerThreadProvider) {
    this.handlerThreadProvider = handlerThreadProvider;
  }

  @Override
  public Handler get() {
    return Preconditions.checkNotNull(
        ServiceModule.createHandler(handlerThreadProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Handler> create(Provider<HandlerThread> handlerThreadProvider) {
    return new HandlerProvider(handlerThreadProvider);
  }

  /** Proxies {@link ServiceModule#createHandler}. */
  public static Handler provideHandler(HandlerThread handlerThread) {
    return ServiceModule.createHandler(handlerThread);
  }
}
