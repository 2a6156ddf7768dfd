package com.solnonia.vtlib.remote;

import android.accounts.Account;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.provider.adapters.BaseRepository;
import com.solnonia.vtlib.sync.ModelSync;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base for calls on one API path. Each call goes through the client, is parsed by the converter,
 * and passes through onParsed before the result is returned.
 */
public abstract class BaseApiRequest<T extends IModel> {
    private final String path;
    private final ModelConverter<List<T>> parser;
    private final ApiClient okHttpHelper;

    public BaseApiRequest(ApiClient okHttpHelper, String path, ModelConverter<List<T>> parser) {
        this.path = path;
        this.parser = parser;
        this.okHttpHelper = okHttpHelper;
    }

    protected ModelConverter<List<T>> getParser() {
        return parser;
    }

    public String getPath() {
        return path;
    }

    public ApiClient getOkHttpHelper() {
        return okHttpHelper;
    }

    /**
     * Fetches all models. The return object will contain the original response and the parsed list.
     *
     * @param account  The account to set auth keys
     * @param params The request parameters
     */
    public ApiResult<List<T>> fetchAll(Account account, Map<String, String> params) {
        Response response = okHttpHelper.processResponse(okHttpHelper.newGzipGetCall(account, path, params));
        return parseList(response, account);
    }

    /**
     * @param account  The account to set auth keys
     * @param headers The request parameters
     * @param ids The model ids
     *
     */
    public ApiResult<List<T>> fetchByIds(Account account,
                                         Map<String, String> headers,
                                         List<Long> ids) {
        // Ids are joined with '+'. For example, path "items" with ids 3 and 7 gives "items/3+7",
        // and an empty list gives "items/".
        String fetchPath = path + "/" + TextUtils.join("+", ids);
        Response response = okHttpHelper.processResponse(okHttpHelper.newGzipGetCall(account, fetchPath, headers));
        return parseList(response, account);
    }

    /**
     * @param account  The account to set auth keys
     * @param path Retrieve a model using the specified path
     */
    public ApiResult<List<T>> fetchByPath(Account account,
                                          String path) {

        // The parameter shadows the field, so this call uses the given path and not the one the
        // request was built with.
        Response response = okHttpHelper.processResponse(okHttpHelper.newBasicCall(account, path));
        return parseList(response, account);
    }

    /**
     * Fetches a list of models, default implementation returns an empty result.
     *
     * @param account       The account to set auth keys
     * @param queryParams The request parameters
     */
    public ApiResult<List<T>> fetchList(Account account,
                                        Map<String, String> queryParams) {
        // Subclasses that support list queries override this. The default result has a null
        // response.
        return new ApiResult<>(null, Collections.<T>emptyList());
    }

    /**
     * @param account        The account to set auth keys
     * @param existingModel   The model to delete on the server; the reply holds its deleted copy
     */
    public ApiResult<T> fetchModel(Account account, T existingModel) {

        // The model's getServerId() value is appended to the path, e.g. 42 gives "items/42".
        String fetchPath = path + "/" + existingModel.getServerId();

        Response response = okHttpHelper.processResponse(okHttpHelper.newEmptyGzipCall(account, fetchPath));
        return parseModel(response, account);
    }
    /**
     * Creates a model on the api.
     */
    public ApiResult<T> createModel(Account account, T model) {

        // Wrapped in a one-element list because the converter serializes lists.
        RequestBody body = parser.serialize(Collections.singletonList(model));

        Response response = okHttpHelper.processResponse(okHttpHelper.newGzipPostCall(account, path, body, null));

        return parseModel(response, account);
    }

    /**
     * Saves a model to the api.
     *
     * @param account        The account to set auth keys
     * @param model          The model to save.
     * @param params Not used by the default implementation
     */
    public ApiResult<T> saveModel(Account account, T model, Map<String, String> params) {

        RequestBody body = parser.serialize(Collections.singletonList(model));

        Response response = okHttpHelper.processResponse(okHttpHelper.newGzipPutCall(account, path, body, null));
        return parseModel(response, account);
    }

    /**
     * Parses the response and returns its first model, or null if there is none.
     */
    protected ApiResult<T> parseModel(Response response, Account account) {
        List<T> result = parser.parse(response);

        // onParsed sees the whole parsed list before only the first element is kept.
        onParsed(result, account);

        T data = null;

        // An empty parse yields null data rather than an exception.
        if(!result.isEmpty()){
            data = result.get(0);
        }

        return new ApiResult<>(response, data);
    }

    /**
     * Converts a {@code Response} to a {@link List} of models.
     */
    protected ApiResult<List<T>> parseList(Response response, Account account) {
        List<T> items = parser.parse(response);

        onParsed(items, account);

        return new ApiResult<>(response, items);
    }

    /**
     * Called immediately following the deserialization from the api.
     *
     * @param items   The parsed items
     * @param account The account for the call
     */
    protected void onParsed(List<T> items, Account account) {
        // do nothing unless overridden
    }

    /**
     * Fetches the given ids from the server and returns the stored model matching the first result, or null.
     */
    protected <D extends IModel> D fetchAndLoadModel(Account account, ModelSync<D> modelSync, BaseRepository<D> dbAdapter, List<Long> idList, ModelChanges.Builder<D> builder) {
        // The result comes from a repository lookup keyed by the first fetched model's
        // getServerId() value. An empty fetch returns null without a lookup.
        List<D> models = modelSync.fetchByIds(account, idList, builder);
        return models.isEmpty() ? null : dbAdapter.findByServerId(models.get(0).getServerId());
    }
}
