/*
 * User profile with name parts, contact fields, visibility set ids and a set of permission flags.
 * Permissions travel as a comma-separated string, which parsePermissions turns into an EnumSet and
 * getPermissionsString turns back into text. The name, email and permission setters return the
 * instance for chaining.
 */
package com.solnonia.vtlib.model.impl;

import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IUser;
import com.solnonia.model.impl.UserPermission;

import java.io.Serializable;
import java.util.EnumSet;

public class User extends Model implements IUser, Serializable {

    private static final String TAG = "User";

    public static final String PERMISSIONS_DELIMITER = ",";
    public static final String VISIBILITY_SET_ID_DELIMITER = ",";

    private String firstName;
    private String lastName;
    private String suffix;
    private String email;
    /**
     * The user's code and phone as the server sends them; not kept in the local user table.
     */
    private String code;
    private String phone;
    private long[] visibilitySetIds;
    /**
     * Starts as an empty set rather than null, so the add methods and getPermissionsString work on
     * a fresh user.
     */
    private EnumSet<UserPermission> permissions = EnumSet.noneOf(UserPermission.class);

    /**
     * A null or empty string gives an empty set. Tokens are matched with valueOf, which is exact
     * and case-sensitive and does not trim, so in "A, B" the token " B" fails. Failing tokens are
     * logged and skipped, so one bad entry does not drop the rest.
     */
    public static EnumSet<UserPermission> parsePermissions(String permissionsString) {
        EnumSet<UserPermission> result = EnumSet.noneOf(UserPermission.class);

        if (!TextUtils.isEmpty(permissionsString)) {
            String[] permissions = permissionsString.split(PERMISSIONS_DELIMITER);

            for (String permission : permissions) {
                try {
                    result.add(UserPermission.valueOf(permission));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid UserPermission :" + permission, e);
                }
            }
        }

        return result;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public String getPhone() {
        return this.phone;
    }

    @Override
    public String getFirstName() {
        return this.firstName;
    }

    @Override
    public User setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    @Override
    public String getLastName() {
        return this.lastName;
    }

    @Override
    public User setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getSuffix() {
        return this.suffix;
    }

    /**
     * Returns the interface type, so a chain continues with IUser methods only.
     */
    public IUser setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    @Override
    public EnumSet<UserPermission> getPermissions() {
        // The live set is returned, so changes a caller makes to it change this user's
        // permissions.
        return this.permissions;
    }

    public User addPermission(UserPermission permission) {
        this.permissions.add(permission);
        return this;
    }

    @Override
    public void addPermissions(EnumSet<UserPermission> userPermissions) {
        this.permissions.addAll(userPermissions);
    }

    public String getPermissionsString() {
        // Joins the permissions in enum declaration order, which is how EnumSet iterates, using
        // the same comma delimiter that parsePermissions splits on.
        return TextUtils.join(PERMISSIONS_DELIMITER, permissions);
    }

    @Override
    public String getFullName() {
        // The suffix is appended only when it is non-null. For example, "Ann", "Lee" and suffix
        // "Jr" give "Ann Lee Jr".
        StringBuilder name = new StringBuilder(this.firstName +  " " + this.lastName);

        if (this.suffix != null)
            name.append(" " + this.suffix);

        return name.toString();
    }

    @Override
    public String getVisibilitySetIdsString() {
        StringBuilder ids = new StringBuilder();

        // A comma goes before every id except the first. For example, ids {3, 7} give "3,7", and
        // an empty array gives "".
        for (long id : this.visibilitySetIds) {
            if (ids.length() > 0)
                ids.append(VISIBILITY_SET_ID_DELIMITER);

            ids.append(id);
        }

        return ids.toString();
    }
}
