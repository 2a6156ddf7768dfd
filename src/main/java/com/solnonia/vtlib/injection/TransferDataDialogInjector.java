/*
 * Contract for filling a TransferDataDialog; the builder takes an AppComponent and the dialog
 * through chained setters, then build() returns the injector.
 */
package com.solnonia.vtlib.injection;

import com.solnonia.drivertraq.elddatatransfer.TransferDataDialog;

public interface TransferDataDialogInjector {

    void inject(TransferDataDialog transferDataDialog);

    interface Builder {

        Builder appComponent(AppComponent appComponent);

        TransferDataDialogInjector build();

        Builder transferDataDialog(TransferDataDialog dialog);
    }
}
