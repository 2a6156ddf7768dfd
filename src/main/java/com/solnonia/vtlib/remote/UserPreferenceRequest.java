/*
 * Requests user preferences and, after parsing, rewrites asset-related values from server ids to
 * local ids, changing the parsed items in place. The vehicle and trailer asset id preferences
 * become one local id, with the asset fetched from the server through AssetSync when it is not
 * stored. The attached trailer ids preference becomes a comma-separated list of local ids of
 * stored assets. Every other preference is left as it arrived.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.IUserPreference;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.PrefType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.sync.AssetSync;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;
import java8.util.J8Arrays;

import java.util.Collections;
import java.util.List;

public class UserPreferenceRequest extends BaseApiRequest<IUserPreference> {

    private final Context context;
    private final AssetSync assetSync;
    private final AssetDbHelper assetProvider;

    public UserPreferenceRequest(
            Context context,
            String path,
            ApiClient okHttpHelper,
            Gson gson,
            AssetDbHelper assetProvider,
            AssetSync assetSync
    ) {
        super(okHttpHelper, path, new GsonConverter<>(UserPreference.class, gson));
        // Holds the application context rather than whatever context the caller passed in.
        this.context = context.getApplicationContext();
        this.assetSync = assetSync;
        this.assetProvider = assetProvider;
    }

    @Override
    protected void onParsed(List<IUserPreference> items, Account account) {
        for (IUserPreference preference : items) {

            // Each key is compared with string resources, so getKey must not return null.
            if (!preference.getKey().equals(context.getString(R.string.key_prefs_vehicle_asset_id))
                    && !preference.getKey().equals(context.getString(R.string.key_prefs_trailer_asset_id))) {

                // Of the non-asset-id keys, only the attached trailer ids are rewritten; all
                // others fall through to continue unchanged.
                if (preference.getKey().equals(context.getString(R.string.key_prefs_attached_trailer_ids))) {
                    // Keeps only parts made entirely of digits, e.g. "12,abc,7" gives [12, 7];
                    // empty parts and parts with spaces are dropped.
                    List<Long> longs = J8Arrays.stream(preference.getValue().split(","))
                            .filter((Predicate<String>) s -> s.matches("^[0-9]+$"))
                            .map((Function<String, Long>) Long::valueOf)
                            .collect(Collectors.toList());

                    // Only stored assets contribute; missing ones are not fetched and simply
                    // vanish. If 12 is stored as local 3 and 7 is not stored, the value becomes
                    // "3".
                    String newKeyIds = StreamSupport.stream(assetProvider.findByServerIds(longs))
                            .map((Function<IAsset, String>) asset -> String.valueOf(asset.getLocalId()))
                            .collect(Collectors.joining(","));
                    preference.setValue(newKeyIds);
                }
                continue;
            }

            // Stays -1 for any type other than LONG_PREF, so the lookup uses -1 and no fetch
            // follows.
            long assetId = -1L;

            if (preference.getPrefType() == PrefType.LONG_PREF) {
                // A value that is not a valid long throws NumberFormatException.
                assetId = Long.parseLong(preference.getValue());
            }

            IAsset asset = assetProvider.findByServerId(assetId);
            // A server fetch happens only for a positive id that is not already stored locally.
            if (asset == null && assetId > 0) {
                asset = fetchAndLoadModel(account,
                        assetSync,
                        assetProvider,
                        Collections.singletonList(assetId),
                        new ModelChanges.Builder<>());
            }
            // Example: server id 40 stored as local 5 becomes "5"; an asset that cannot be found
            // gives "-1".
            preference.setValue(String.valueOf(asset != null ? asset.getLocalId() : -1L));
        }
    }
}
