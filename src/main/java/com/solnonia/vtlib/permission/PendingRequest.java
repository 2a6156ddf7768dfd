/*
 * Holds the permission groups, request code and callback of one outstanding permission request.
 * getPermissionNames turns the groups into the name array passed to the system request.
 */
package com.solnonia.vtlib.permission;

import java.util.ArrayList;
import java.util.List;

/**
 * An object contain information about a requested permission.
 */
public class PendingRequest {

    // region - Private Fields

    private PermissionGroup[] permissions;
    private int requestCode;
    private PermissionCallback callback;

    // endregion

    // region - Constructors

    public PendingRequest(PermissionGroup[] permissions, int requestCode, PermissionCallback callback) {
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    // endregion

    // region - Public Methods

    public String[] getPermissionNames() {
        // Names keep the order of the groups, one per group. A group that covers several
        // permissions contributes only its primary one, so the array length always equals
        // permissions.length.
        List<String> permissionNames = new ArrayList<>();
        for (PermissionGroup permission : permissions) {
            permissionNames.add(permission.getPrimaryPermission());
        }
        return permissionNames.toArray(new String[permissions.length]);
    }

    public PermissionCallback getCallback() {
        return callback;
    }

    // endregion
}
