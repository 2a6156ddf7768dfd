/*
 * Declares a subcomponent that injects a NewEquipmentDialog; its builder takes the dialog and the
 * AppComponent, then build() creates it.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.equipment.dialog.NewEquipmentDialog;

public interface EquipmentComponent {

    interface EquipmentComponentBuilder {
        EquipmentComponentBuilder equipment(NewEquipmentDialog dialog);
        EquipmentComponentBuilder appComponent(AppComponent component);
        EquipmentComponent build();
    }


    void inject(NewEquipmentDialog dialog);

}
