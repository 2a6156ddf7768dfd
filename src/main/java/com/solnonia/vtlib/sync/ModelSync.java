package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.exception.AccessDeniedException;
import com.solnonia.vtlib.exception.ForeignKeyViolationException;
import com.solnonia.vtlib.exception.InvalidOperationException;
import com.solnonia.vtlib.exception.InvalidPropertyException;
import com.solnonia.vtlib.exception.ObjectNotFoundException;
import com.solnonia.vtlib.exception.ParsingFailureException;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.UniqueConstraintViolationException;
import com.solnonia.vtlib.link.LinkHeader;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.model.impl.RequestMetric;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.ApiResult;
import com.solnonia.vtlib.remote.BaseApiRequest;
import com.solnonia.vtlib.remote.HttpMethod;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequest;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DateTimeParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Base model syncer
 *
 * @param <T> model entity class
 */
public abstract class ModelSync<T extends IModel> implements Syncable {

    /**
     * The runtime subclass name is used, so log lines name the concrete syncer rather than this
     * base class.
     */
    private final String tag = getClass().getSimpleName();

    private final BaseApiRequest<T> dataSource;
    private final RequestMetricProvider metricStore;
    private final AppPreferenceHelper preferences;

    private final Context context;
    private final SyncObjectType syncType;
    private final AccountHelper authHelper;

    private final boolean isV2;
    private final boolean isV3;
    private boolean useUserId;

    private final EnumSet<SyncObjectType> pendingTypes;

    public ModelSync(Context context, AccountHelper authHelper, SyncObjectType syncType, BaseApiRequest<T> dataSource, RequestMetricProvider metricStore, AppPreferenceHelper preferences) {
        // Keeping only the application context means a long-lived syncer never holds on to the
        // caller's Activity or Service context.
        this.context = context.getApplicationContext();
        this.syncType = syncType;
        this.dataSource = dataSource;
        this.authHelper = authHelper;
        this.preferences = preferences;
        this.metricStore = metricStore;
        // The API version comes from a substring test on the path, so any path containing "v2" or
        // "v3" anywhere qualifies, and both flags can be true at once. These flags pick the query
        // parameter names and whether "user-id" is sent.
        isV2 = dataSource.getPath().contains("v2");
        isV3 = dataSource.getPath().contains("v3");
        // Defaults to per-user. Subclasses turn this off through setUseUserId, which also moves
        // their request metrics under user id -1.
        useUserId = true;

        // Extra object types whose sync requests also trigger this syncer. They are filled through
        // addPendingType.
        this.pendingTypes = EnumSet.noneOf(SyncObjectType.class);
    }

    protected Context getContext() {
        return context;
    }

    protected AccountHelper getAuthHelper() {
        return authHelper;
    }

    protected BaseApiRequest<T> getDataSource() {
        return dataSource;
    }

    protected AppPreferenceHelper getPreferences() {
        return preferences;
    }

    /**
     * The {@link SyncObjectType} for the entity being synced
     *
     * @return type
     */
    @Override
    public SyncObjectType getSyncType() {
        return syncType;
    }

    /**
     * Handle a sync request
     *
     * @param account account to sync
     * @param request sync request
     */
    @Override
    public void handleRequest(Account account, SyncRequest request) {
        // This syncer runs for its own type, for ALL, or for any type registered with
        // addPendingType. Any other request is ignored.
        if(request.getObjectType() == getSyncType() || request.getObjectType() == SyncObjectType.ALL || pendingTypes.contains(request.getObjectType())) {
            syncAll(account, request.getSyncType());
        }
    }

