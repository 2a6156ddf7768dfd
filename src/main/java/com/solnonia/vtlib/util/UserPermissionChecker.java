/*
 * Answers permission and profile questions about users. Permission checks resolve an Android
 * Account through AccountHelper and test its UserPermission set. The profile getters look the user
 * up by server id in UserProvider and return an empty string when no user is found.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;

import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.adapters.UserProvider;

import java8.util.stream.StreamSupport;

import java.util.EnumSet;

public class UserPermissionChecker {

    private final AccountHelper authUtil;
    private final UserProvider userProvider;

    public UserPermissionChecker(UserProvider userProvider,
            AccountHelper authUtil) {
        this.userProvider = userProvider;
        this.authUtil = authUtil;
    }

    /**
     * When an account matches the username, only PERM_IS_DRIVER decides the result; without one,
     * the stored show-driver-logs preference is returned instead.
     */
    public boolean hasDriverPermission(IUserPreferences userPreferences) {
        Account account = this.authUtil.getAccountByName(userPreferences.getUsername());
        if (account != null) {
            EnumSet<UserPermission> permissions = this.authUtil.getUserPermissions(account);
            return permissions.contains(UserPermission.PERM_IS_DRIVER);
        } else {
            return userPreferences.getShowDriverLogs();
        }
    }

    public boolean isAccountAdmin(long userId) {
        return hasAnyPermission(EnumSet.of(UserPermission.PERM_IS_ACCOUNT_ADMIN), userId);
    }

    /**
     * Gives the same result as hasDriverPermission for the same preferences.
     */
    public boolean isDriverPreference(IUserPreferences userPreferences) {
        return hasDriverPermission(userPreferences);
    }

    public boolean isFleetOrAssetAdmin(long userId) {
        return hasAnyPermission(EnumSet.of(
                UserPermission.PERM_IS_FLEET_MANAGER,
                UserPermission.PERM_IS_ASSET_ADMIN
        ), userId);
    }

    public boolean isAccountOrUserAdmin(long userId) {
        return hasAnyPermission(EnumSet.of(UserPermission.PERM_IS_ACCOUNT_ADMIN,
                UserPermission.PERM_IS_USER_ADMIN), userId);
    }

    /**
     * True when at least one requested permission is in the user's set; for example,
     * isFleetOrAssetAdmin is true for a user holding only PERM_IS_ASSET_ADMIN.
     */
    private boolean hasAnyPermission(EnumSet<UserPermission> permissions, long userId) {
        EnumSet<UserPermission> userPermissions = getPermissions(userId);
        return StreamSupport.stream(permissions)
                .anyMatch(PermissionPredicate.of(userPermissions));
    }

    /**
     * An id with no account yields an empty set, so every hasAnyPermission check for it returns
     * false.
     */
    private EnumSet<UserPermission> getPermissions(long userId) {
        Account userAccount = authUtil.getAccountByUserId(userId);
        if (userAccount == null)
            return EnumSet.noneOf(UserPermission.class);
        return authUtil.getUserPermissions(userAccount);
    }

    public String getUserDisplayName(long userId) {
        User user = findUser(userId);
        return user != null ? user.getFullName() : "";
    }

    public String getUserCode(long userId) {
        User user = findUser(userId);
        return user != null ? user.getCode() : "";
    }

    public String getUserPhone(long userId) {
        User user = findUser(userId);
        return user != null ? user.getPhone() : "";
    }

    public String getUserEmail(long userId) {
        User user = findUser(userId);
        return user != null ? user.getEmail() : "";
    }

    /**
     * Unlike the string getters, this returns null when no user matches the id.
     */
    public User getUser(long userId) {
        return findUser(userId);
    }

    private User findUser(long userId) {
        // The provider's result is cast to User, so it must be that type or null.
        return (User) this.userProvider.findByServerId(userId);
    }
}
