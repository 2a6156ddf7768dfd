/*
 * Supplies a WorkOrderRequest to the Dagger graph. On every get() it resolves seven providers
 * (context, API client, Gson, job-site sync, job-site DAO, work order item adapter and media file
 * helper) and passes them in that order to NetworkModule.provideWorkordersService. A null result
 * is rejected with an exception.
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderItemDbAdapter;
import com.solnonia.vtlib.remote.WorkOrderRequest;
import com.solnonia.vtlib.json.adapter.MediaFileHelper;
import com.solnonia.vtlib.sync.JobSiteSync;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VehicleStateFactory implements Factory<WorkOrderRequest> {
  private final Provider<Context> context;

  private final Provider<ApiClient> config;

  private final Provider<Gson> gson;

  /**
   * The constructor, create() and provide() all keep the order context, config, gson,
   * syncScheduler, recordStore, eventStore, configStore. That order must match the positions of
   * provideWorkordersService's parameters.
   */
  private final Provider<JobSiteSync> syncScheduler;

  private final Provider<JobSiteDao> recordStore;

  private final Provider<WorkOrderItemDbAdapter> eventStore;

  private final Provider<MediaFileHelper> configStore;

  public VehicleStateFactory(Provider<Context> context, Provider<ApiClient> config,
      Provider<Gson> gson, Provider<JobSiteSync> syncScheduler, Provider<JobSiteDao> recordStore,
      Provider<WorkOrderItemDbAdapter> eventStore, Provider<MediaFileHelper> configStore) {
    this.context = context;
    this.config = config;
    this.gson = gson;
    this.syncScheduler = syncScheduler;
    this.recordStore = recordStore;
    this.eventStore = eventStore;
    this.configStore = configStore;
  }

  @Override
  public WorkOrderRequest get() {
    return provide();
  }

  public WorkOrderRequest provide() {
    // All seven providers are resolved before the call, so a failure while building any dependency
    // surfaces here before provideWorkordersService runs. A null return throws
    // NullPointerException.
    return Preconditions.checkNotNull(NetworkModule.provideWorkordersService(context.get(), config.get(), gson.get(), syncScheduler.get(), recordStore.get(), eventStore.get(), configStore.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the seven providers only; nothing is resolved until get().
   */
  public static Factory<WorkOrderRequest> create(Provider<Context> context,
      Provider<ApiClient> config, Provider<Gson> gson, Provider<JobSiteSync> syncScheduler,
      Provider<JobSiteDao> recordStore, Provider<WorkOrderItemDbAdapter> eventStore,
      Provider<MediaFileHelper> configStore) {
    return new VehicleStateFactory(context, config, gson, syncScheduler, recordStore, eventStore, configStore);
  }
}
