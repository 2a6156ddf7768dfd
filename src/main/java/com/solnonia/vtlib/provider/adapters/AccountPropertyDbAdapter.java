/*
 * Converts account property rows, which hold the shared base columns plus a name and a value, to
 * and from AccountProperty objects, and finds single rows by name or server id. Both finders
 * lower-case the given name with the root locale and compare it with the SQL lower() of the stored
 * name, so the match ignores letter case. Each finder passes its cursor to readOne, which turns
 * the matching row into a model.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.provider.VtContract;

import java.util.Locale;

public class AccountPropertyDbAdapter extends BaseRepository {
	/**
	 * Formatted with "name" then "server_id", this becomes "lower(name) == ? OR server_id == ?",
	 * so the bound arguments must come in that order: the lower-cased name first, then the server
	 * id.
	 */
	private static final String CONTENT_FILTER_BY_SERVER_ID_OR_NAME = "lower(%s) == ? OR %s == ?";

	public AccountPropertyDbAdapter(Context context) {
		super(context, VtContract.AccountProperty2.CONTENT_URI, VtContract.AccountProperty2.COLUMNS);
	}

	@Override
	public ContentValues toContentValues(IModel model) {
		return toValues((AccountProperty) model);
	}

	public IModel modelFromCursor(Cursor cursor) {
		return fromCursor(cursor);
	}

	public AccountProperty fromCursor(Cursor cursor) {
	    AccountProperty accountProperty = new AccountProperty();
	
	    fillBaseFields(cursor, accountProperty);
	
	    accountProperty
	            .setName(cursor.getString(cursor.getColumnIndex("name")))
	            .setValue(cursor.getString(cursor.getColumnIndex("value")));
	    
	    return accountProperty;
	}

	public ContentValues toValues(AccountProperty ap) {
	    ContentValues values = toBaseValues(ap);
	    values.put("name", ap.getName());
	    values.put("value", ap.getValue());
	    return values;
	}

    public AccountProperty findByName(String name) {
        String where = String.format("lower(%s) = ?", "name");
        // For example, findByName("Theme") binds "theme", so a stored name of "THEME" also
        // matches.
        String[] args = {name.toLowerCase(Locale.ROOT)};

        Cursor c = getResolver().query(VtContract.AccountProperty2.CONTENT_URI, null, where, args, null);

        return (AccountProperty) readOne(c);
    }

    public AccountProperty findByNameOrServerId(String name, long serverId) {
        String where = String.format(
                CONTENT_FILTER_BY_SERVER_ID_OR_NAME, "name", "server_id");

        // The server id is bound as text, for example 42 becomes "42".
        String[] args = {name.toLowerCase(Locale.ROOT), String.valueOf(serverId)};

        Cursor c = getResolver().query(VtContract.AccountProperty2.CONTENT_URI, null, where, args, null);

        return (AccountProperty) readOne(c);
    }
}
