/*
 * Syncs ELD malfunction records through the base flow and overrides only the start time. It uses
 * the same retention window as the driver daily, history and calc syncs: a day count read from the
 * shared retention preference, with a resource integer as the default.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.EldMalfunctionClient;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import org.joda.time.DateTime;

/**
 * Syncs ELD malfunction records with the server.
 */
public class EldMalfunctionSync extends ContentProviderSync<EldMalfunction> {

    public EldMalfunctionSync(Context context,
                           AccountHelper accountHelper,
                           EldMalfunctionClient apiClient,
                           EldMalfunctionDao contentProvider,
                           RequestMetricProvider requestMetricProvider,
                           AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.ELD_MALFUNCTION,
                apiClient,
                contentProvider,
                requestMetricProvider,
                prefs);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        String prefRentionPeriod = "preference_driver_daily_data_retention_days";
        int defaultRetentionPeriod =
                getContext().getResources().getInteger(AppResources.Integers.driver_daily_data_retention_days);

        int retentionDays = SharedPreferencesUtil.getInt(prefRentionPeriod, defaultRetentionPeriod);

        // The window counts back from today's midnight in the default time zone. With 8 days set,
        // a sync at any hour today starts at midnight eight days ago; with 0, it starts at today's
        // midnight.
        return DateTime.now().withTimeAtStartOfDay().minusDays(retentionDays);
    }
}
