/*
 * Runs generic table operations on a SQLiteDatabase. Subclasses convert items to ContentValues and
 * back from cursor rows. insert stores the returned row id as the item's local id, and update and
 * deleteById later match rows on that _id. Each query's cursor is read and then closed here.
 */
package com.solnonia.hvat.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnonia.vtlib.model.impl.Model;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T extends Model> {
    protected SQLiteDatabase database;
    private String tableName;


    public BaseDao(SQLiteDatabase database, String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /**
     * @return ID of the inserted item
     */
    public long insert(T item) {
        ContentValues values = toContentValues(item);
        long id = database.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and that value is stored as the local id as
        // well.
        item.setLocalId(id);

        return id;
    }

    public boolean deleteById(long itemId) {
        // The id is concatenated into the where clause. A result of false means no row had that
        // id.
        int rowsDeleted = database.delete(tableName, "_id =" + itemId, null);
        return rowsDeleted > 0;
    }

    /**
     * Returns all items, ordered by ID in ascending order.
     */
    public List<T> findAll() {
        Cursor c = database.query(tableName, null, null, null, null, null, "_ID ASC");
        return readAll(c);
    }

    public T findLatest() {
        // Limit "1" with a descending id order returns the newest row, or null when the table is
        // empty.
        Cursor c = database.query(tableName, null, null, null, null, null, "_ID DESC", "1");
        return readOne(c);
    }

    public boolean update(T item) {
        long id = item.getLocalId();
        ContentValues values = toContentValues(item);
        // Matches on getLocalId, which insert set to the row id.
        int rowsUpdated = database.update(tableName, values, "_ID = " + id, null);

        return rowsUpdated > 0;
    }

    protected T readOne(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        T item = null;

        if (cursor.moveToFirst()) {
            item = fromCursor(cursor);
        }

        cursor.close();
        return item;
    }

    protected List<T> readAll(Cursor cursor) {
        List<T> items = new ArrayList<>();

        // On an empty cursor, moveToFirst fails and isAfterLast is true, so an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            T item = fromCursor(cursor);
            items.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        return items;
    }

    protected abstract ContentValues toContentValues(T item);

    protected abstract T fromCursor(Cursor cursor);
}
