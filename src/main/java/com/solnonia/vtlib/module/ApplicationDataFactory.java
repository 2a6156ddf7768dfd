/*
 * Supplies a DiagnosticReportSender from NetworkModule.provideDiagnosticReportSender, which takes
 * only a Context and an ApiClient and no Gson. Both providers are read on every get(), and a null
 * from the module raises NullPointerException with the message in the call.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.vtlib.remote.DiagnosticReportSender;
import com.solnonia.vtlib.link.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ApplicationDataFactory implements Factory<DiagnosticReportSender> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> sessionProvider;

  public ApplicationDataFactory(Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public DiagnosticReportSender get() {
    return provideDiagnosticReportSender();
  }

  /**
   * Context is resolved before ApiClient, so if the ApiClient provider throws, the Context already
   * obtained is simply dropped and the module is not reached.
   */
  public DiagnosticReportSender provideDiagnosticReportSender() {
    return Preconditions.checkNotNull(NetworkModule.provideDiagnosticReportSender(contextProvider.get(), sessionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DiagnosticReportSender> create(
      Provider<Context> contextProvider,
      Provider<ApiClient> sessionProvider) {
    return new ApplicationDataFactory(contextProvider, sessionProvider);
  }
}
