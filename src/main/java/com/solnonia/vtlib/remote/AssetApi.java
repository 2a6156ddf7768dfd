package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.base.DvirFormProvider;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * AssetApi provides remote CRUD operations for the Asset entity
 */
public class AssetApi extends BaseApiRequest<IAsset> {

    private final DvirFormProvider dvirFormProvider;
    private final DvirFormTemplateSync dvirFormTemplateSync;

    public AssetApi(String path, ApiClient okHttpHelper, Gson gson, DvirFormProvider dvirFormProvider, DvirFormTemplateSync dvirFormTemplateSync) {
        super(okHttpHelper, path, new GsonConverter<>(Asset.class, gson));

        this.dvirFormProvider = dvirFormProvider;
        this.dvirFormTemplateSync = dvirFormTemplateSync;
    }

    @Override
    public ApiResult<List<IAsset>> fetchList(Account account, Map<String, String> parameters) {
        // Gzip GET on the base path. The response is parsed and closed here, and onParsed must run
        // before returning so callers get local form ids.
        Response okResponse = getOkHttpHelper().executeLogged(getOkHttpHelper().newGzipGetCall(account, getPath(), parameters));
        List<IAsset> data = getParser().parseAndClose(okResponse);
        onParsed(data, account);

        return new ApiResult<>(okResponse, data);
    }

    // Replaces the server form ids of each asset by the local ones
    @Override
    protected void onParsed(List<IAsset> assets, Account account) {
        for (IAsset asset : assets) {
            // Resolve before clearing: if getFormIds returns the stored list, clearing first would
            // leave nothing to resolve.
            List<Long> clientIds = resolveFormIds(asset.getFormIds(), account);
            asset.getFormIds().clear();
            asset.addFormIds(clientIds);
        }
    }

    /**
     * Maps server form ids to local getLocalId values in input order. A form missing locally is
     * synced first, and ids still unresolved are dropped, so the result can be shorter. Empty
     * input gives an empty list.
     */
    private List<Long> resolveFormIds(List<Long> serverIds, Account account) {
        List<Long> formIds = new ArrayList<>();
        for (Long serverId : serverIds) {
            DvirForm form = dvirFormProvider.findByServerId(serverId);
            if (form == null) {
                // A fresh builder for each missing form; the changes it collects are not applied
                // here.
                ModelChanges.Builder builder = new ModelChanges.Builder();
                form = this.<DvirForm>fetchAndLoadModel(account, dvirFormTemplateSync, dvirFormProvider, Collections.singletonList(serverId), builder);
            }

            if (form != null) {
                formIds.add(form.getLocalId());
            }
        }

        return formIds;
    }
}