    /**
     * The order is fixed: fetch remote changes, push local changes, run the full-sync cleanup,
     * then notify. The fetch is always incremental, whatever the request type, and only FULL_SYNC
     * adds the cleanup pass. Fetching first means onModelsReceived runs before the local new,
     * deleted and updated lists are read.
     */
    private void syncAll(Account account, SyncType syncType) {
        // fetch & sync changes
        final ModelChanges.Builder<T> changeSet = new ModelChanges.Builder<>();

        // sync changes
        fetchWithSyncType(account, SyncType.INCREMENTAL_SYNC, changeSet);
        syncChanges(account, changeSet);

        // sync local and remote states exactly
        if (syncType == SyncType.FULL_SYNC) {
            onSyncComplete(account, changeSet);
        }

        // This runs on every sync, even when the change set is empty.
        onChangesApplied(account, changeSet.build());
    }

    /**
     * Request models for account with sync type
     *
     * @param account  account
     * @param syncType sync type
     * @return fetched models
     */
    protected List<T> fetchWithSyncType(Account account, SyncType syncType, ModelChanges.Builder<T> changeSet) {
        // Pages through every result, then queries deletions. The returned list holds only the
        // paged models, not the deleted ones.
        final Map<String, String> params = new HashMap<>();
        addQueryParams(account, params, syncType);
        final ApiResult<List<T>> list = dataSource.fetchAll(account, params);
        List<T> res = fetchAllPages(account, list, changeSet);
        // The deletion query runs after every fetch. A full sync therefore runs it twice, once
        // here and once from onSyncComplete.
        syncDeletions(account, changeSet);
        return res;
    }

    private List<T> fetchAllPages(Account account, ApiResult<List<T>> response, ModelChanges.Builder<T> changeSet) {
        final List<T> res = new ArrayList<>();
        final List<T> responseData = response.getData();
        res.addAll(processModels(account, responseData, changeSet));
        // Paging follows the "next" link of the Link header until it is empty. Each page is
        // applied as it arrives, so a failure on a later page leaves the earlier pages already
        // applied.
        LinkHeader pageLinks = new LinkHeader(response.getResponse().header("Link"));
        while (!pageLinks.getNext().isEmpty()) {
            response = dataSource.fetchByPath(account, pageLinks.getNext());
            final List<T> nextPageResponseData = response.getData();
            res.addAll(processModels(account, nextPageResponseData, changeSet));
            pageLinks = new LinkHeader(response.getResponse().header("Link"));
        }
        return res;
    }

    /**
     * An empty page skips both the callback and the metric, so an empty response never advances
     * the last request time.
     */
    private List<T> processModels(Account account, List<T> list, ModelChanges.Builder<T> changeSet) {
        if (!list.isEmpty()) {
            onModelsReceived(account, list, changeSet);
            recordRequest(account, list, HttpMethod.GET);
        }
        return list;
    }

    /**
     * Unlike the paged fetch, this passes no query params, records no metric and calls
     * onModelsReceived even for an empty result.
     */
    public List<T> fetchByIds(Account account, List<Long> ids, ModelChanges.Builder<T> changeSet) {
        final ApiResult<List<T>> list = dataSource.fetchByIds(account, null, ids);
        final List<T> data = list.getData();
        onModelsReceived(account, data, changeSet);
        return data;
    }

    private void syncDeletions(Account account, ModelChanges.Builder<T> changeSet) {
        Map<String, String> params = new HashMap<>();

        // set user Id (if needed)
        if ((isV2 || isV3) && useUserId) {
            params.put("user-id", String.valueOf(authHelper.getUserId(account)));
        }

        // set deleted since timestamp
        final String fromDeleted = isV2 || isV3 ? "from-deleted-at" : "deletedSince";
        // Deletions keep their own DELETE metric, separate from the GET metric, so the two lower
        // bounds advance independently.
        final DateTime lastRequestTime = lastRequestTime(account, HttpMethod.DELETE);
        params.put(fromDeleted, DateTimeParser.DATE_TIME_UTC_MILLIS.print(lastRequestTime));
        List<T> deleted = dataSource.fetchList(account, params).getData();
        if (deleted.size() > 0) {
            for (T model : deleted) {
                onRemoteDeleted(account, model, changeSet);
            }
            recordRequest(account, deleted, HttpMethod.DELETE);
        }
    }

