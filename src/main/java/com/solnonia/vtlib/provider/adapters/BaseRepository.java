package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.EnumParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Parent Vt Repository class, performs base crud operations for all VT models.
 *
 */
public abstract class BaseRepository<T extends IModel> {

    private final String tag = getClass().getSimpleName();

    /**
     * Column names the table has. hasColumns checks this set so shared queries and mappings can
     * skip user_id, rest_state and version_num where a table lacks them.
     */
    private final Set<String> columns;

    private final ContentResolver resolver;

    private final Uri uri;

    /**
     * Constructor.
     *
     * @param context The Android context.
     * @param uri The uri of the content provider associated with this repository
     */
    public BaseRepository(Context context, Uri uri, Set<String> columns) {
        this.resolver = context.getContentResolver();
        this.uri = uri;
        this.columns = columns;
    }

    /**
     * Common extraction of attributes from a cursor.
     *
     * @param cursor Cursor object.
     * @param item Model to parse.
     * @return Model after setting base attributes.
     */
    public T fillBaseFields(Cursor cursor, T item) {
        // The local _id is kept in localId, server_id in serverId and version_num in versionNum.
        // save, the update selection and syncMedia all read these fields this way.
        item.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
        // A null server_id becomes 0, which toBaseValues treats as having no server id.
        item.setServerId(cursor.isNull(cursor.getColumnIndex("server_id"))
                ? 0
                : cursor.getLong(cursor.getColumnIndex("server_id")));
        item.setLastChangedDate(new DateTime(cursor.getLong(cursor.getColumnIndex("last_mod_date"))));
        // A missing or unknown rest_state text falls back to NONE instead of throwing.
        item.setRestState(EnumParser.enumValueOrDefault(RestState.class, cursor.getString(cursor.getColumnIndex("rest_state")), RestState.NONE));
        // getColumnIndex returns -1 when the cursor has no such column, so tables without
        // version_num leave versionNum unchanged.
        if (cursor.getColumnIndex("version_num") >= 0) {
            item.setVersionNum(cursor.getLong(cursor.getColumnIndex("version_num")));
        }
        return item;
    }

    /**
     * Generates a base set of model properties that appear on every model.
     *
     * @param item Model to be mapped into a ContentValues collection. If the ID in the model is
     *             0, a new row will be created. If greater than 0, the model will be used to update
     *             an existing database row.
     * @return A ContentValues collection containing all information necessary to insert or update
     *         a record in database.
     */
    public ContentValues toBaseValues(IModel item) {
        ContentValues v = new ContentValues();
        v.put("last_mod_date", item.getLastChangedDate().getMillis());
        // server_id is written only when it is positive. A new row therefore gets a null
        // server_id, which findDirtyLocal relies on, and an update with 0 leaves the stored value
        // as it is.
        if (item.getServerId() > 0) {
            v.put("server_id", item.getServerId());
        }
        v.put("rest_state", item.getRestStateValue().name());

        if (hasColumns("version_num")) {
            v.put("version_num", item.getVersionNum());
        }
        return v;
    }

    /**
     * Builds a delete by local _id to be applied inside a batch rather than run at once.
     */
    protected static ContentProviderOperation deleteOperation(Uri uri, long id) {
        return ContentProviderOperation.newDelete(uri)
                .withSelection("_id = ?", new String[] {Long.toString(id)})
                .build();
    }

    /**
     * Generates a ContentValues collection based on a model type T. See below
     * {@link IModel} object.
     *
     * @param item Model to be mapped into a ContentValues collection. If the ID in the model is
     *             0, a new row will be created. If greater than 0, the model will be used to update
     *             an existing database row.
     * @return A ContentValues collection containing all information necessary to insert or update
     *         a record in database.
     */
    public abstract ContentValues toContentValues(T item);

    /**
     * Creates a model from a provided data cursor. See overview below {@link IModel} type T.
     *
     * @param cursor ContentResolver cursor object.
     * @return A constructed model object.
     */
    public abstract T fromCursor(Cursor cursor);

    public ContentResolver getResolver() {
        return resolver;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Booleans are stored as 1/0 and DateTime/Duration as milliseconds. Any other type, such as an
     * enum or a Long, goes through String.valueOf, so reading it back with valueOf needs that text
     * to be the constant name.
     */
    protected void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof DateTime) {
            values.put(key, ((DateTime)value).getMillis());
        } else if (value instanceof Duration) {
            values.put(key, ((Duration) value).getMillis());
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else {
            values.put(key, String.valueOf(value));
        }
    }

