/*
 * Syncs DVIR records with the unchanged base ContentProviderSync behavior. The constructor only
 * binds the DVIR sync type to the given uploader as the remote side and the DvirProvider as the
 * local store.
 */
package com.solnonia.vtlib.sync;

import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.base.DvirProvider;
import com.solnonia.vtlib.remote.DvirUploader;
import com.solnonia.vtlib.sync.model.SyncObjectType;

/**
 * Handles sync operations for DVIRs with the server.
 */
public class DvirSync extends ContentProviderSync<Dvir> {

    public DvirSync(Context context,
                    AccountHelper accountHelper,
                    DvirUploader apiClient,
                    DvirProvider dvirProvider,
                    RequestMetricProvider requestMetricProvider,
                    AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.DVIR,
                apiClient,
                dvirProvider,
                requestMetricProvider,
                prefs);
    }
}
