/*
 * Supplies a JobSiteClient to the Dagger graph. Each get() resolves the context, API client and
 * Gson providers and passes them to NetworkModule.provideJobsiteService, failing fast on a null
 * result.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.remote.JobSiteClient;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TripFactory implements Factory<JobSiteClient> {
  private final Provider<Context> context;

  private final Provider<ApiClient> config;

  private final Provider<Gson> gson;

  public TripFactory(Provider<Context> context, Provider<ApiClient> config, Provider<Gson> gson) {
    this.context = context;
    this.config = config;
    this.gson = gson;
  }

  @Override
  public JobSiteClient get() {
    return provide();
  }

  public JobSiteClient provide() {
    // The three arguments follow provideJobsiteService's parameter order. A null return throws
    // NullPointerException with the shown message.
    return Preconditions.checkNotNull(NetworkModule.provideJobsiteService(context.get(), config.get(), gson.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the providers only; no client is built here.
   */
  public static Factory<JobSiteClient> create(Provider<Context> context,
      Provider<ApiClient> config, Provider<Gson> gson) {
    return new TripFactory(context, config, gson);
  }
}
