/*
 * Keeps assets in step through the ContentProviderSync pipeline, but routes remote deletions
 * through the normal receive path, so deleted assets are stored rather than removed. Full syncs
 * and id fetches also request deleted assets. After each sync, renamed assets are copied onto
 * today's daily log of every logged-in session that uses them, and that daily is saved and synced.
 * A sync request for any of several dependent object types also runs an asset sync.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.ApiResult;
import com.solnonia.vtlib.remote.AssetApi;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AssetSync extends ContentProviderSync<IAsset> {

    private final DailyLogManager hosLogUpdater;
    private final SessionManager userSessions;

    public AssetSync(
            Context context,
            SessionManager sessionManager,
            AccountHelper authHelper,
            AssetApi dataSource,
            AssetDbHelper contentProvider,
            DailyLogManager updater,
            RequestMetricProvider metricStore,
            AppPreferenceHelper preferences) {
        super(context, authHelper, SyncObjectType.ASSET, dataSource, contentProvider, metricStore, preferences);
        hosLogUpdater = updater;
        userSessions = sessionManager;
        // handleRequest runs syncAll with the request's sync type when the request names this
        // asset type, ALL, or any of the types added here.
        addPendingType(SyncObjectType.DRIVER_HISTORY);
        addPendingType(SyncObjectType.DVIR_FORM_RECORD);
        addPendingType(SyncObjectType.DVIR);
        addPendingType(SyncObjectType.ELD_MALFUNCTION);
        addPendingType(SyncObjectType.ASSET_EVENT);
        addPendingType(SyncObjectType.VBUS_DATA);
        setUseUserId(false);
    }

    @Override
    protected void onRemoteDeleted(Account account, IAsset deletedModel, ModelChanges.Builder<IAsset> changeSet) {
        // Unlike the base class, this does not delete the local row. The deleted asset is inserted
        // or updated and recorded as created or updated, not deleted.
        updateAssets(account, deletedModel, changeSet);
    }

    protected void updateAssets(Account account, IAsset model, ModelChanges.Builder<IAsset> changeSet) {
        // With a single-item list, super inserts the asset when there is no local match. It
        // updates only when the remote last-changed date is strictly later, and otherwise does
        // nothing.
        super.onModelsReceived(account, Collections.singletonList(model), changeSet);
    }

    @Override
    protected void addQueryParams(Account account, Map<String, String> params, SyncType syncType) {
        // The deleted-at wildcard is added before the base parameters, which add no user id here
        // but do add the change timestamp.
        if (syncType == SyncType.FULL_SYNC) {
            // we want to sync deleted entries
            params.put("from-deleted-at", "*");
        }
        super.addQueryParams(account, params, syncType);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        return new DateTime(0);
    }

    @Override
    public List<IAsset> fetchByIds(Account account, List<Long> ids, ModelChanges.Builder<IAsset> changeSet) {
        // include deleted models
        final Map<String, String> params = new HashMap<>();
        // The base fetchByIds passes null parameters; this passes the wildcard so deleted assets
        // come back too.
        params.put("from-deleted-at", "*");

        final ApiResult<List<IAsset>> list = getDataSource().fetchByIds(account, params, ids);
        final List<IAsset> data = list.getData();
        onModelsReceived(account, data, changeSet);
        return data;
    }

    /**
     * Updates the current daily of all currently logged in sessions with changed asset names
     *
     * @param account account synchronized
     * @param changes changes applied during sync
     */
    @Override
    protected void onChangesApplied(Account account, ModelChanges<IAsset> changes) {
        super.onChangesApplied(account, changes);

        // generate change entries
        if (changes.getUpdated().size() > 0) {
            // Each session's daily is looked up for the log date of the current time. Sessions
            // without a daily for that date are skipped.
            for (IUserSession session : userSessions.getLoggedInSessions()) {
                final IHosAlgorithm algorithm = session.getHosAlgorithm();
                final IDriverDaily daily = algorithm.getDailyForDate(algorithm.toLogDate(DateTime.now()));
                if (daily != null) {
                    applyAssetsToSession(session, daily, changes.getUpdated());
                }
            }
        }

        // refresh session data
        if (changes.hasChanges()) {
            // hasChanges also covers created and deleted assets, so the current asset is refreshed
            // even when nothing was renamed.
            userSessions.updateCurrentAsset();
        }

    }

    private void applyAssetsToSession(IUserSession session, IDriverDaily daily, List<IAsset> assets) {
        boolean updated = false;

        final IUserPreferences prefs = session.getPreferences();
        for (IAsset asset : assets) {
            // update the current asset's name
            if (asset.getLocalId() == prefs.getVehicleAssetId()) {
                List<String> vehicleNames = daily.getListOfVehiclesUsed();
                vehicleNames = AssetChangeFormatter.updateAssetNames(vehicleNames, asset.getName());
                daily.setListOfVehiclesUsed(vehicleNames);
                updated = true;
            }

            // update trailer names
            if (prefs.getAttachedTrailerAssetIds().contains(asset.getLocalId())) {
                List<String> trailerNames = daily.getAttachedTrailerNames();
                trailerNames = AssetChangeFormatter.updateAssetNames(trailerNames, asset.getName());

                // drop the "None" placeholder once real entries are present
                if (trailerNames.contains("None") && trailerNames.size() > 1 && trailerNames.size() > prefs.getAttachedTrailerAssetIds().size()) {
                    trailerNames.remove("None");
                }

                daily.setAttachedTrailerNames(trailerNames);
                daily.setAttachedTrailerNames(trailerNames);
                updated = true;
            }
        }

        if (updated) {
            // The daily is saved once per session, however many of its assets changed.
            hosLogUpdater.saveDailyAndSync(session, daily);
        }
    }
}
