/*
 * Read access to a user's e-mail, names, visibility set ids and permissions; the name setters
 * return an IUser, which allows chained calls.
 */
package com.solnonia.model;

import com.solnonia.model.impl.UserPermission;

import java.util.EnumSet;

public interface IUser extends IModel {

    String getEmail();
    String getFirstName();
    String getLastName();
    String getFullName();
    String getVisibilitySetIdsString();
    EnumSet<UserPermission> getPermissions();

    IUser setFirstName(String firstName);
    IUser setLastName(String lastName);
    void addPermissions(EnumSet<UserPermission> userPermissions);
}
