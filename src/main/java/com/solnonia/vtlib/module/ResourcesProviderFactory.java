/*
 * Turns the provided Context into Resources through AppModule.provideResources and rejects a null
 * result with NullPointerException; create() wraps the single Context provider.
 */
package com.solnonia.vtlib.module;

import android.content.Context;
import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ResourcesProviderFactory implements Factory<Resources> {
  private final Provider<Context> context;

  public ResourcesProviderFactory(Provider<Context> context) {
    this.context = context;
  }

  /**
   * The Context is fetched again on each call.
   */
  @Override
  public Resources get() {
    return Preconditions.checkNotNull(AppModule.provideResources(this.context.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Resources> create(Provider<Context> context) {
    return new ResourcesProviderFactory(context);
  }
}
