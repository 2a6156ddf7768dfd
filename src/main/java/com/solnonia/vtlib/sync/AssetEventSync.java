/*
 * Syncs AssetEvent records through the shared ContentProviderSync flow, with AssetEventClient as
 * the remote side and AssetEventDbAdapter as the local cache, under the ASSET_EVENT object type.
 */
package com.solnonia.vtlib.sync;

import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.AssetEventDbAdapter;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.AssetEventClient;
import com.solnonia.vtlib.sync.model.SyncObjectType;

/**
 * Asset events (the fleet alerts list) are synced for the whole account, without the user ID.
 */
public class AssetEventSync extends ContentProviderSync<AssetEvent> {

    public AssetEventSync(Context context,
                          AccountHelper accountHelper,
                          AssetEventClient remote,
                          AssetEventDbAdapter cache,
                          RequestMetricProvider requestMetricProvider,
                          AppPreferenceHelper prefs) {
        super(context, accountHelper, SyncObjectType.ASSET_EVENT, remote, cache, requestMetricProvider, prefs);
        // This runs inside the constructor, so the setting is in effect before the syncer receives
        // any request.
        setUseUserId(false);
    }
}
