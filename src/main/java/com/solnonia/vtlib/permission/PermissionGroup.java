package com.solnonia.vtlib.permission;

import android.Manifest;

/**
 * An extension type for managing permission groups. Examples include Location, Camera, etc.
 */
public enum PermissionGroup {

    /**
     * The first name in each array is the primary permission. It is the only one requested and
     * checked, so no array may be empty.
     */
    Camera(new String[] {
            // RunTime
            Manifest.permission.CAMERA
    }),

    Contact(new String[] {
            // RunTime
            Manifest.permission.GET_ACCOUNTS
    }),

    /**
     * ACCESS_COARSE_LOCATION is never requested. It is listed so that fromPermissionName still
     * maps it back to Location.
     */
    Location(new String[] {
            // RunTime
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    }),

    Microphone(new String[] {
            // RunTime
            Manifest.permission.RECORD_AUDIO
    }),

    Phone(new String[] {
            // RunTime
            Manifest.permission.READ_PHONE_STATE
    }),

    SMS(new String[] {
            // RunTime
            Manifest.permission.SEND_SMS
    }),

    Storage(new String[] {
            // RunTime
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    });

    // region - Private Fields

    private String[] permissionNames;

    // endregion

    // region - Constructors

    PermissionGroup(String[] permissions) {
        permissionNames = permissions;
    }

    // endregion

    // region - Public Static Methods

    public static PermissionGroup fromPermissionName(String permissionName) {
        // Returns the first group in declaration order that lists the name, or null if none does.
        for (PermissionGroup pg : PermissionGroup.values()) {
            if (pg.includesPermission(permissionName)) {
                return pg;
            }
        }

        return null;
    }

    // endregion

    // region - Public Methods

    public boolean includesPermission(String permissionName) {
        for(String name : permissionNames) {
            if (name.equals(permissionName)) {
                return true;
            }
        }

        return false;
    }

    public String getPrimaryPermission() {
        return permissionNames[0];
    }

    // endregion
}
