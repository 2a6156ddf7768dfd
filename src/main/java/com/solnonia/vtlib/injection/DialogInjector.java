/*
 * Contract for filling a ConnectVehicleDialog; its builder needs the dialog and an AppComponent
 * before build(), and VtDialogInjector enforces both.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.vtlib.dialogs.vehicle.ConnectVehicleDialog;

public interface DialogInjector {
  void inject(ConnectVehicleDialog dialog);

  interface Builder {
    DialogInjector build();

    Builder dialog(ConnectVehicleDialog dialog);

    Builder appComponent(AppComponent appComponent);
  }
}
