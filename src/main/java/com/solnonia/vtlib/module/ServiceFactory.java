/*
 * Joins a DriverStatusApi obtained from the graph with preferences, an asset store and an
 * integration publisher, and hands them to NetworkModule.provideDriverStatusPublisher. Because the
 * DriverStatusApi comes through its Provider at call time, any work that provider does runs inside
 * each get() of this factory. A failure there, or in any other input, stops the publisher from
 * being built.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.remote.DriverStatusApi;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPublisher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies a DriverStatusPublisher from NetworkModule.provideDriverStatusPublisher. Its inputs are
 * Context, DriverStatusApi, AppPreferences, AssetDbHelper and IntegrationPointsPublisher. All five
 * are resolved and a new publisher is built on every get().
 */
public final class ServiceFactory implements Factory<DriverStatusPublisher> {
  private final Provider<Context> contextProvider;

  /**
   * Yields the DriverStatusApi, the second module argument, despite the field's name.
   */
  private final Provider<DriverStatusApi> publisherProvider;

  private final Provider<AppPreferences> preferencesProvider;

  private final Provider<AssetDbHelper> dataSourceProvider;

  /**
   * Supplies the IntegrationPointsPublisher, which comes from a separate package and is passed
   * last to the module.
   */
  private final Provider<IntegrationPointsPublisher> integrationPublisherProvider;

  /**
   * Stores the five providers in order without calling or checking them.
   */
  public ServiceFactory(Provider<Context> contextProvider,
      Provider<DriverStatusApi> publisherProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<AssetDbHelper> dataSourceProvider,
      Provider<IntegrationPointsPublisher> integrationPublisherProvider) {
    this.contextProvider = contextProvider;
    this.publisherProvider = publisherProvider;
    this.preferencesProvider = preferencesProvider;
    this.dataSourceProvider = dataSourceProvider;
    this.integrationPublisherProvider = integrationPublisherProvider;
  }

  @Override
  public DriverStatusPublisher get() {
    return provideDriverStatusPublisher();
  }

  /**
   * Resolves Context, DriverStatusApi, AppPreferences, AssetDbHelper and
   * IntegrationPointsPublisher left to right. A throw from any of them stops the rest and the
   * module call, and a null publisher throws NullPointerException with the message shown.
   */
  public DriverStatusPublisher provideDriverStatusPublisher() {
    return Preconditions.checkNotNull(NetworkModule.provideDriverStatusPublisher(contextProvider.get(), publisherProvider.get(), preferencesProvider.get(), dataSourceProvider.get(), integrationPublisherProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DriverStatusPublisher> create(
      Provider<Context> contextProvider,
      Provider<DriverStatusApi> publisherProvider,
      Provider<AppPreferences> preferencesProvider,
      Provider<AssetDbHelper> dataSourceProvider,
      Provider<IntegrationPointsPublisher> integrationPublisherProvider) {
    return new ServiceFactory(contextProvider, publisherProvider, preferencesProvider, dataSourceProvider, integrationPublisherProvider);
  }
}
