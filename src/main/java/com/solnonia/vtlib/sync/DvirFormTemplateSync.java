/*
 * Downloads DVIR form templates using the same form uploader type as DvirFormRecordSync. Both
 * fetch paths set is-template to true: the regular query through addQueryParams and direct ID
 * fetches through fetchByIds. The start time is fixed at the epoch instead of a retention window.
 * The constructor turns off the base user-ID setting.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;

import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.provider.base.DvirFormTemplateProvider;
import com.solnonia.vtlib.remote.DvirFormUploader;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Handles syncing DVIR form templates down from the server.
 */
public class DvirFormTemplateSync extends ContentProviderSync<DvirForm> {

    public DvirFormTemplateSync(Context context,
                                AccountHelper accountHelper,
                                DvirFormUploader apiClient,
                                DvirFormTemplateProvider dvirFormProvider,
                                RequestMetricProvider requestMetricProvider,
                                AppPreferenceHelper prefs) {
        super(
                context,
                accountHelper,
                SyncObjectType.DVIR_FORM_TEMPLATE,
                apiClient,
                dvirFormProvider,
                requestMetricProvider,
                prefs);
        
        setUseUserId(false);
    }

    /**
     * Fetches the given forms with the template filter set.
     */
    @Override
    public List<DvirForm> fetchByIds(final Account account,
                                     List<Long> ids,
                                     ModelChanges.Builder<DvirForm> builder) {

        // A fresh map holds only the template filter, so nothing from addQueryParams is sent with
        // ID fetches.
        Map<String, String> fetchArgs = new HashMap<>();
        fetchArgs.put("is-template", "true");
        // The data is cast unchecked to a form list and passed to onModelsReceived with the
        // caller's builder before the list is returned.
        List<DvirForm> forms = (List<DvirForm>) getDataSource().fetchByIds(account, fetchArgs, ids)
                .getData();

        onModelsReceived(account, forms, builder);

        return forms;
    }

    @Override
    protected void addQueryParams(Account account,
                                Map<String, String> fetchArgs,
                                SyncType syncType) {
        super.addQueryParams(account, fetchArgs, syncType);
        // This is put after super, so true replaces any is-template value the base class added.
        fetchArgs.put("is-template", "true");
    }

    @Override
    protected DateTime getSyncStartTime(Account account) {
        // Millisecond 0 is the Unix epoch, so the start time sets no retention cutoff, unlike the
        // driver syncs.
        return new DateTime(0L);
    }
}
