/*
 * Stores typed preferences for each user as strings, keyed by user id and key, marks each change
 * dirty, and reads them back. The set*Preference methods convert their value to a string and pass
 * it to savePreference. savePreference skips the write when the stored type and value already
 * match, tries an update, and falls back to an insert. findPreference and findAllByUser query by
 * user and convert rows with readPreference through the inherited readOne and readList.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.model.IUserPreference;
import com.solnonia.model.impl.PrefType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.exception.SqlException;
import com.solnonia.vtlib.model.impl.UserPreference;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

public class UserPreferenceProvider extends BaseRepository {

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((IUserPreference) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readPreference(cursor);
    }

    final private static String TAG = "x";

    public UserPreferenceProvider(Context context) {
        super(context, VtContract.UserPreference2.CONTENT_URI, VtContract.UserPreference2.COLUMNS);
    }

    public IUserPreference readPreference(Cursor cursor) {
        IUserPreference preference = new UserPreference();

        fillBaseFields(cursor, preference);

        preference.setKey(cursor.getString(cursor.getColumnIndex("key")));
        preference.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        // pref_type holds an enum name; PrefType.valueOf throws if the stored text is not a
        // PrefType name.
        preference.setPrefType(PrefType.valueOf(cursor.getString(cursor.getColumnIndex("pref_type"))));
        preference.setValue(cursor.getString(cursor.getColumnIndex("string_val")));

        return preference;
    }

    public ContentValues toValues(IUserPreference preference) {
        ContentValues values = toBaseValues(preference);

        values.put("key", preference.getKey());
        values.put("user_id", preference.getUserId());
        values.put("pref_type", preference.getPrefType().name());
        values.put("string_val", preference.getValue());

        return values;
    }

    /**
     * Any exception from the query is printed and swallowed, leaving the cursor null, and that
     * null cursor is still passed to readOne.
     */
    public IUserPreference findPreference(long userId, String prefName) {
        Cursor c = null;

        try {
            c = getResolver().query(VtContract.UserPreference2.CONTENT_URI, null, "key=? and " + "user_id" +
                    "=?", new String[]{prefName, String.valueOf(userId)}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (IUserPreference) readOne(c);
    }

    private boolean savePreference(long userId, String prefName, PrefType prefType, String val) {

        IUserPreference preference = findPreference(userId, prefName);

        // With no stored row, a different type, or a null stored value, a change means the new
        // value is non-null; otherwise the strings are compared. For example, a stored BOOL_PREF
        // "true" followed by setBoolPreference(true) writes nothing and returns false. Setting a
        // null value for a key that has no row also writes nothing.
        boolean preferenceChanged = ((preference == null || preference.getPrefType() != prefType ||
                preference.getValue() == null) ? val != null : !preference.getValue().equals(val));

        if (!preferenceChanged) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("key", prefName);
        values.put("pref_type", prefType.name());
        values.put("string_val", val);
        // Every write marks the row DIRTY, whether it ends up as an update or an insert.
        values.put("rest_state", RestState.DIRTY.name());

        // Update first; a non-zero row count means an existing row was rewritten and no insert is
        // needed.
        if (getResolver().update(VtContract.UserPreference2.CONTENT_URI, values, "key=? and user_id=?",
                new String[]{prefName, String.valueOf(userId)}) != 0) {
            return true;
        }

        try {
            getResolver().insert(VtContract.UserPreference2.CONTENT_URI, values);
        } catch (SqlException e) {

            // Update can race with insert. Try again.
            if (!(e.getCause() instanceof SQLiteConstraintException)) {
                throw e;
            }

            Log.e(TAG, "Race condition reached for UserPreference.", e);
            return getResolver().update(VtContract.UserPreference2.CONTENT_URI, values, "key=? and user_id=?",
                    new String[]{prefName, String.valueOf(userId)}) > 0;

        }

        return true;
    }

    public boolean setStringPreference(long userId, String prefName, String val) {
        return savePreference(userId, prefName, PrefType.STRING_PREF, val);
    }

    /**
     * The bool, int and long setters store String.valueOf of the value; for example true becomes
     * "true" and 42 becomes "42".
     */
    public boolean setBoolPreference(long userId, String prefName, boolean val) {
        return savePreference(userId, prefName, PrefType.BOOL_PREF, String.valueOf(val));
    }

    public boolean setIntPreference(long userId, String prefName, int val) {
        return savePreference(userId, prefName, PrefType.INT_PREF, String.valueOf(val));
    }

    public boolean setLongPreference(long userId, String prefName, long val) {
        return savePreference(userId, prefName, PrefType.LONG_PREF, String.valueOf(val));
    }

    @Override
    public List<IUserPreference> findAllByUser(long userId) {
        ContentResolver resolver = this.getResolver();
        Cursor cursor =
                resolver.query(VtContract.UserPreference2.CONTENT_URI, null, "user_id=?", new String[]{String.valueOf(userId)}, null);

        return this.readList(cursor);
    }
}
