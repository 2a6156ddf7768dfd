/*
 * Pulls user preference records from the server into the local content provider, as a
 * specialization of ContentProviderSync. Every sync starts from the epoch, and only preferences
 * whose id equals the account's user id are kept. An unknown preference is inserted, and a known
 * one is updated only when its remote change date is later. Operations are applied in batches, and
 * after the base class has applied the changes, the app component is told which preferences
 * changed.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.model.IUserPreference;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.adapters.UserPreferenceProvider;
import com.solnonia.vtlib.remote.UserPreferenceRequest;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class UserPreferenceSyncer extends ContentProviderSync<IUserPreference> {

    public UserPreferenceSyncer(Context context,
                                AccountHelper authHelper,
                                UserPreferenceRequest userPreferenceRequest,
                                UserPreferenceProvider dataProvider,
                                RequestMetricProvider requestMetricProvider,
                                AppPreferenceHelper prefHelper) {

        super(context,
                authHelper,
                SyncObjectType.USER_PREFERENCE,
                userPreferenceRequest,
                dataProvider,
                requestMetricProvider,
                prefHelper);
    }

    /**
     * The epoch start makes every request fetch the full preference set instead of only changes
     * since the previous sync.
     */
    @Override
    protected DateTime getSyncStartTime(Account account) {
        //Sync all settings
        return new DateTime(0L);
    }

    @Override
    protected void onModelsReceived(Account account,
                                    List<IUserPreference> remoteModels,
                                    ModelChanges.Builder<IUserPreference> modelChanges) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<>(remoteModels.size());
        long userId = getAuthHelper().getUserId(account);

        for (IUserPreference remote : remoteModels) {

            // A preference's id is compared with the user id, so records for other users produce
            // no operation and no change entry.
            if (userId != remote.getId()) {
                continue;
            }

            // Matched on the user id and the key.
            IUserPreference local = findMatching(remote);

            // When the remote date is equal or older, the local record is left as is and no change
            // is recorded.
            if (local == null) {
                addInsertOps(account, opList, remote);
                modelChanges.addCreated(remote);
            } else if (remote.getLastChangedDate().isAfter(local.getLastChangedDate())) {
                addUpdateOps(account, opList, local, remote);
                modelChanges.addUpdated(remote);
            }

            // Flushes once the list grows past the maximum batch size; the final call applies the
            // remainder, which may be an empty list.
            if (opList.size() > getMaxBatchSize()) {
                DeviceUtils.applyBatch(getContentResolver(), opList);
                opList.clear();
            }
        }

        DeviceUtils.applyBatch(getContentResolver(), opList);
    }

    @Override
    protected IUserPreference findMatching(IUserPreference model) {
        return ((UserPreferenceProvider) getDataStore()).findPreference(model.getId(),
                model.getKey());
    }

    @Override
    protected void onChangesApplied(Account account,
                                    ModelChanges<IUserPreference> changes) {
        super.onChangesApplied(account, changes);
        // The base class handling runs first, then the app component is told of the created and
        // updated preferences.
        VtApplication.getComponent(getContext()).onUserPreferencesChanged(changes);
    }
}
