/*
 * Syncs driver daily logs and pushes some server-side edits out to a user's linked sessions. Each
 * received daily matches a local one by user server ID and log date. When an update changes the
 * shipping manifest number or the trailer list, the received daily is copied through
 * DailyLogManager into each session linked to the local user's session, before the update ops are
 * queued. After changes are applied, the sync account's session gets them through its HOS
 * container. The fetch is limited to log dates from the retention-window start.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.DriverDailyApi;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DateTimeParser;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DriverDailySync extends ContentProviderSync<IDriverDaily> {

    private final SessionManager sessionManager;
    private final DailyLogManager dailyLogManager;

    public DriverDailySync(Context context,
                           SessionManager sessionManager,
                           AccountHelper accountHelper,
                           DriverDailyApi remote,
                           DriverDailyCache cache,
                           RequestMetricProvider requestMetricProvider,
                           DailyLogManager dailyLogManager,
                           AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.DRIVER_DAILY,
                remote,
                cache,
                requestMetricProvider,
                prefs);

        this.sessionManager = sessionManager;
        this.dailyLogManager = dailyLogManager;
        addPendingType(SyncObjectType.DRIVER_DAILY_DOCUMENT);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        String prefRentionPeriod = "preference_driver_daily_data_retention_days";
        int defaultRetentionPeriod =
                getContext().getResources().getInteger(AppResources.Integers.driver_daily_data_retention_days);

        int retentionDays = SharedPreferencesUtil.getInt(prefRentionPeriod, defaultRetentionPeriod);

        // With 14 retention days, a sync at any hour today starts at local midnight fourteen days
        // back; the same value feeds the from-log-date query parameter.
        return DateTime.now().withTimeAtStartOfDay().minusDays(retentionDays);
    }

    @Override
    protected void addUpdateOps(Account account,
                                List<ContentProviderOperation> ops,
                                IDriverDaily local,
                                IDriverDaily remote) {
        // If the daily has been modified, copy it to the user's other sessions.
        if (!local.getShippingDocsManifestNo().equals(remote.getShippingDocsManifestNo()) ||
                !local.getListOfTrailersUsed().equals(remote.getListOfTrailersUsed())) {

            // equals is called on the local values, so the local manifest number and trailer list
            // must be non-null. The session is found by the local record's user name. If no
            // session is found, nothing is copied, but the update below still runs.
            IUserSession localSession = sessionManager.findSessionByUser(local.getUserName());
            if (localSession != null)
                notifyOtherSessions(localSession, remote);
        }

        super.addUpdateOps(account, ops, local, remote);
    }

    @Override
    protected void addQueryParams(Account account,
                                Map<String, String> fetchArgs,
                                SyncType syncType) {
        super.addQueryParams(account, fetchArgs, syncType);
        // This is added after super, so this date-only value replaces any from-log-date entry the
        // base class put.
        fetchArgs.put("from-log-date",
                DateTimeParser.DATE_UTC.print(getSyncStartTime(account)));
    }

    @Override
    protected IDriverDaily findMatching(IDriverDaily receivedDaily) {
        // The cast relies on the constructor's DriverDailyCache. A null result means there is no
        // local daily for that user and date.
        return ((DriverDailyCache)getDataStore()).findByUserAndDate(
                receivedDaily.getUserServerId(),
                receivedDaily.getLogDate());
    }

    @Override
    protected void onChangesApplied(Account account, ModelChanges<IDriverDaily> changes) {
        IUserSession session = sessionManager.findSessionByUser(account.name);
        // If the account has no session, or its session has no HOS container, the in-memory apply
        // is skipped.
        if (session == null || session.getHosContainer() == null)
            return;

        session.getHosContainer().applyDailyChanges(changes);
    }

    private void notifyOtherSessions(IUserSession session, IDriverDaily receivedDaily) {
        // An empty linked-session list copies nothing. Each copy goes from the given session to
        // one linked session.
        for (IUserSession s : session.getLinkedSessions())
            dailyLogManager.copyDailyToSession(session, s, receivedDaily);
    }
}
