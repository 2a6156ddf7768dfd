/*
 * Assigns a permission checker to a ConnectVehicleDialog's package-visible connectionChecker field
 * from outside the fragment.
 */
package com.solnonia.vtlib.dialogs.vehicle;

import com.solnonia.vtlib.util.UserPermissionChecker;

public final class ConnectionCheckerInjector {
    public static void inject(ConnectVehicleDialog fragment, UserPermissionChecker connectionChecker)
    { fragment.connectionChecker = connectionChecker; }
}
