/*
 * Contract for filling an EquipmentSwitchDialog; its builder collects an AppComponent and the
 * dialog through chained setters, then build() returns the injector.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.EquipmentSwitchDialog;

public interface EquipmentSwitchDialogInjector {

    void inject(EquipmentSwitchDialog equipmentSwitchDialog);
    interface Builder {

        Builder appComponent(AppComponent appComponent);

        EquipmentSwitchDialogInjector build();

        Builder equipmentSwitchDialog(EquipmentSwitchDialog dialog);
    }
}
