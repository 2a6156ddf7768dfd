/*
 * Contract for filling a SwitchEquipmentDialog; an AppComponent and the dialog are set by chained
 * builder calls, then build() returns the injector.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;

public interface SwitchEquipmentDialogInjector {

    void inject(SwitchEquipmentDialog switchEquipmentDialog);
    interface Builder {

        Builder appComponent(AppComponent appComponent);

        SwitchEquipmentDialogInjector build();

        Builder switchEquipmentDialog(SwitchEquipmentDialog dialog);
    }
}
