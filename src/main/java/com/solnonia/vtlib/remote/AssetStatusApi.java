package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.AssetStatus;

import java.util.Map;

/**
 * AssetStatusApi provides remote CRUD operations for the AssetStatus entity
 */
public class AssetStatusApi extends BaseApiRequest<AssetStatus> {

    public AssetStatusApi(String path, ApiClient okHttpHelper, Gson gson) {
        super(okHttpHelper, path, new GsonConverter<>(AssetStatus.class, gson));
    }

    /**
     * Asset status is not sent to the server
     */
    @Override
    public ApiResult<AssetStatus> createModel(Account account, AssetStatus model) {
        // Both response and data are null, so callers must handle a result with nothing in it.
        return new ApiResult<>(null, null);
    }

    /**
     * No request is sent to the server
     */
    @Override
    public ApiResult<AssetStatus> saveModel(Account account, AssetStatus model, Map<String, String> parameters) {
        return new ApiResult<>(null, null);
    }

    /**
     * Deleting is skipped as well, returning the same empty result with a null response and null
     * data.
     */
    @Override
    public ApiResult<AssetStatus> fetchModel(Account account, AssetStatus model) {
        return new ApiResult<>(null, null);
    }
}
