package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.exception.UniqueConstraintViolationException;
import com.solnonia.vtlib.preferences.AppPreferenceHelper;
import com.solnonia.vtlib.provider.adapters.BaseRepository;
import com.solnonia.vtlib.provider.adapters.RequestMetricProvider;
import com.solnonia.vtlib.remote.BaseApiRequest;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ModelSync} that saves changes into a {@link BaseRepository}
 *
 * @param <T> entity type
 */
public abstract class ContentProviderSync<T extends IModel> extends ModelSync<T> {

    private final String tag = ContentProviderSync.class.getSimpleName();

    private final ContentResolver contentResolver;
    private final BaseRepository<T> dataStore;
    private final int maxBatchSize;

    public ContentProviderSync(Context context, AccountHelper authHelper, SyncObjectType syncType, BaseApiRequest<T> dataSource, BaseRepository<T> dataStore, RequestMetricProvider metricStore, AppPreferenceHelper preferences) {
        super(context, authHelper, syncType, dataSource, metricStore, preferences);
        this.contentResolver = context.getContentResolver();
        this.dataStore = dataStore;
        // The batch limit comes from app resources, so it can differ per build configuration.
        this.maxBatchSize = context.getResources().getInteger(AppResources.Integers.max_operations_per_batch);
    }

    /**
     * @return This syncer's content store
     */
    protected BaseRepository<T> getDataStore() {
        return dataStore;
    }

