/*
 * Declares a subcomponent that injects a ConfirmOdometerDialog; its builder takes the dialog and
 * the AppComponent, then build() creates it.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.ConfirmOdometerDialog;

public interface AlertDialogComponent {

    interface AlertDialogComponentBuilder {
        AlertDialogComponentBuilder dialog(ConfirmOdometerDialog dialog);
        AlertDialogComponentBuilder appComponent(AppComponent component);
        AlertDialogComponent build();
    }

    void inject(ConfirmOdometerDialog dialog);

}
