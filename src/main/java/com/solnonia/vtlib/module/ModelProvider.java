package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies MediaFileHelper through AppModule.provideMediaFileHelper from context and an ApiClient. Both
 * are resolved on every get(), context first, and a null result throws NullPointerException.
 */
public final class ModelProvider implements Factory<MediaFileHelper> {
  private final Provider<Context> context;

  private final Provider<ApiClient> config;

  public ModelProvider(Provider<Context> context, Provider<ApiClient> config) {
    this.context = context;
    this.config = config;
  }

  @Override
  public MediaFileHelper get() {
    return Preconditions.checkNotNull(
        AppModule.provideMediaFileHelper(context.get(), config.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaFileHelper> create(Provider<Context> context,
      Provider<ApiClient> config) {
    return new ModelProvider(context, config);
  }
}