    /**
     * Creations are pushed first, then deletions, then updates.
     */
    private void syncChanges(Account account, ModelChanges.Builder<T> changeSet) {
        pushNewModels(account, changeSet);
        pushDeletions(account, changeSet);
        pushUpdates(account, changeSet);
    }

    private void pushNewModels(Account account, ModelChanges.Builder<T> changeSet) {
        final List<T> newModels = getNewModels(account);
        final int nCreations = newModels.size();
        if (nCreations == 0) {
            return;
        }

        final List<T> pushed = new ArrayList<>(nCreations);
        for (T model : newModels) {
            //try to create on server
            try {
                //create, get new server model
                final T response = dataSource.saveModel(account, model, null).getData();
                // The server response replaces the local state, giving the local row the value the
                // server assigned.
                onModelMerged(account, model, response, changeSet);
                // Only successful saves count toward the metric. Each listed failure goes to its
                // handler and the loop moves on to the next model. Any other exception escapes and
                // aborts the rest of the sync.
                pushed.add(response);
            } catch (ForeignKeyViolationException e) {
                onForeignKeyViolation(account, model, e, changeSet);
            } catch (ObjectNotFoundException e) {
                onObjectNotFound(account, model, e, changeSet);
            } catch (InvalidOperationException e) {
                onInvalidOperation(account, model, e, changeSet);
            } catch (InvalidPropertyException e) {
                onInvalidProperty(account, model, e, changeSet);
            } catch (UniqueConstraintViolationException e) {
                onUniqueConstraintViolation(account, model, e, changeSet);
            } catch (RequestExecutionException e) {
                onRequestFailed(account, model, e, changeSet);
            } catch (ParsingFailureException e) {
                onParseError(account, model, e, changeSet);
            } catch (AccessDeniedException e) {
                onAccessDenied(account, model, e, changeSet);
            }
        }

        // The metric time is taken from the server responses, and it is stored under GET, the same
        // key incremental fetches read.
        recordRequest(account, pushed, HttpMethod.GET);
    }

