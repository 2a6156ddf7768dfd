package com.solnonia.vtlib.module;

import com.solnonia.vtlib.scheduler.SchedulerProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Has no dependencies, so one shared instance serves every create(). Each get() still calls
 * AppModule.provideSchedulerProvider() anew.
 */
public final class TimeSourceProvider implements Factory<SchedulerProvider> {

  private static final TimeSourceProvider instance = new TimeSourceProvider();

  @Override
  public SchedulerProvider get() {
    return Preconditions.checkNotNull(
        AppModule.provideSchedulerProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SchedulerProvider> create() {
    return instance;
  }
}
