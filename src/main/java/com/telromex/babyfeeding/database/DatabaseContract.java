/*
 * Defines the SQLite schema for feeding records: the table name, its column names, and the CREATE
 * and DROP statements built from them.
 */
package com.telromex.babyfeeding.database;

import android.provider.BaseColumns;

public final class DatabaseContract {

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private DatabaseContract() {
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";

    /**
     * By implementing BaseColumns, this class inherits _ID ("_id"), which becomes the table's
     * integer primary key.
     */
    public static abstract class FeedingColumns implements BaseColumns {

        public static final String TABLE_NAME = "feeding";

        public static final String COLUMN_NAME_TYPE = "type";

        public static final String COLUMN_NAME_START = "start";

        public static final String COLUMN_NAME_END = "end";
    }

    /**
     * The concatenation yields "CREATE TABLE feeding (_id INTEGER PRIMARY KEY,type TEXT,start
     * INT,end INT )", with start and end holding millisecond times.
     */
    static final String SQL_CREATE_TABLE_FEEDING = "CREATE TABLE " + FeedingColumns.TABLE_NAME + " (" +
            FeedingColumns._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            FeedingColumns.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
            FeedingColumns.COLUMN_NAME_START + INT_TYPE + COMMA_SEP +
            FeedingColumns.COLUMN_NAME_END + INT_TYPE +
            " )";

    static final String SQL_DELETE_TABLE_FEEDING = "DROP TABLE IF EXISTS " + FeedingColumns.TABLE_NAME;
}
