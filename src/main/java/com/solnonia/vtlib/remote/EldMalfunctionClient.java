/*
 * Rewrites each parsed ELD malfunction's vehicle reference from the server asset id to the local
 * asset id. Assets missing locally are fetched through the asset sync, and records whose asset
 * still cannot be found are removed from the parsed list.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.sync.AssetSync;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class EldMalfunctionClient extends BaseApiRequest<EldMalfunction> {
    private final AssetDbHelper assetProvider;
    private final AssetSync assetSync;

    public EldMalfunctionClient(String endpoint, ApiClient apiClient, Gson gson, AssetDbHelper assetProvider, AssetSync syncManager) {
        super(apiClient, endpoint, new GsonConverter<>(EldMalfunction.class, gson));
        this.assetProvider = assetProvider;
        this.assetSync = syncManager;
    }

    @Override
    protected void onParsed(List<EldMalfunction> list, Account account) {
        // The ListIterator removes and replaces entries during the walk, so the parsed list must
        // support remove and set.
        for (ListIterator<EldMalfunction> iterator = list.listIterator(); iterator.hasNext(); ) {
            EldMalfunction item = iterator.next();

            IAsset asset = assetProvider.findByServerId(item.getVehicleAssetId());

            if (asset == null) {
                asset = fetchAndLoadModel(
                    account,
                    assetSync,
                    assetProvider,
                    Collections.singletonList(item.getVehicleAssetId()),
                    new ModelChanges.Builder());
            }

            if (asset == null) {
                iterator.remove();
            } else {
                // The record is rebuilt through its builder rather than mutated; for example,
                // server asset 905 stored locally with id 12 ends up with vehicle asset id 12.
                iterator.set(new EldMalfunction.Builder(item)
                    .setVehicleAssetId(asset.getLocalId())
                    .build());
            }
        }
    }
}
