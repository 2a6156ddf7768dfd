/*
 * Syncs driver history events and reconciles server copies with local records the server has not
 * yet acknowledged. Received events are matched first through findMatching, then by user server ID
 * and UUID. An unsynced local duplicate, one with server ID 0, is marked deleted before the server
 * version is inserted. Existing records update only when the server's change time is newer.
 * Content operations are applied in batches; onChangesApplied then fills in local row IDs for
 * inserted events and passes the change set to the user's HOS container. fetchByIds reuses the
 * same receive path.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.DriverHistoryApi;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DateTimeParser;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DriverHistorySync extends ContentProviderSync<IDriverHistory> {

    private final SessionManager sessionManager;

    public DriverHistorySync(Context context,
                             SessionManager sessionManager,
                             AccountHelper accountHelper,
                             DriverHistoryApi remote,
                             DriverHistoryDao cache,
                             RequestMetricProvider requestMetricProvider,
                             AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.DRIVER_HISTORY,
                remote,
                cache,
                requestMetricProvider,
                prefs);

        this.sessionManager = sessionManager;
        addPendingType(SyncObjectType.DRIVER_CALC);
        addPendingType(SyncObjectType.VBUS_DATA);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        String prefRentionPeriod = "preference_driver_daily_data_retention_days";
        int defaultRetentionPeriod =
                getContext().getResources().getInteger(AppResources.Integers.driver_daily_data_retention_days);

        int retentionDays = SharedPreferencesUtil.getInt(prefRentionPeriod, defaultRetentionPeriod);

        // For 30 days, the window starts at local midnight thirty days before today, and
        // addQueryParams sends it as from-event-time.
        return DateTime.now().withTimeAtStartOfDay().minusDays(retentionDays);
    }

    @Override
    public List<IDriverHistory> fetchByIds(Account account,
                                           List<Long> ids,
                                           ModelChanges.Builder<IDriverHistory> builder) {
        // This method builds its own arguments rather than calling addQueryParams, so ID fetches
        // carry only the from-deleted-at value and no from-event-time bound.
        Map<String, String> fetchArgs = new HashMap<>();
        fetchArgs.put("from-deleted-at", "*");
        // The result is cast unchecked to a history list, then run through onModelsReceived with
        // the caller's builder, so fetched records take the same insert-or-update path as
        // regularly synced ones.
        List<IDriverHistory> historyItems =
                (List<IDriverHistory>) getDataSource().fetchByIds(account, fetchArgs, ids).getData();

        onModelsReceived(account, historyItems, builder);

        return historyItems;
    }

    @Override
    protected void addQueryParams(Account account,
                                Map<String, String> fetchArgs,
                                SyncType syncType) {
        // This is put before super, so a base-class value under the same key would replace it.
        fetchArgs.put("from-event-time",
                DateTimeParser.DATE_TIME_UTC.print(getSyncStartTime(account)));

        super.addQueryParams(account, fetchArgs, syncType);
    }

    @Override
    protected void onModelsReceived(final Account account,
                                    List<IDriverHistory> receivedModels,
                                    ModelChanges.Builder<IDriverHistory> builder) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(receivedModels.size());

        // For each record received from the server, insert or update a corresponding local record.
        for (IDriverHistory serverHistory : receivedModels) {
            // If the base lookup returns null, the code goes on to the UUID check and always
            // inserts the server record.
            IDriverHistory localHistory = findMatching(serverHistory);

            if (localHistory == null) {
                // No local record has been inserted yet with this server ID. A matching local
                // record may exist which hasn't been synced with the server yet.
                IDriverHistory matchingLocalHistory = ((DriverHistoryDao)getDataStore()).findByUuid(
                        serverHistory.getUserServerId(),
                        serverHistory.getUuid());

                // Mark the unsynced local record deleted when the server record isn't deleted.
                if(matchingLocalHistory!=null && matchingLocalHistory.getServerId()==0 && serverHistory.getDeletedAt()==null){
                    // The local copy is passed as both the old and the new record, so its update
                    // ops write the new deletion time. The server record is then inserted as its
                    // own row. A deleted server record leaves the local copy as it is and is still
                    // inserted.
                    matchingLocalHistory.setDeletedAt(DateTime.now());
                    addUpdateOps(account, ops, matchingLocalHistory, matchingLocalHistory);
                    builder.addUpdated(matchingLocalHistory);
                }

                addInsertOps(account, ops, serverHistory);
                builder.addCreated(serverHistory);
            }
            else if (serverHistory.getLastChangedDate().isAfter(localHistory.getLastChangedDate())) {
                // Perform an update if the server record was updated more recently than the local
                // record.
                addUpdateOps(account, ops, localHistory, serverHistory);
                // Equal timestamps leave the local record untouched. Both lastChangedDate values must be
                // non-null.
                builder.addUpdated(serverHistory);
            }

            // The size is checked after each record, so a flush happens once the list passes the
            // limit and may hold the limit plus one record's ops. With a limit of 100 and one op
            // per record, the first flush happens at 101 ops.
            if (ops.size() > getMaxBatchSize()) {
                DeviceUtils.applyBatch(getContentResolver(), ops);

                ops.clear();
            }
        }

        // This applies what is left after the last flush, which is an empty list when nothing was
        // received or the loop ended right after a flush.
        DeviceUtils.applyBatch(getContentResolver(), ops);
    }

    @Override
    protected void onChangesApplied(Account account, ModelChanges<IDriverHistory> changes) {

        // For each inserted record, update the row ID.
        for (IDriverHistory history : changes.getAdded())
            if (history.getLocalId() == 0) {
                Long localId = findLocalIdByServerId(history.getServerId());
                if (localId != null)
                    history.setLocalId(localId);
            }

        IUserSession session = sessionManager.findSessionByUser(account.name);
        // If the account has no session, or its session has no HOS container, the container update
        // is skipped after the IDs are filled in.
        if (session == null || session.getHosContainer() == null)
            return;

        session.getHosContainer().applyHistoryChanges(changes);
    }
}
