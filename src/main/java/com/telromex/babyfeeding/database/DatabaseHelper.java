/*
 * Opens or creates the BabyFeeding.db SQLite database at version 1, creating the feeding table
 * when the database is first created.
 */
package com.telromex.babyfeeding.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this number with the stored database version and calls onUpgrade
     * when it is higher.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "BabyFeeding.db";

    public DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist yet.
        db.execSQL(DatabaseContract.SQL_CREATE_TABLE_FEEDING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
