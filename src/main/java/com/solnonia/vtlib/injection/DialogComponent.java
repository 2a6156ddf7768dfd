/*
 * Declares a subcomponent that injects an ExceptionDialogFragment; its builder takes the fragment
 * and the AppComponent, then build() creates it.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.dialogs.ExceptionDialogFragment;

public interface DialogComponent {

    void inject(ExceptionDialogFragment dialog);

    interface DialogComponentBuilder {
        DialogComponentBuilder dialog(ExceptionDialogFragment dialog);

        DialogComponentBuilder appComponent(AppComponent component);

        DialogComponent build();
    }
}
