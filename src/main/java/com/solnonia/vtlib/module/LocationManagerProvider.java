/*
 * Dagger factory that resolves a Context on each get(), passes it to
 * ServiceModule.provideLocationManager and throws NullPointerException on a null result.
 * LocationManager is one of ServiceComponentProvider's inputs.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class LocationManagerProvider implements Factory<LocationManager> {
  private final Provider<Context> context;

  public LocationManagerProvider(Provider<Context> context) {
    this.context = context;
  }

  @Override
  public LocationManager get() {
    return Preconditions.checkNotNull(
        ServiceModule.provideLocationManager(context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a new factory on each call.
   */
  public static Factory<LocationManager> create(Provider<Context> context) {
    return new LocationManagerProvider(context);
  }
}
