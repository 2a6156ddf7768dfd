/*
 * Keeps local driver calc records in line with the server by adding three hooks to the shared
 * ContentProviderSync flow. getSyncStartTime sets a retention window, and addQueryParams turns it
 * into event-time bounds on the fetch request. findMatching ties each received calc to a local
 * row, first by server ID and then by driver history ID. The cache given to the constructor is the
 * data store that findMatching casts back to DriverCalcCache.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.model.IDriverCalc;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.DriverCalcCache;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.DriverCalcApi;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DateTimeParser;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Syncs driver calc records with the server.
 */
public class DriverCalcSync extends ContentProviderSync<IDriverCalc> {

    /**
     * Constructor.
     * @param context Context the sync service is running in
     * @param accountHelper Helper to get account info
     * @param remote DriverCalcApi to use when reading/writing DriverCalc records
     * @param cache DriverCalcCache to use when reading/writing DriverCalc records
     * @param requestMetricProvider RequestMetricProvider
     * @param prefs App preferences
     */
    public DriverCalcSync(Context context,
                          AccountHelper accountHelper,
                          DriverCalcApi remote,
                          DriverCalcCache cache,
                          RequestMetricProvider requestMetricProvider,
                          AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.DRIVER_CALC,
                remote,
                cache,
                requestMetricProvider,
                prefs);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        String prefRentionPeriod = "preference_driver_daily_data_retention_days";
        int defaultRetentionPeriod =
                getContext().getResources().getInteger(AppResources.Integers.driver_daily_data_retention_days);

        int retentionDays = SharedPreferencesUtil.getInt(prefRentionPeriod, defaultRetentionPeriod);

        // The day count comes from shared preferences, with the resource integer passed as the
        // default, and is counted back from today's midnight in the default time zone. With 7
        // days, a sync at any hour today starts the window at midnight seven days ago; with 0, it
        // starts at today's midnight.
        return DateTime.now().withTimeAtStartOfDay().minusDays(retentionDays);
    }

    @Override
    protected void addQueryParams(Account account,
                                Map<String, String> fetchArgs,
                                SyncType syncType) {
        // Both bounds are put before super is called, so a base-class entry under the same key
        // would replace them. The upper bound is one minute past now, so records stamped slightly
        // ahead of the device clock still fall inside the range.
        fetchArgs.put("driver-history.from-event-time",
                DateTimeParser.DATE_TIME_UTC.print(getSyncStartTime(account)));
        fetchArgs.put("driver-history.to-event-time",
                DateTimeParser.DATE_TIME_UTC.print(DateTime.now().plusMinutes(1)));

        super.addQueryParams(account, fetchArgs, syncType);
    }

    @Override
    protected IDriverCalc findMatching(IDriverCalc receivedCalc) {
        IDriverCalc localCalc = findByServerId(receivedCalc.getServerId());

        // If both lookups return null, the received calc has no local match. The cast only works
        // because the constructor passes a DriverCalcCache as the store.
        if (localCalc == null)
            localCalc = ((DriverCalcCache)getDataStore()).findByHistoryId(
                    receivedCalc.getDriverHistoryId());

        return localCalc;
    }
}
