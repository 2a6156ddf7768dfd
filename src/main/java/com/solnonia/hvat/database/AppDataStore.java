/*
 * Process-wide SQLiteOpenHelper at version 1 that creates the contact table and exposes it as
 * messageContacts; getInstance builds it once from the application context.
 */
package com.solnonia.hvat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own SQLite database for the message screens: the contacts the panic SMS goes to.
 */
public class AppDataStore extends SQLiteOpenHelper {
    private static AppDataStore instance;

    public final ContactDao messageContacts;

    private AppDataStore(Context context) {
        super(context, "app_data_store.db", null, 1);
        // Opening a writable database in the constructor runs onCreate on first use, so the table
        // exists before ContactDao touches it.
        messageContacts = new ContactDao(getWritableDatabase());
    }

    public static synchronized AppDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, email TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
