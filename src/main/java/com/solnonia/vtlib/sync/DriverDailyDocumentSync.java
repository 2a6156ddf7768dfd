/*
 * Syncs driver daily documents through the base flow and changes only the start time, which uses
 * the same preference-driven retention window as the other driver syncs. DriverDailySync registers
 * this type as pending.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.DriverDailyDocumentCache;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.DriverDailyDocumentApi;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import org.joda.time.DateTime;

public class DriverDailyDocumentSync extends ContentProviderSync<DriverDailyDocument> {

    public DriverDailyDocumentSync(Context context,
                                   AccountHelper accountHelper,
                                   DriverDailyDocumentApi remote,
                                   DriverDailyDocumentCache cache,
                                   RequestMetricProvider requestMetricProvider,
                                   AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.DRIVER_DAILY_DOCUMENT,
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

        // The window counts back whole days from today's midnight in the default time zone. With
        // 10 days set, a sync at any hour today starts at midnight ten days ago; a value of 0
        // starts it at today's midnight.
        return DateTime.now().withTimeAtStartOfDay().minusDays(retentionDays);
    }
}
