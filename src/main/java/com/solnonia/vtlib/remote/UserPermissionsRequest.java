/*
 * Requests users and also fetches a single user's permissions from a separate path.
 * fetchPermissions sends the user id under "user-id", parses the body as a list of UserPermission,
 * drops nulls and gathers the rest into an EnumSet, closing the response in a finally block even
 * when parsing throws. onParsed runs after BaseApiRequest parses users: if the account holds no
 * visibility set ids yet, it stores those of the user whose server id equals the account's user
 * id.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnonia.model.IUser;
import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.util.FileUtils2;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;
import java8.util.Objects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class UserPermissionsRequest extends BaseApiRequest<User> {

    private final String permissionsPath;
    private final Gson gson;
    private final AccountHelper accountHelper;

    private static final String TAG = UserPermissionsRequest.class.getSimpleName();

    public UserPermissionsRequest(
            String path, String permissionsPath, AccountHelper accountHelper, ApiClient okHttpHelper, Gson gson) {
        // Users are parsed by a plain GsonConverter; only the post-parse step is customised here.
        super(okHttpHelper, path, new GsonConverter<>(User.class, gson));
        this.permissionsPath = permissionsPath;
        this.accountHelper = accountHelper;
        this.gson = gson;
    }


    public EnumSet<UserPermission> fetchPermissions(long userId, Account account) {

        Map<String, String> headers = new HashMap<>();
        // Sent as the decimal string, e.g. 12 becomes "12".
        headers.put("user-id", String.valueOf(userId));

        Call call = getOkHttpHelper().newGzipGetCall(account, permissionsPath, headers);

        Response response = null;
        try {
            response = getOkHttpHelper().processResponse(call);

            // Nulls are filtered out because an EnumSet rejects null elements.
            return StreamSupport.stream((List<UserPermission>) gson.fromJson(response.body().charStream(), new TypeToken<List<UserPermission>>() {
            }.getType()))
                    .filter((Predicate<UserPermission>) Objects::nonNull)
                    .collect(Collectors.toCollection(() -> EnumSet.noneOf(UserPermission.class)));
        } finally {
            FileUtils2.closeQuietly(response);
        }
    }

    @Override
    protected void onParsed(List<User> users, Account account) {
        // Only runs when the account holds no ids yet, so a stored value is never overwritten
        // here.
        if (accountHelper.getVisibilitySetIds(account).length == 0) {
            // Store the current user's visibility set IDs on the account
            long currentUserId = accountHelper.getUserId(account);
            for (IUser user : users) {
                // Compares getServerId() with the account's user id; the first match wins.
                if (user.getServerId() == currentUserId) {
                    // The user's ids are stored in string form under the key "VISIBILITY_SET_IDS"
                    // in the account's user data.
                    accountHelper.getAccountManager().setUserData(account, "VISIBILITY_SET_IDS", user.getVisibilitySetIdsString());
                    break;
                }
            }
        }
    }
}
