/*
 * Creates DeviceUtils through AppModule.provideDeviceUtils. Each get() resolves Context,
 * AppPreferences and WorkOrderCheckInManager in that order. An exception from any of them aborts
 * the call, and a null DeviceUtils throws NullPointerException. Only provider references are held,
 * so nothing is built until get().
 */
package com.solnonia.vtlib.module;

import android.content.Context;

import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.DeviceUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies DeviceUtils through AppModule.provideDeviceUtils, which needs a
 * WorkOrderCheckInManager. AppComponentProvider takes a Provider<DeviceUtils>, so this sits
 * upstream of SessionManager.
 */
public final class WorkOrderHelperProvider implements Factory<DeviceUtils> {
  private final Provider<Context> context;

  private final Provider<AppPreferences> preferences;

  /**
   * Named workOrderState but typed Provider<WorkOrderCheckInManager>; it supplies the third
   * argument to provideDeviceUtils.
   */
  private final Provider<WorkOrderCheckInManager> workOrderState;

  public WorkOrderHelperProvider(Provider<Context> context,
      Provider<AppPreferences> preferences,
      Provider<WorkOrderCheckInManager> workOrderState) {
    this.context = context;
    this.preferences = preferences;
    this.workOrderState = workOrderState;
  }

  @Override
  public DeviceUtils get() {
    return Preconditions.checkNotNull(
        AppModule.provideDeviceUtils(context.get(), preferences.get(), workOrderState.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a new factory on each call, with parameters in the constructor's order.
   */
  public static Factory<DeviceUtils> create(Provider<Context> context,
      Provider<AppPreferences> preferences,
      Provider<WorkOrderCheckInManager> workOrderState) {
    return new WorkOrderHelperProvider(context, preferences, workOrderState);
  }
}
