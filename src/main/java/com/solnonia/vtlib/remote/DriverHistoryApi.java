/*
 * Overrides list fetching to use a gzip-enabled GET on the configured path with the caller's
 * parameters. The response is parsed and closed, and the parsed histories pass through the
 * onParsed hook before being wrapped in an ApiResult.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IDriverHistory;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.DriverHistory;

import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * DriverHistoryApi provides remote CRUD operations for the DriverHistory entity
 */
public class DriverHistoryApi extends BaseApiRequest<IDriverHistory> {

    public DriverHistoryApi(String path, ApiClient okHttpHelper, Gson gson) {
        super(okHttpHelper, path, new GsonConverter<>(DriverHistory.class, gson));
    }

    @Override
    public ApiResult<List<IDriverHistory>> fetchList(Account account, Map<String, String> parameters) {
        String url = getPath();
        Response okResponse = getOkHttpHelper().executeLogged(getOkHttpHelper().newGzipGetCall(account, url, parameters));
        List<IDriverHistory> data = getParser().parseAndClose(okResponse);
        onParsed(data, account);

        // The response in the result has already been closed by parseAndClose, so callers can read
        // its status and headers but not its body.
        return new ApiResult<>(okResponse, data);
    }

}
