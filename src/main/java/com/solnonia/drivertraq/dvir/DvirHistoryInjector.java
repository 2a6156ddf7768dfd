/*
 * Assigns the fragment's package-private presenter from outside the fragment.
 */
package com.solnonia.drivertraq.dvir;

public final class DvirHistoryInjector {
    public static void setPresenter(DvirHistoryFragment instance, DvirContracts.SessionDateListener presenter) {
        instance.presenter = presenter;
    }
}
