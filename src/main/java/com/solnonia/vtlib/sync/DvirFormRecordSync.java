/*
 * Syncs DVIR form records that are not templates. It differs from the base sync only in the
 * is-template filter it adds to fetch queries and in registering DVIR as a pending type.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.remote.DvirFormUploader;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;

import java.util.Map;

/**
 * Handles syncing DVIR form records with the server.
 */
public class DvirFormRecordSync extends ContentProviderSync<DvirForm> {

    public DvirFormRecordSync(Context context,
                              AccountHelper accountHelper,
                              DvirFormUploader apiClient,
                              DvirFormProvider dvirFormProvider,
                              RequestMetricProvider requestMetricProvider,
                              AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.DVIR_FORM_RECORD,
                apiClient,
                dvirFormProvider,
                requestMetricProvider,
                prefs);

        addPendingType(SyncObjectType.DVIR);
    }

    @Override
    protected void addQueryParams(Account account,
                                Map<String, String> fetchArgs,
                                SyncType syncType) {
        // This is written before super, so a base-class is-template entry would replace this false
        // value.
        fetchArgs.put("is-template", "false");

        super.addQueryParams(account, fetchArgs, syncType);
    }
}
