package com.solnonia.model.impl;

/**
 * Permissions of a user account, parsed from their names as the server sends them.
 */
public enum UserPermission {
    PERM_IS_DRIVER,
    PERM_IS_ACCOUNT_ADMIN,
    PERM_IS_USER_ADMIN,
    PERM_IS_FLEET_MANAGER,
    PERM_IS_ASSET_ADMIN,
    PERM_IS_WORK_ORDER_ASSIGNEE
}
