/*
 * Tests whether each object, cast to UserPermission, is contained in the wrapped EnumSet.
 * Instances are built only through of().
 */
package com.solnonia.vtlib.util;

import com.solnonia.model.impl.UserPermission;

import java.util.EnumSet;

final class PermissionPredicate implements java8.util.function.Predicate {

    private final EnumSet permissions;

    private PermissionPredicate(EnumSet permissions) {
        this.permissions = permissions;
    }

    static java8.util.function.Predicate of(EnumSet permissions) {
        return new PermissionPredicate(permissions);
    }

    @Override
    public boolean test(Object object) {
        // An argument that is not a UserPermission fails the cast with ClassCastException.
        final UserPermission permission = (UserPermission) object;
        return permissions.contains(permission);
    }
}
