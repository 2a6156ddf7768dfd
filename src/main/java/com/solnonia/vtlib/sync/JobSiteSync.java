/*
 * Syncs job sites through the base flow. The constructor registers WORK_ORDER as a pending type
 * and turns off the base user-ID setting, and the sync start time is fixed at the epoch.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.JobSiteClient;
import com.solnonia.vtlib.sync.model.SyncObjectType;

import org.joda.time.DateTime;

public class JobSiteSync extends ContentProviderSync<JobSite> {

    public JobSiteSync(Context context,
                         AccountHelper accountHelper,
                         JobSiteClient remote,
                         JobSiteDao cache,
                         RequestMetricProvider requestMetricProvider,
                         AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.JOB_SITE,
                remote,
                cache,
                requestMetricProvider,
                prefs);

        addPendingType(SyncObjectType.WORK_ORDER);
        setUseUserId(false);
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        // DateTime(0) is the Unix epoch, the same fixed start that DvirFormTemplateSync uses, so
        // no retention preference is read here.
        return new DateTime(0);
    }
}