    /**
     * Returns true when called with no arguments or a null array.
     */
    public boolean hasColumns(String... columns) {
        if (columns == null) return true;
        return this.columns.containsAll(new HashSet<>(Arrays.asList(columns)));
    }

    /**
     * Find a model of type T by its local Vt record ID.
     *
     * @param id Local database record ID.
     * @return Model for requested record ID if found, null otherwise.
     */
    public T findById(long id) {
        // Returns null when no row matches; readOne closes the cursor.
        return readOne(resolver.query(uri, null, "_ID =?", new String[] {String.valueOf(id)}, null));
    }

    /**
     * Inserts a model as new record into Vt database.
     *
     * @param item Model to insert into Vt database.
     * @return URI of inserted record. Inserted ID should be: Long.parseLong(uri.getLastPathSegment()).
     */
    public Uri insert2(T item) {
        // The insert of this item must be the first operation, since its result is read at index
        // 0. Subclasses may append dependent operations after it.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        addInsertOperation(operations, item);

        try {
            ContentProviderResult[] results = getResolver().applyBatch(VtContract.AUTHORITY, operations);
            Uri uri = results[0].uri;
            // The new local id is copied into localId, which save checks to tell whether the
            // insert worked. On failure null is returned and localId is left unchanged.
            item.setLocalId(Long.parseLong(uri.getLastPathSegment()));
            return uri;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(tag, "Error inserting record", e);
            return null;
        }
    }

    /**
     * Delete model record by local Vt database record ID.
     *
     * @param id Vt database record ID.
     * @return Number of records deleted from Vt database.
     */
    public int deleteById(long id) {
        return resolver.delete(uri, "_id = ?", new String[] {String.valueOf(id)});
    }

    public int deleteByServerId(long serverId) {
        return resolver.delete(uri, "server_id = ?", new String[] {String.valueOf(serverId)});
    }

    public int deleteByUserId(long userId) {
        // Tables without user_id delete nothing and return 0.
        return !hasColumns("user_id") ? 0 :
                resolver.delete(uri, "user_id = ?", new String[] {Long.toString(userId)});
    }

    /**
     * Update the model in the VT database. The local model object in memory must have
     * its ID property set for the database record to be properly identified and updated.
     *
     * @param item Model to be updated.
     * @return Number of rows updated in the Vt database.
     */
    public int update2(T item) {
        // Uses the default update, which adds a version_num check where the table has that column.
        // A stale version makes the count 0.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        addUpdateOperation(operations, item);

        try {
            ContentProviderResult[] results = resolver.applyBatch(VtContract.AUTHORITY, operations);
            // Rows matched by the first operation, which is the item's own update.
            return results[0].count;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(tag, "Error updating record", e);
            return 0;
        }
    }

