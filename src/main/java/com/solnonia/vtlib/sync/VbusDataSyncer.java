/*
 * Configures a ContentProviderSync for VBUS_DATA objects with the given request, provider and
 * helpers. The fetch step returns an empty list for every sync type, so no remote models come back
 * through it. The sync start time is one hour before the start of the current day in the default
 * time zone.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.adapters.VbusDataProvider;
import com.solnonia.vtlib.remote.VbusDataRequest;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class VbusDataSyncer extends ContentProviderSync<VbusData> {

    public VbusDataSyncer(Context context,
                             AccountHelper authHelper,
                             VbusDataRequest defectRequest,
                             VbusDataProvider dataProvider,
                             RequestMetricProvider requestMetricProvider,
                             AppPreferenceHelper prefHelper) {

        super(context,
                authHelper,
                SyncObjectType.VBUS_DATA,
                defectRequest,
                dataProvider,
                requestMetricProvider,
                prefHelper);
    }

    /**
     * Returns an empty immutable list for any account and sync type; modelChanges is left
     * untouched.
     */
    @Override
    protected List<VbusData> fetchWithSyncType(Account account,
                                         SyncType type,
                                         ModelChanges.Builder<VbusData> modelChanges) {

        return Collections.emptyList();
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        // For example, at 14:20 on some day the start of the day is 00:00, and one hour earlier
        // gives 23:00 on the previous day.
        return DateTime.now().withTimeAtStartOfDay().minus(Duration.standardHours(1L));
    }
}