    /**
     * A positive getServerId() value is treated as "exists on the server", and only then is a
     * server copy fetched to replace the local one.
     */
    private void onAccessDenied(Account account, T model, AccessDeniedException e, ModelChanges.Builder<T> changeSet) {
        final String message = String.format("Access Denied. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getServerId());
        logError(new ReportException(message, e), "Access denied exception", true);

        // if we have a server ID we can try to replace the bad local entry with a record from the server
        if (model.getServerId() > 0) {
            try {
                final ApiResult<List<T>> fetchResponse = dataSource.fetchByIds(account, null, Collections.singletonList(model.getServerId()));
                final List<T> results = fetchResponse.getData();
                if (!results.isEmpty()) {
                    onModelMerged(account, model, results.get(0), changeSet);
                    return;
                }
            } catch (AccessDeniedException fetchE) {
                final String fetchMessage = "Could not replace model with id = " + model.getServerId() + " from server after access denied exception";
                logError(fetchE, fetchMessage, false);
            }
        }

        // When no server copy can be used, the model is marked synced so it is not pushed again on
        // every sync.
        onModelSynced(model, changeSet);
    }

    /**
     * Invalid property, foreign key and invalid operation failures all resolve by reloading the
     * server copy through syncModel.
     */
    private void onInvalidProperty(Account account, T model, InvalidPropertyException e, ModelChanges.Builder<T> changeSet) {
        logError(e, "Invalid property exception", false);
        syncModel(account, model, changeSet);
    }

    /**
     * A missing server object is removed locally, not re-created.
     */
    private void onObjectNotFound(Account account, T model, ObjectNotFoundException e, ModelChanges.Builder<T> changeSet) {
        logError(e, "Object not found exception", false);
        onModelRemoved(account, model, changeSet);
    }

    private void onForeignKeyViolation(Account account, T model, ForeignKeyViolationException e, ModelChanges.Builder<T> changeSet) {
        logError(e, "Foreign key violation", false);
        syncModel(account, model, changeSet);
    }

    private void onInvalidOperation(Account account, T model, InvalidOperationException e, ModelChanges.Builder<T> changeSet) {
        logError(e, "Invalid operation", false);
        syncModel(account, model, changeSet);
    }

    private void onRequestFailed(Account account, T model, RequestExecutionException e, ModelChanges.Builder<T> changeSet) {
        final String message = String.format("The following request could not be completed. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getServerId());
        logError(new ReportException(message, e), "Request execution exception", true);
        syncModel(account, model, changeSet);
    }

    private void onParseError(Account account, T model, ParsingFailureException e, ModelChanges.Builder<T> changeSet) {
        final String message = String.format("Error parsing response. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getServerId());
        logError(new ReportException(message, e), "Parse exception", true);
        // An unparsable response drops the local model instead of retrying it.
        onModelRemoved(account, model, changeSet);
    }

    /**
     * Rules: a getServerId() of 0 means the model never reached the server, so it is removed
     * locally. Otherwise it is fetched by that id and merged. If the server returns nothing, it is
     * also removed.
     */
    final void syncModel(Account account, T model, ModelChanges.Builder<T> changeSet) {
        final long remoteId = model.getServerId();
        if (remoteId == 0) { // could not create on server...
            onModelRemoved(account, model, changeSet);
            return;
        }

        //fetch and merge by remoteID
        final ApiResult<List<T>> fetchResponse = dataSource.fetchByIds(account, null, Collections.singletonList(remoteId));
        final List<T> results = fetchResponse.getData();

        if (!results.isEmpty()) {
            onModelMerged(account, model, results.get(0), changeSet);
            return;
        }

        //no way we can update...
        onModelRemoved(account, model, changeSet);
    }

    /**
     * Locally deleted models with a nonzero getServerId() are deleted on the server first. The
     * deleted copy it returns goes through onRemoteDeleted. Models that were not found, or never
     * had a server id, go through onModelRemoved.
     */
    private void pushDeletions(Account account, ModelChanges.Builder<T> changeSet) {
        final List<T> deleted = getDeletedModels(account);
        for (T model : deleted) {
            T found = null;
            if (model.getServerId() != 0) {
                try {
                    //only process if we can find, then delete
                    // even if we cant find, still delete locally
                    ApiResult<T> getResponse = dataSource.fetchModel(account, model);
                    found = getResponse.getData();
                } catch (ObjectNotFoundException e) {
                    Log.d(tag, getSyncType() + " not found during delete.", e);
                } catch (AccessDeniedException e) {
                    final String message = String.format("Deletion Access Denied. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getServerId());
                    logError(new ReportException(message, e), "Access denied exception", true);
                    // found stays null here, so after being marked synced the model still falls
                    // through to onModelRemoved below.
                    onModelSynced(model, changeSet);
                }
            }

            if (found != null) {
                onRemoteDeleted(account, found, changeSet);
            } else {
                onModelRemoved(account, model, changeSet);
            }
        }
    }

    private void pushUpdates(Account account, ModelChanges.Builder<T> changeSet) {
        final List<T> dirtyUpdates = getUpdatedModels(account);
        final int nUpdates = dirtyUpdates.size();
        if (nUpdates == 0) {
            return;
        }

        for (T local : dirtyUpdates) {
            // try to update server...
            try {
                // request server model
                final ApiResult<T> response = dataSource.createModel(account, local);
                onModelMerged(account, local, response.getData(), changeSet);
            } catch (ForeignKeyViolationException e) {
                onForeignKeyViolation(account, local, e, changeSet);
            } catch (ObjectNotFoundException e) {
                onObjectNotFound(account, local, e, changeSet);
            } catch (InvalidOperationException e) {
                onInvalidOperation(account, local, e, changeSet);
            } catch (InvalidPropertyException e) {
                onInvalidProperty(account, local, e, changeSet);
            } catch (UniqueConstraintViolationException e) {
                onUniqueConstraintViolation(account, local, e, changeSet);
            } catch (RequestExecutionException e) {
                onRequestFailed(account, local, e, changeSet);
            } catch (ParsingFailureException e) {
                onParseError(account, local, e, changeSet);
            } catch (AccessDeniedException e) {
                onAccessDenied(account, local, e, changeSet);
            }
        }
    }

    /**
     * Query new model entries, override in client sync code as needed
     *
     * @param account account performing sync
     * @return new models
     */
    protected List<T> getNewModels(Account account) {
        return Collections.emptyList();
    }

    /**
     * Query modified model entries, override in client sync code as needed
     *
     * @param account account performing sync
     * @return modified models
     */
    protected List<T> getUpdatedModels(Account account) {
        return Collections.emptyList();
    }

    /**
     * Query deleted model entries, override in client sync code as needed
     *
     * @param account account performing sync
     * @return deleted models
     */
    protected List<T> getDeletedModels(Account account) {
        return Collections.emptyList();
    }

    /**
     * Called when new or updated models are received from the server.
     *
     * @param account account that models were requested for
     * @param models  models received
     */
    protected abstract void onModelsReceived(Account account, List<T> models, ModelChanges.Builder<T> changeSet);

    /**
     * Called when a removed model is found
     * If serverId != 0, it is probable that the object reached the server and was deleted, either way it should be removed locally as well.
     * If serverId == 0, then the object should be removed locally, should not abandon the unsaved object on the server.
     *
     * @param account account that models were requested for
     * @param model   model that was removed
     */
    protected abstract void onModelRemoved(Account account, T model, ModelChanges.Builder<T> changeSet);

    /**
     * Called when a local model is synced with the server and needs to be updated
     *
     * @param model the model that was synced
     */
    protected abstract void onModelSynced(T model, ModelChanges.Builder<T> changeSet);

    /**
     * Called when a model is received that has been deleted on the server
     *
     * @param account account that models were requested for
     * @param model   model returned from the server
     */
    protected abstract void onRemoteDeleted(Account account, T model, ModelChanges.Builder<T> changeSet);

    /**
     * Called when a local and remote version of a model need to be merged.
     *
     * @param account     account that models were requested for
     * @param localModel  local version of the model
     * @param remoteModel remote version of the model
     */
    protected abstract void onModelMerged(Account account, T localModel, T remoteModel, ModelChanges.Builder<T> changeSet);

    /**
     * Called when the sync should make all local and remote states exactly match during a full sync
     *
     * @param account account synchronized
     */
    protected void onSyncComplete(Account account, ModelChanges.Builder<T> changeSet) {

    }

    /**
     * Called after a sync is complete and local and remote state are consistent
     *
     * @param account account synchronized
     * @param changes changes applied during sync
     */
    protected void onChangesApplied(Account account, ModelChanges<T> changes) {

    }

    /**
     * Called when a unique constraint violation is thrown during a PUT or POST
     *
     * @param account          account that models were requested for
     * @param model            the model to with the bad unique field value
     * @param onUniqueViolated the originating exception
     * @param changeSet        changes collected during the sync
     */
    protected abstract void onUniqueConstraintViolation(Account account, T model, UniqueConstraintViolationException onUniqueViolated, ModelChanges.Builder<T> changeSet);

    /**
     * A map of query params for the current request
     *
     * @param account  account for request
     * @param params   request params
     * @param syncType sync type for request
     */
    protected void addQueryParams(Account account, Map<String, String> params, SyncType syncType) {
        // add user id
        if ((isV2 || isV3) && useUserId) {
            params.put("user-id", String.valueOf(authHelper.getUserId(account)));
        }

        // The parameter name depends on the API version: "from-change-timestamp" for v2/v3,
        // "changedSince" otherwise.
        final String fromChangeTimestamp = isV2 || isV3 ? "from-change-timestamp" : "changedSince";
        // A full sync starts at the retention window. An incremental sync starts at the last GET
        // metric, clamped to that window by lastRequestTime.
        if (syncType == SyncType.FULL_SYNC) {
            // set from change timestamp
            final DateTime fromServerChangesSince = getSyncStartTime(account);
            params.put(fromChangeTimestamp, DateTimeParser.DATE_TIME_UTC_MILLIS.print(fromServerChangesSince));
        } else {
            final DateTime lastRequestTime = lastRequestTime(account, HttpMethod.GET);
            params.put(fromChangeTimestamp, DateTimeParser.DATE_TIME_UTC_MILLIS.print(lastRequestTime));
        }
    }

    /**
     * @param account account for request
     * @return time to sync from on a full sync
     */
    protected DateTime getSyncStartTime(Account account) {
        final long userId = authHelper.getUserId(account);
        final Duration dataRetention = preferences.getDataRetentionDuration(userId);
        return DateTime.now().withTimeAtStartOfDay().minus(dataRetention);
    }

    /**
     * Saves the newest getLastChangedDate() plus 1 ms, so the next query's lower bound starts just after
     * the newest record already received. For example, newest 12:00:00.000 is saved as
     * 12:00:00.001. An empty list saves nothing.
     */
    private void recordRequest(final Account account, final List<T> data, final HttpMethod method) {
        final DateTime requestStarted = latestModifiedTime(data);
        if (requestStarted != null) {
            // This must use the same user id rule as lastRequestTime, or saved metrics would never
            // be found.
            final long userId = useUserId ? authHelper.getUserId(account) : -1;
            final DateTime saveTime = requestStarted.plusMillis(1);
            metricStore.saveMetric(userId, getSyncType(), method, saveTime);
        }
    }

    /**
     * Returns null for an empty list. Every model must have a non-null getLastChangedDate(), or isAfter
     * throws.
     */
    private DateTime latestModifiedTime(final List<T> data) {
        if (data.isEmpty()) {
            return null;
        }
        DateTime mostRecent = data.get(0).getLastChangedDate();
        for (int i = 1; i < data.size(); i++) {
            DateTime currentTime = data.get(i).getLastChangedDate();
            if (currentTime.isAfter(mostRecent)) {
                mostRecent = currentTime;
            }
        }
        return mostRecent;
    }

    /**
     * Returns the later of the stored metric and the retention start, so nothing older than the
     * retention window is requested. For example, with the metric 40 days back and a 30-day
     * retention, the query starts at midnight 30 days back. With no metric yet, it starts at the
     * retention start.
     */
    private DateTime lastRequestTime(final Account account, final HttpMethod method) {
        final long userId = useUserId ? authHelper.getUserId(account) : -1;
        final RequestMetric lastRequestMetric = metricStore.findLatest(userId, getSyncType(), method);
        final DateTime syncStartTime = getSyncStartTime(account);
        if (lastRequestMetric != null) {
            // if user data retention has been extended, sync all data from the extension date
            return syncStartTime.isAfter(lastRequestMetric.getTimestamp()) ? syncStartTime : lastRequestMetric.getTimestamp();
        }
        return syncStartTime;
    }

    /**
     * Returns false if the type was already registered.
     */
    protected boolean addPendingType(SyncObjectType type) {
        return pendingTypes.add(type);
    }

    /**
     * This also changes the metric key between the real user id and -1, so flipping it later reads
     * a different set of stored metrics.
     */
    protected void setUseUserId(final boolean use) {
        useUserId = use;
    }

    /**
     * Every error goes to logcat and the file log. Only report=true also sends it to Crashlytics.
     */
    protected void logError(Throwable t, String message, boolean report) {
        if (report) Crashlytics.logException(t);
        Log.e(tag, message, t);
        FileLogger.logException(t);
    }
}