    /**
     * A model with a local id is updated; otherwise it is inserted. Returns false when the update
     * matched no row, e.g. because version_num changed, or when the insert failed.
     */
    public boolean save(T model) {
        if (model.getLocalId() > 0) {
            if (update2(model) > 0) {
                return true;
            }
        } else {
            insert2(model);
            if (model.getLocalId() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null cursor and an empty list for an empty one. The cursor is left open;
     * readList closes it.
     */
    public List<T> cursorToList(Cursor cursor) {
        if (cursor == null) return null;

        List<T> models = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            models.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        return models;
    }

    public List<T> readList(Cursor cursor) {
        try {
            return cursorToList(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads only the first row and leaves the cursor open; readOne also closes it.
     */
    public T readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        return cursor.moveToFirst() ? fromCursor(cursor) : null;
    }

    public T readOne(Cursor cursor) {
        try {
            return readFirst(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Get a list of all models of type T.
     *
     * @return List of models.
     */
    public List<T> findAll() {
        String clause = null;
        String[] args = null;
        // Rows marked DELETING are left out wherever the table has rest_state.
        if (hasColumns("rest_state")) {
            clause = "rest_state!=?";
            args = new String[] {RestState.DELETING.name()};
        }
        Cursor c = resolver.query(uri, null, clause, args, null);
        return readList(c);
    }

    /**
     * Returns a list of all the objects that belong to the provided user id.
     *
     * @param userId User id of the driver whose objects you want to retrieve.
     * @return A list of all the objects that belong to the provided user id.
     */
    public List<T> findAllByUser(long userId) {
        // Tables without user_id fall back to findAll and so return the rows of every user.
        if (hasColumns("user_id")) {
            String[] args = new String[]{String.valueOf(userId), RestState.DELETING.name()};
            Cursor c = resolver.query(uri, null, "user_id=? and rest_state!=?", args, null);
            return readList(c);
        } else {
            return findAll();
        }
    }

    /**
     * Find a model of type T by its Vt server record ID.
     *
     * @param serverId Server API record ID.
     * @return Model for requested server record ID if found, null otherwise.
     */
    public T findByServerId(long serverId) {
        Cursor c = resolver.query(uri, null, "server_id=?",
                new String[] {String.valueOf(serverId)}, null);
        return readOne(c);
    }

    public int updateRestState(T item) {
        return setRestState(item.getLocalId(), item.getRestStateValue());
    }

    public int setRestState(long id, RestState restState) {
        ContentValues values = new ContentValues();
        values.put("rest_state", restState.name());
        return resolver.update(uri, values, "_id=?", new String[] {String.valueOf(id)});
    }

    public List<T> findDirtyServerRecords(Long userId) {
        String[] args;
        String clause;
        // Rows already known to the server that carry local changes, ordered by local id.
        clause = "server_id is not null  and rest_state in (?)";
        args = new String[] {RestState.DIRTY.name()};
        if (userId != null && hasColumns("user_id"))
            clause += " and user_id=" + userId;
        Cursor c = resolver.query(uri, null, clause, args, "_id");
        return readList(c);
    }

    public List<T> findDeleting(Long user) {
        String clause = "rest_state = ?";
        String[] args = new String[] {RestState.DELETING.name()};
        if (user != null && hasColumns("user_id")) clause += " and user_id=" + user;
        Cursor c = resolver.query(uri, null, clause, args, "_id ASC");
        return readList(c);
    }


    public List<T> findDirtyLocal(Long user) {
        // Rows never sent to the server (no server_id) that are marked DIRTY.
        String clause = "server_id is null and rest_state in (?)";
        String[] args = new String[] {RestState.DIRTY.name()};
        if (user != null && hasColumns("user_id")) clause += " and user_id=" + user;
        Cursor c = resolver.query(uri, null, clause, args, "_id ASC");
        return readList(c);
    }

    public void addInsertOperation(List<ContentProviderOperation> operations, T item) {
        operations.add(ContentProviderOperation.newInsert(uri)
                .withValues(toContentValues(item))
                .build());
    }

    public Long getVersionNum(long id) {
        ContentResolver resolver = getResolver();
        Cursor c = resolver.query(getUri(), new String[]{ "version_num" }, "_id = ?", new String[]{ Long.toString(id) }, null);

        Long versionNum = null;
        if (c != null) {
            // Stays null when no row has this id.
            if (c.moveToFirst()) versionNum = c.getLong(0);
            c.close();
        }
        return versionNum;
    }

    /**
     * Fetches a newer version number than the given version, or null if there isn't one
     *
     * @param id The local ID of the object who's version number should be fetched
     * @param localVersion The version to compare against
     * @return The newer remote version number, null if the there isn't a newer remote version, null if there is a remote version matching the given localVersion
     */
    public Long getNewerVersion(long id, long localVersion) {
        Long serverVersion = getVersionNum(id);
        // Example: local 3 with stored 5 gives 5; a stored 3 or 2 gives null.
        if (serverVersion == null || serverVersion <= localVersion) return null;
        return serverVersion;
    }

    public void addUpdateOperation(List<ContentProviderOperation> operations, T item) {
        // Checks version_num where present, but does not bump it.
        addUpdateOperation(operations, item, true, false);
    }

    /**
     * checkVersion adds a match on version_num equal to the model's current version number.
     * incrementVersion raises the model's version number by one before the values are built.
     * Example: version 4 with both flags selects version_num = 4 and writes 5.
     */
    public void addUpdateOperation(List<ContentProviderOperation> operations, T item, boolean checkVersion, boolean incrementVersion) {
        String[] selectionArgs;
        String selection = "_id = ?";

        if (hasColumns("version_num") && checkVersion) {

            selection += " AND " + "version_num" + " = ?";

            // The selection args are taken before the increment below, so the check uses the old
            // version.
            selectionArgs = new String[] {Long.toString(item.getLocalId()), Long.toString(item.getVersionNum())};
        } else {
            selectionArgs = new String[] {Long.toString(item.getLocalId())};
        }
        if (incrementVersion) {
            // This changes the model in memory at once, even if the batch is later not applied or
            // fails.
            item.setVersionNum(item.getVersionNum() + 1);
        }
        operations.add(ContentProviderOperation.newUpdate(uri)
                .withValues(toContentValues(item))
                .withSelection(selection, selectionArgs)
                .build());
    }

}
