/*
 * Keeps account properties in step between the remote API and the local store through the
 * ContentProviderSync pipeline. Requests and request metrics are not scoped to a user, a full sync
 * starts from the epoch, and a remote property is matched to a local row by name or server id.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.AccountPropertyDbAdapter;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.AccountPropertyApi;
import com.solnonia.vtlib.sync.model.SyncObjectType;

import org.joda.time.DateTime;

public class AccountPropertySync extends ContentProviderSync<AccountProperty> {

    private final AccountPropertyDbAdapter accountPropertyStore;

    public AccountPropertySync(Context context, AccountHelper accountHelper, AccountPropertyApi api, AccountPropertyDbAdapter store, RequestMetricProvider metricStore, AppPreferenceHelper preferences) {
        super(context, accountHelper, SyncObjectType.ACCOUNT_PROPERTY, api, store, metricStore, preferences);
        accountPropertyStore = store;
        // With this off, no user-id query parameter is sent, and request metrics are saved and
        // looked up under user id -1.
        setUseUserId(false);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        // The epoch start makes a full sync ask for every change regardless of data retention. In
        // lastRequestTime the saved metric therefore always wins when one exists.
        return new DateTime(0);
    }

    @Override
    protected AccountProperty findMatching(AccountProperty remote) {
        // Matching by name as well as server id lets onModelsReceived update an existing row with
        // the same name instead of inserting a second one.
        return accountPropertyStore.findByNameOrServerId(remote.getName(), remote.getServerId());
    }

}