    /**
     * @return URI for underlying {@link BaseRepository}
     */
    public Uri getContentUri() {
        return dataStore.getUri();
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    /**
     * Cleanup stale entities
     *
     * @param account account to cleanup
     */
    @Override
    protected void onSyncComplete(Account account, ModelChanges.Builder<T> changeSet) {
        // Re-fetches the whole window from getSyncStartTime. This runs onModelsReceived and the
        // deletion query again before any stale rows are removed.
        final List<T> allEntities = fetchWithSyncType(account, SyncType.FULL_SYNC, changeSet);
        final long userId = getAuthHelper().getUserId(account);
        final List<T> localEntities = dataStore.findAllByUser(userId);

        //clean up deleted remote entities
        final android.support.v4.util.LongSparseArray<T> sparseArray = new android.support.v4.util.LongSparseArray<>();
        for (T e : allEntities) {
            sparseArray.put(e.getServerId(), e);
        }

        // Local rows with a getServerId() of 0 have not reached the server yet, so this pass
        // never removes them.
        for (T localEntity : localEntities) {
            if (localEntity.getServerId() != 0 && sparseArray.get(localEntity.getServerId()) == null) {
                // no longer on the server, delete locally
                dataStore.deleteById(localEntity.getLocalId());
                changeSet.addDeleted(localEntity);
            }
        }
    }

    /**
     * Update a model's REST state to NONE after it has been synced with the sever
     *
     * @param syncedModel the model that should be marked as synced
     */
    @Override
    protected void onModelSynced(T syncedModel, ModelChanges.Builder<T> changeSet) {
        // Only the rest state is written back. Other fields of the model are not saved here.
        syncedModel.setRestState(RestState.NONE);
        dataStore.updateRestState(syncedModel);
        changeSet.addUpdated(syncedModel);
    }

    /**
     * Saves models into the database
     *
     * @param account account that models were requested for
     * @param models  models received
     */
    @Override
    protected void onModelsReceived(Account account, List<T> models, ModelChanges.Builder<T> changeSet) {
        // bulk insert or update
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>(models.size());
        // A remote model with no local match is inserted. An existing row is updated only when the
        // remote getLastChangedDate() is strictly later. Equal or older remote models are skipped and
        // left out of the change set.
        for (T remote : models) {
            final T local = findMatching(remote);
            if (local == null) {
                addInsertOps(account, ops, remote);
                changeSet.addCreated(remote);
            } else if (remote.getLastChangedDate().isAfter(local.getLastChangedDate())) {
                addUpdateOps(account, ops, local, remote);
                changeSet.addUpdated(remote);
            }

            // Flushes once the list exceeds the limit, so a batch can exceed the limit by whatever
            // one model adds. For example, with a limit of 100 the flush happens at 101 or more
            // operations.
            if (ops.size() > getMaxBatchSize()) {
                DeviceUtils.applyOperations(getContentResolver(), ops);
                ops.clear();
            }
        }
        DeviceUtils.applyOperations(getContentResolver(), ops);
    }

    /**
     * Update a local model with remote data
     *
     * @param account     account that model belongs to
     * @param localModel  local version of a model
     * @param remoteModel remote version of a model
     */
    @Override
    protected void onModelMerged(final Account account, final T localModel, final T remoteModel, ModelChanges.Builder<T> changeSet) {
        // A null server response is ignored and nothing is added to the change set.
        if (remoteModel == null) {
            return;
        }

        // update merged model
        final ArrayList<ContentProviderOperation> merge = new ArrayList<>(1);
        addUpdateOps(account, merge, localModel, remoteModel);
        changeSet.addUpdated(remoteModel);
        DeviceUtils.applyOperations(getContentResolver(), merge);
    }

    /**
     * Helper to match a remote model to a local model using any relevant fields (primary keys are commonly used here)
     *
     * @param remote instance of a model
     * @return local instance that matches the remote one
     */
    protected T findMatching(T remote) {
        // The default match is by getServerId() used as the server id. Subclasses can widen it,
        // as AccountPropertySync does with names.
        return findByServerId(remote.getServerId());
    }

    /**
     * Delete an entity when a deleted remote entity is received
     *
     * @param account      account performing sync
     * @param deletedModel remote deleted entity
     */
    @Override
    protected void onRemoteDeleted(Account account, T deletedModel, ModelChanges.Builder<T> changeSet) {
        // Nothing is deleted or reported unless a local row with that server id exists. The change
        // set receives the local copy.
        final T local = findByServerId(deletedModel.getServerId());
        if (local != null) {
            getDataStore().deleteByServerId(deletedModel.getServerId());
            changeSet.addDeleted(local);
        }
    }

    /**
     * Called when a model that has been deleted locally needs to be removed entirely, there should be no trace of this entity on the server
     *
     * @param account      account performing sync
     * @param deletedModel model to remove
     */
    @Override
    protected void onModelRemoved(Account account, T deletedModel, ModelChanges.Builder<T> changeSet) {
        // Deleting by local id also removes rows that never received a server id.
        getDataStore().deleteById(deletedModel.getLocalId());
        changeSet.addDeleted(deletedModel);
    }

    /**
     * @param account  account performing sync
     * @param ops      operation list
     * @param existing existing entity
     * @param newState entity to update with
     */
    protected void addUpdateOps(Account account, List<ContentProviderOperation> ops, T existing, T newState) {
        // The local id and deleted time are copied onto the incoming state so the update does not
        // overwrite them. Equality is checked after copying, so these two fields never count as a
        // difference.
        newState.setLocalId(existing.getLocalId());
        newState.setVersionNum(existing.getVersionNum());
        final boolean isEqual = existing.isEqualTo(newState);
        dataStore.addUpdateOperation(ops, newState, false, isEqual);
    }

    /**
     * @param account  account performing sync
     * @param ops      operation list
     * @param newState entity to insert
     */
    protected void addInsertOps(Account account, List<ContentProviderOperation> ops, T newState) {
        dataStore.addInsertOperation(ops, newState);
    }

    @Override
    protected List<T> getNewModels(Account account) {
        final long userId = getAuthHelper().getUserId(account);
        return dataStore.findDirtyServerRecords(userId);
    }

    @Override
    protected List<T> getDeletedModels(Account account) {
        final long userId = getAuthHelper().getUserId(account);
        return dataStore.findDeleting(userId);
    }

    @Override
    protected List<T> getUpdatedModels(Account account) {
        final long userId = getAuthHelper().getUserId(account);
        return dataStore.findDirtyLocal(userId);
    }

    /**
     * @param serverId server id of record
     * @return matching record, null if not found
     */
    protected T findByServerId(long serverId) {
        final Cursor cursor = contentResolver.query(getContentUri(), null, "server_id=?", new String[]{String.valueOf(serverId)}, null);
        return dataStore.readOne(cursor);
    }

    /**
     * Query for a record's local id by its remote id
     *
     * @param serverId server id to search by
     * @return local id if found, else null
     */
    protected Long findLocalIdByServerId(final long serverId) {
        Long id = null;
        final Cursor idCursor = contentResolver.query(getContentUri(), null, "server_id=?", new String[]{String.valueOf(serverId)}, null);
        if (idCursor != null) {
            if (idCursor.moveToFirst()) {
                id = idCursor.getLong(0);
            }
            idCursor.close();
        }
        return id;
    }

    /**
     * @return {@link ContentResolver} of the context this {@link ContentProviderSync} was created with
     */
    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    /**
     * If an existing entity is returned merge the new entity locally, otherwise the existing entity should be removed locally
     *
     * @param account          account for request
     * @param model            model that has a unique field constraint violation
     * @param onUniqueViolated exception that caused the failure
     */
    @Override
    protected void onUniqueConstraintViolation(Account account, T model, UniqueConstraintViolationException onUniqueViolated, ModelChanges.Builder<T> changeSet) {
        // If the server points to a different object that is already stored locally, this model is
        // a duplicate and is dropped. If no such row exists, the model adopts that id and is
        // reloaded. If the ids already match, it is simply reloaded.
        logError(onUniqueViolated, "Unique constraint violation exception", false);
        // if found a different model, delete this one
        if (model.getServerId() != onUniqueViolated.getExistingObjectId()) {
            final T result = dataStore.findByServerId(onUniqueViolated.getExistingObjectId());
            if (result != null) {
                onModelRemoved(account, model, changeSet);
                return;
            }
            // if no result found for existing object id, then replace model server id with id from response
            model.setServerId(onUniqueViolated.getExistingObjectId());
        }

        syncModel(account, model, changeSet);
    }
}
