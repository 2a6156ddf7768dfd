package com.solnonia.vtlib.permission;

import java.util.List;

/**
 * The permission callback interface.
 */
public interface PermissionCallback {

    /**
     * Called when all requested permissions have been granted.
     */
    void onPermissionsGranted(int requestCode, List<PermissionGroup> permissionGroup);

    /**
     * Called when one or more requested permission has been denied.
     */
    void onPermissionsDenied(int requestCode, List<PermissionGroup> permissionGroup);
}
