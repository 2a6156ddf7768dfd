/*
 * Supplies a TripInformationUploader from NetworkModule.provideTripInformationUploader, fed with a
 * Context, an ApiClient and a Gson. All three providers are read, in that order, on every get(),
 * and the factory keeps no result between calls.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.remote.TripInformationUploader;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ReportFactory implements Factory<TripInformationUploader> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  private final Provider<Gson> gsonProvider;

  public ReportFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public TripInformationUploader get() {
    return provideTripInformationUploader();
  }

  /**
   * A throwing provider stops the call before the module runs, and a null uploader from the module
   * becomes a NullPointerException with the message shown.
   */
  public TripInformationUploader provideTripInformationUploader() {
    return Preconditions.checkNotNull(NetworkModule.provideTripInformationUploader(contextProvider.get(), sessionProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TripInformationUploader> create(
      Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider,
      Provider<Gson> gsonProvider) {
    return new ReportFactory(contextProvider, sessionProvider, gsonProvider);
  }
}
