/*
 * Syncs user records through the user-permissions request into the user provider, always starting
 * from the epoch. The constructor clears the base class's use-user-id flag, and handleRequest
 * discards any Exception raised while the base class handles a request.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.adapters.UserProvider;
import com.solnonia.vtlib.remote.UserPermissionsRequest;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;

import org.joda.time.DateTime;

public class UserSyncer extends ContentProviderSync<User> {

    public UserSyncer(Context context,
                      AccountHelper authHelper,
                      UserPermissionsRequest userPermissionsRequest,
                      UserProvider userProvider,
                      RequestMetricProvider requestMetricProvider,
                      AppPreferenceHelper prefHelper) {

        super(context,
                authHelper,
                SyncObjectType.USER,
                userPermissionsRequest,
                userProvider,
                requestMetricProvider,
                prefHelper);

        // Base-class flag, set here before any request is handled.
        setUseUserId(false);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        //Sync everything
        return new DateTime(0L);
    }

    @Override
    public void handleRequest(Account account, SyncRequest request) {
        try {
            // Any Exception from the base handling is dropped, so the caller never sees a user
            // sync fail this way.
            super.handleRequest(account, request);
        } catch (Exception e) {
            //errors syncing users are ignored
        }
    }
}
