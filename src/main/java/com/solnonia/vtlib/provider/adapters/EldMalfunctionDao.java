/*
 * Maps ELD malfunction and diagnostic event rows between the table behind
 * EldMalfunction2.CONTENT_URI and EldMalfunction objects, and runs the queries callers use to
 * find, count and close those events. Rows become objects through fromCursor, which is also
 * exposed as modelFromCursor for the generic IModel paths; objects become rows through
 * toContentValues and the inherited insert and update operation builders. Nearly every query
 * excludes rows whose rest_state is DELETING, so rows queued for deletion look absent;
 * closeOpenVbusEvents applies no such filter. recordVbusConnection combines a lookup with one
 * applyBatch call that closes the previous open connection and inserts the new one.
 */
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
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.impl.EldMalfunction;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtContract.EldMalfunction2;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.vbus.utils.VbusDataCache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class EldMalfunctionDao extends BaseRepository {
    private static final String TAG = "l";

    public EldMalfunctionDao(Context context) {
        super(context, EldMalfunction2.CONTENT_URI, EldMalfunction2.COLUMNS);
    }

    /**
     * Builds an EldMalfunction from the cursor's current row, which the caller has already
     * positioned. Required columns are read directly, while description, driver_history_uuid,
     * end_timestamp and event_type are set only when they are not SQL NULL, leaving the builder's
     * values otherwise.
     */
    public EldMalfunction fromCursor(Cursor c) {

        EldMalfunction.Builder mb = new EldMalfunction.Builder();

        mb.setId(c.getLong(c.getColumnIndex("_id")));
        // A NULL server_id is mapped to 0 explicitly instead of being read with getLong.
        mb.setServerId(c.isNull(c.getColumnIndex("server_id")) ? 0 : c.getLong(c.getColumnIndex("server_id")));
        mb.setLastChangedDate(new DateTime(c.getLong(c.getColumnIndex("last_mod_date"))));

        // RestState.NONE is passed as the default for a missing or unrecognised rest_state string.
        RestState state =
                EnumParser.enumValueOrDefault(
                        RestState.class, c.getString(c.getColumnIndex("rest_state")), RestState.NONE
                );
        mb.setRestState(state);
        // version_num is optional: getColumnIndex returns -1 when the cursor lacks the column, and
        // the builder's version is then left untouched.
        int versionNumIndex = c.getColumnIndex("version_num");

        if (versionNumIndex >= 0)
            mb.setVersionNum(c.getLong(versionNumIndex));

        mb.setVehicleAssetId(c.getLong(c.getColumnIndex("asset_id")));
        mb.setBeginTimestamp(new DateTime(c.getLong(c.getColumnIndex("begin_timestamp"))));

        if (!c.isNull(c.getColumnIndex("description"))) {
            mb.setDescription(c.getString(c.getColumnIndex("description")));
        }

        if (!c.isNull(c.getColumnIndex("driver_history_uuid"))) {
            // The stored text must be a valid UUID string, since UUID.fromString throws
            // IllegalArgumentException otherwise.
            mb.setDriverHistoryUuid(UUID.fromString(c.getString(c.getColumnIndex("driver_history_uuid"))));
        }

        if (!c.isNull(c.getColumnIndex("end_timestamp"))) {
            mb.setEndTimestamp(new DateTime(c.getLong(c.getColumnIndex("end_timestamp"))));
        }

        EventType et = null;
        // A NULL event_type leaves the type unset; a non-null string is parsed with
        // EventType.ClearYM given as the default.
        if (!c.isNull(c.getColumnIndex("event_type"))) {
            et =
                    EnumParser.enumValueOrDefault(
                            EventType.class, c.getString(c.getColumnIndex("event_type")), EventType.ClearYM
                    );
            mb.setEventType(et);
        }

        mb.setUserServerId(c.getLong(c.getColumnIndex("user_id")));

        return mb.build();
    }

    /**
     * begin_timestamp must be non-null because its millis are read directly; the optional fields
     * go through putValue, matching the NULL checks in fromCursor.
     */
    public ContentValues toContentValues(EldMalfunction model) {

        ContentValues v = toBaseValues(model);
        v.put("asset_id", model.getVehicleAssetId());
        v.put("begin_timestamp", model.getBeginTimestamp().getMillis());
        putValue(v, "description", model.getDescription());
        putValue(v, "driver_history_uuid", model.getDriverHistoryUuid());
        putValue(v, "end_timestamp", model.getEndTimestamp());
        putValue(v, "event_type", model.getEventType());
        v.put("user_id", model.getUserServerId());

        return v;
    }

    @Override
    public ContentValues toContentValues(IModel model) {
        return toContentValues((EldMalfunction) model);
    }

    public IModel modelFromCursor(Cursor c) {
        return fromCursor(c);
    }

    /**
     * Looks up one non-deleting event on the asset whose type and begin time both match exactly,
     * to the millisecond.
     */
    public EldMalfunction findMalfunction(
            long assetId,
            EventType eventType,
            DateTime beginTimestamp
    ) {

        List<String> clauseList = new ArrayList<>();

        clauseList.add("asset_id==?");
        clauseList.add("begin_timestamp==?");
        clauseList.add("event_type==?");
        clauseList.add("rest_state!=?");

        String selection = TextUtils.join(" and ", clauseList);

        // With no begin time given, the current instant is used, so only a row that began at that
        // exact millisecond can match.
        if (beginTimestamp == null)
            beginTimestamp = DateTime.now();

        // Argument order must follow the clause order above: asset id, begin millis, type name,
        // then the excluded DELETING state.
        String[] selectionArgs = new String[] {
                String.valueOf(assetId),
                String.valueOf(beginTimestamp.getMillis()), eventType.name(), RestState.DELETING.name()
        };

        ContentResolver r = getResolver();
        // LIMIT 1 is carried inside the sort string, so at most one row comes back, the one with
        // the lowest _id.
        Cursor c = r.query(EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "_id ASC LIMIT 1");

        return (EldMalfunction) readOne(c);
    }

    /**
     * Returns non-deleting events of one type on the asset that began at or after start and either
     * ended before end or are still open, newest first. Example: with start 1000 and end 5000, a
     * row beginning at 2000 with no end is kept, while one beginning at 2000 and ending at 6000
     * and one beginning at 500 are dropped.
     */
    public List<EldMalfunction> findByTypeInRange(
            EventType type, DateTime start, DateTime end, long assetId
    ) {
        List<String> clauseList = new ArrayList<>();

        clauseList.add("asset_id==?");
        clauseList.add("event_type==?");
        clauseList.add("begin_timestamp>=?");
        // The parentheses keep the OR inside this clause; without them the surrounding AND chain
        // would group with only one side of it.
        clauseList.add("(end_timestamp<? OR end_timestamp IS NULL)");
        clauseList.add("rest_state!=?");

        String selection = TextUtils.join(" and ", clauseList);

        String[] selectionArgs = new String[] {
                String.valueOf(assetId),
                type.name(), String.valueOf(start.getMillis()), String.valueOf(end.getMillis()), RestState.DELETING.name()
        };

        ContentResolver r = getResolver();
        Cursor c =
                r.query(
                        EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "begin_timestamp DESC"
                );

        return readList(c);
    }

    /**
     * Same filter as findByTypeInRange plus a user_id match; the user's server id is appended last
     * so it lines up with the final placeholder.
     */
    public List<EldMalfunction> findByTypeInRangeForUser(EventType type, DateTime start, DateTime end, long assetId, long userIdServerId) {
        List<String> clauseList = new ArrayList<>();

        clauseList.add("asset_id==?");
        clauseList.add("event_type==?");
        clauseList.add("begin_timestamp>=?");
        clauseList.add("(end_timestamp<? OR end_timestamp IS NULL)");
        clauseList.add("rest_state!=?");
        clauseList.add("user_id==?");

        String selection = TextUtils.join(" and ", clauseList);

        String[] selectionArgs = new String[] {
                String.valueOf(assetId),
                type.name(), String.valueOf(start.getMillis()), String.valueOf(end.getMillis()), RestState.DELETING.name(), String.valueOf(userIdServerId)
        };

        ContentResolver r = getResolver();
        Cursor c =
                r.query(
                        EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "begin_timestamp DESC"
                );

        return readList(c);
    }

    /**
     * Records a new VbusConnected event for the asset at beginTimestamp for userId, first closing
     * the asset's latest VbusConnected event when it has no end time. The passed event only
     * supplies the other values: asset, begin time and user are overwritten on a copy, and on
     * success the new row id is written back into event through setLocalId. assetId is unboxed for
     * findLastByType, so null throws NullPointerException.
     */
    public Uri recordVbusConnection(EldMalfunction event, DateTime beginTimestamp, long userId, Long assetId) {
        // check for the most recent VbusConnected event within the same truck that
        // doesn't have an end time and set its end timestamp to this one's begin timestamp

        // query
        EldMalfunction lastEvent = findLastByType(assetId, EventType.VbusConnected);

        // update prior
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Only the latest event is checked; an older event left open stays open. The prior event's
        // end is set to the new begin, so the two intervals meet without overlapping.
        if (lastEvent != null && lastEvent.getEndTimestamp() == null) {
            EldMalfunction.Builder b = new EldMalfunction.Builder(lastEvent);
            b.setEndTimestamp(beginTimestamp);
            addUpdateOperation(operations, b.build());
        }

        // insert curr
        EldMalfunction.Builder b = new EldMalfunction.Builder(event);

        b.setVehicleAssetId(assetId);
        b.setBeginTimestamp(beginTimestamp);
        b.setUserServerId(userId);
        // The insert is queued last, so its result is always the final entry of the batch results:
        // index 1 when a prior event was closed, index 0 otherwise.
        addInsertOperation(operations, b.build());

        // apply
        FileLogger.logMessage(TAG, "VBUS Connected");
        try {
            ContentProviderResult[] results = getResolver().applyBatch(VtContract.AUTHORITY, operations);

            // report the results
            Uri resultInsertUri = results[results.length - 1].uri;
            // The new row id is the last path segment of the insert URI; a URI ending in /42
            // yields 42.
            long id = Long.parseLong(resultInsertUri.getLastPathSegment());
            event.setLocalId(id);
            return resultInsertUri;
        } catch (RemoteException | OperationApplicationException ex) {
            // On failure the error is logged, event keeps its previous local id, and the method
            // returns null.
            Log.e(TAG, "Error inserting record", ex);
        }

        return null;
    }

    /**
     * Ends every VbusConnected row that has no end time by setting end_timestamp to now, across
     * all assets and users and regardless of rest_state, and returns the number of rows updated.
     * The enum values are inlined into the SQL as quoted literals through string concatenation, so
     * no selection arguments are passed.
     */
    public int closeOpenVbusEvents() {
        ContentValues values = new ContentValues();
        values.put("end_timestamp", DateTime.now().getMillis());

        String selection =
                "event_type"
                        + " in ('"
                        + EventType.VbusConnected
                        + "','"
                        + EventType.VbusConnected
                        + "')"
                        + " and "
                        + "end_timestamp"
                        + " IS NULL";

        FileLogger.logMessage(TAG, "VBUS Disconnected");
        return getResolver().update(EldMalfunction2.CONTENT_URI, values, selection, null);
    }

    /**
     * True when the asset has at least one open, non-deleting malfunction of any of the seven Mal
     * types; the type list is inlined as literals and only the asset id and the DELETING state are
     * bound as arguments.
     */
    public boolean hasOpenMalfunction(long assetId) {
        String selection =
                "event_type"
                        + " in "
                        + "('"
                        + EventType.MalPower
                        + "','"
                        + EventType.MalSync
                        + "','"
                        + EventType.MalTime
                        + "','"
                        + EventType.MalPos
                        + "','"
                        + EventType.MalRecord
                        + "','"
                        + EventType.MalTransfer
                        + "','"
                        + EventType.MalOther
                        + "')"
                        + " and "
                        + "asset_id"
                        + "==?"
                        + " and "
                        + "rest_state"
                        + "!=?"
                        + " and "
                        + "end_timestamp"
                        + " IS NULL";

        String[] selectionArgs = new String[] { String.valueOf(assetId), RestState.DELETING.name() };

        ContentResolver r = getResolver();
        Cursor c =
                r.query(EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "_id ASC LIMIT 1");

        // Only presence matters, so the LIMIT 1 keeps the query to a single row.
        IModel m = readOne(c);
        return m != null;
    }

    /**
     * Counts open, non-deleting malfunctions for this user on this asset. The query is wrapped in
     * a Callable handed to Observable.fromCallable rather than run here directly. The selection and arguments
     * are captured by the lambda.
     */
    public io.reactivex.Observable<Integer> countOpenMalfunctions(long userId, long assetId) {
        String selection =
                "event_type"
                        + " in "
                        + "('"
                        + EventType.MalPower
                        + "','"
                        + EventType.MalSync
                        + "','"
                        + EventType.MalTime
                        + "','"
                        + EventType.MalPos
                        + "','"
                        + EventType.MalRecord
                        + "','"
                        + EventType.MalTransfer
                        + "','"
                        + EventType.MalOther
                        + "')"
                        + " and "
                        + "user_id"
                        + "==?"
                        + " and "
                        + "asset_id"
                        + "==?"
                        + " and "
                        + "rest_state"
                        + "!=?"
                        + " and "
                        + "end_timestamp"
                        + " IS NULL";

        // Bound in the order user, asset, DELETING to match the three placeholders in the
        // selection.
        String[] selectionArgs = new String[] { String.valueOf(userId), String.valueOf(assetId), RestState.DELETING.name() };

        // fromCallable defers the query until subscription and runs it again for each new
        // subscriber; subscribeOn moves that work onto the io scheduler.
        return io.reactivex.Observable.fromCallable(
                (Callable<Integer>) () -> {
                    ContentResolver r = getResolver();
                    Cursor c =
                            r.query(
                                    EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "begin_timestamp DESC"
                            );

                    int count = 0;

                    if (c != null) {
                        // The result is the cursor's row count, which the sort order does not
                        // affect; a null cursor leaves the count at 0.
                        count = c.getCount();
                        c.close();
                    }

                    return count;
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Counts open, non-deleting diagnostics on the asset that belong to the user, plus
     * unidentified-driver diagnostics from any user whose begin time falls inside a window; the
     * query runs on the io scheduler when subscribed.
     */
    public io.reactivex.Observable<Integer> countRecentDiagnostics(long userId, long assetId) {
        // Lower bound of that window: local midnight seven days back, so at noon on day D it is
        // the start of day D-7.
        long timestamp = DateTime.now().withTimeAtStartOfDay().plusDays(-7).getMillis();

        // The lower bound is concatenated into the SQL as a literal number, while the upper bound
        // stays a placeholder filled from selectionArgs.
        String selection =
                "event_type"
                        + " in "
                        + "('"
                        + EventType.DiagPower
                        + "','"
                        + EventType.DiagSync
                        + "','"
                        + EventType.DiagMissing
                        + "','"
                        + EventType.DiagTransfer
                        + "','"
                        + EventType.DiagUnidentified
                        + "','"
                        + EventType.DiagOther
                        + "')"
                        + " and "
                        + "("
                        + "user_id"
                        + "==?"
                        + " OR "
                        + "("
                        + "event_type"
                        + "=='"
                        + EventType.DiagUnidentified
                        + "'"
                        + " AND "
                        + "begin_timestamp"
                        + ">="
                        + timestamp
                        + " AND "
                        + "begin_timestamp"
                        + "<=?)"
                        + ")"
                        + " and "
                        + "asset_id"
                        + "==?"
                        + " and "
                        + "rest_state"
                        + "!=?"
                        + " and "
                        + "end_timestamp"
                        + " IS NULL";

        // upper bound for unidentified diagnostics comes from the asset's value
        IAsset asset = VtApplication.getInstance().getAppComponent().getAssetRepository().getAsset(assetId);
        // When no asset is found, 0 is passed to VbusDataCache.getConnectTime instead.
        long lastChargedDate = asset != null ? asset.getServerId() : 0L;

        // Order follows the placeholders: user, window upper bound, asset, DELETING.
        String[] selectionArgs =
                new String[] {
                        String.valueOf(userId),
                        String.valueOf(VbusDataCache.getConnectTime(lastChargedDate).getMillis()),
                        String.valueOf(assetId),
                        RestState.DELETING.name()
                };

        return io.reactivex.Observable.fromCallable(
                (Callable<Integer>) () -> {
                    ContentResolver r = getResolver();
                    Cursor c =
                            r.query(
                                    EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "begin_timestamp DESC"
                            );

                    int count = 0;

                    if (c != null) {
                        count = c.getCount();
                        c.close();
                    }

                    return count;
                }
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Uses the same user rule as countRecentDiagnostics without any time window: unidentified
     * diagnostics count for any user, other diagnostic types only for userId. Returns whether at
     * least one such open, non-deleting row exists on the asset.
     */
    public boolean hasOpenDiagnostic(long userId, long assetId) {
        String selection =
                "event_type"
                        + " in "
                        + "('"
                        + EventType.DiagPower
                        + "','"
                        + EventType.DiagSync
                        + "','"
                        + EventType.DiagMissing
                        + "','"
                        + EventType.DiagTransfer
                        + "','"
                        + EventType.DiagUnidentified
                        + "','"
                        + EventType.DiagOther
                        + "')"
                        + " and "
                        + "("
                        + "user_id"
                        + "==?"
                        + " OR "
                        + "event_type"
                        + "=='"
                        + EventType.DiagUnidentified
                        + "')"
                        + " and "
                        + "asset_id"
                        + "==?"
                        + " and "
                        + "rest_state"
                        + "!=?"
                        + " and "
                        + "end_timestamp"
                        + " IS NULL";

        String[] selectionArgs = new String[] { String.valueOf(userId), String.valueOf(assetId), RestState.DELETING.name() };

        ContentResolver r = getResolver();
        Cursor c =
                r.query(EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "_id ASC LIMIT 1");

        IModel m = readOne(c);
        return m != null;
    }

    /**
     * Returns open, non-deleting events of any of the given types on the asset in ascending _id
     * order. At least one type is required, since an empty call throws
     * ArrayIndexOutOfBoundsException at types[0]. For MalPower and MalSync the selection begins
     * event_type in ('MalPower','MalSync').
     */
    public List<EldMalfunction> findOpenByTypes(long assetId, EventType... types) {
        String selection = "event_type" + " in ('" + types[0].name() + "'";
        for (int i = 1; i < types.length; i++) {
            selection += ",'" + types[i].name() + "'";
        }

        selection += ")" + " and " + "asset_id" + "==?" + " and " + "rest_state" + "!=?" + " and " + "end_timestamp" + " IS NULL";

        String[] selectionArgs = new String[] { String.valueOf(assetId), RestState.DELETING.name() };

        ContentResolver r = getResolver();
        Cursor c = r.query(EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "_id ASC");

        return readList(c);
    }

    /**
     * Returns the non-deleting event of the type on the asset with the latest begin time, whether
     * open or closed; recordVbusConnection checks the end time of the result itself.
     */
    public EldMalfunction findLastByType(long assetId, EventType type) {
        List<String> clauseList = new ArrayList<>();

        clauseList.add("event_type==?");
        clauseList.add("asset_id==?");
        clauseList.add("rest_state!=?");

        String selection = TextUtils.join(" and ", clauseList);

        String[] selectionArgs = new String[] {
                type.name(), String.valueOf(assetId), RestState.DELETING.name()
        };

        ContentResolver r = getResolver();
        Cursor c =
                r.query(
                        EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "begin_timestamp DESC LIMIT 1"
                );

        return (EldMalfunction) readOne(c);
    }

    /**
     * Same lookup as findLastByType limited to one user; the arguments run user, type, asset,
     * DELETING to follow the clauses.
     */
    public EldMalfunction findLastByUserAndType(long userId, long assetId, EventType type) {
        Log.e("apollo", "getlastbyuserid: " + userId + "," + assetId);

        List<String> clauseList = new ArrayList<>();

        clauseList.add("user_id==?");
        clauseList.add("event_type==?");
        clauseList.add("asset_id==?");
        clauseList.add("rest_state!=?");

        String selection = TextUtils.join(" and ", clauseList);

        String[] selectionArgs = new String[] {
                String.valueOf(userId), type.name(), String.valueOf(assetId), RestState.DELETING.name()
        };

        ContentResolver r = getResolver();
        Cursor c =
                r.query(
                        EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "begin_timestamp DESC LIMIT 1"
                );

        return (EldMalfunction) readOne(c);
    }

    /**
     * True when at least one open, non-deleting event of the type exists on the asset; the sort
     * order only decides which row is read and does not change the result.
     */
    public boolean hasOpenEvent(long assetId, EventType type) {
        List<String> clauseList = new ArrayList<>();

        clauseList.add("event_type==?");
        clauseList.add("asset_id==?");
        clauseList.add("rest_state!=?");
        clauseList.add("end_timestamp IS NULL");

        String selection = TextUtils.join(" and ", clauseList);

        String[] selectionArgs = new String[] {
                type.name(), String.valueOf(assetId), RestState.DELETING.name()
        };

        ContentResolver r = getResolver();
        Cursor c =
                r.query(
                        EldMalfunction2.CONTENT_URI, null, selection, selectionArgs, "begin_timestamp DESC Limit 1"
                );

        IModel m = readOne(c);
        return m != null;
    }
}
