/*
 * Builds a ReportUploader for Dagger. get() reads a Context, the ApiClient held in the field named
 * cache, and AppPreferences from their providers. It hands them in that order to
 * AppModule.provideReportUploader.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.form.pdf.ReportUploader;
import com.solnonia.vtlib.preferences.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class FormProviderFactory implements Factory<ReportUploader> {
  private final Provider<Context> context;
  private final Provider<ApiClient> cache;
  private final Provider<AppPreferences> preferences;

  public FormProviderFactory(Provider<Context> context, Provider<ApiClient> cache, Provider<AppPreferences> preferences) {
    this.context = context;
    this.cache = cache;
    this.preferences = preferences;
  }

  /**
   * Runs the module method on every call with fresh provider lookups. A null result becomes a
   * NullPointerException carrying the message shown.
   */
  @Override
  public ReportUploader get() {
    return Preconditions.checkNotNull(AppModule.provideReportUploader(this.context.get(), this.cache.get(), this.preferences.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ReportUploader> create(Provider<Context> context, Provider<ApiClient> cache, Provider<AppPreferences> preferences) {
    return new FormProviderFactory(context, cache, preferences);
  }
}
