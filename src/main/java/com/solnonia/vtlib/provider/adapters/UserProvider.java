/*
 * Maps user records to and from rows of the User2 content URI, and lists a user's row while
 * leaving out rows being deleted. readUser and toValues add the email, names, an optional suffix
 * and a permissions string on top of the base fields.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

public class UserProvider extends BaseRepository {

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((User) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readUser(cursor);
    }

    public UserProvider(Context context) {
        super(context, VtContract.User2.CONTENT_URI, VtContract.User2.COLUMNS);
    }

    public User readUser(Cursor cursor) {
        User user = new User();

        fillBaseFields(cursor, user);

        user.setEmail(cursor.getString(cursor.getColumnIndex("email")))
                .setFirstName(cursor.getString(cursor.getColumnIndex("first_name")))
                .setLastName(cursor.getString(cursor.getColumnIndex("last_name")));

        // The suffix is set only when the column is non-null; otherwise the user keeps the suffix
        // it was constructed with.
        if (!cursor.isNull(cursor.getColumnIndex("suffix"))) {
            user.setSuffix(cursor.getString(cursor.getColumnIndex("suffix")));
        }

        String permissionsString = cursor.getString(cursor.getColumnIndex("permissions"));

        // Any exception from parsing or adding permissions is ignored, so a bad permissions string
        // yields a user with no permissions added from this row.
        try {
            user.addPermissions(User.parsePermissions(permissionsString));
        } catch (Exception ignored) {
        }

        return user;
    }

    public ContentValues toValues(User user) {
        ContentValues values = toBaseValues(user);

        values.put("email", user.getEmail());
        values.put("first_name", user.getFirstName());
        values.put("last_name", user.getLastName());
        putValue(values, "suffix", user.getSuffix());
        values.put("permissions", user.getPermissionsString());

        return values;
    }

    @Override
    public List<User> findAllByUser(long userId) {
        String selection = "server_id=? and rest_state!=?";
        String[] selectionArgs = {String.valueOf(userId), RestState.DELETING.name()};
        ContentResolver resolver = this.getResolver();
        Cursor cursor = resolver.query(this.getUri(), null, selection, selectionArgs, null);
        return this.readList(cursor);
    }
}
