/*
 * Converts Contact objects to and from rows of the contact table, supplying the table name and the
 * two conversions that BaseDao is built with.
 */
package com.solnonia.hvat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnonia.hvat.model.Contact;

/**
 * Maps Contact to the "contact" table.
 */
public class ContactDao extends BaseDao<Contact> {

    public ContactDao(SQLiteDatabase database) {
        super(database, "contact");
    }

    @Override
    protected ContentValues toContentValues(Contact item) {
        ContentValues values = new ContentValues();
        values.put("phone", item.getPhone());
        values.put("email", item.getEmail());
        return values;
    }

    @Override
    protected Contact fromCursor(Cursor cursor) {
        // Reads by column position, so it relies on the cursor's columns being _id, phone and
        // email in that order, the order the table is created with.
        return new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
    }
}
