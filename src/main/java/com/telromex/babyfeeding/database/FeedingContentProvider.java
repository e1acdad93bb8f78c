/*
 * Passes every resolver call for the feeding table straight to the SQLite database from
 * DatabaseHelper and ignores the passed URI, so only the selection and sort order decide which
 * rows are touched. Each write notifies CONTENT_URI, and each query cursor watches that same URI,
 * so open cursors and loaders reload after any insert, update or delete.
 */
package com.telromex.babyfeeding.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import static com.telromex.babyfeeding.database.DatabaseContract.FeedingColumns.TABLE_NAME;

/**
 * Serves the feeding table. Every write notifies CONTENT_URI, so loaders and observers refresh.
 */
public class FeedingContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.telromex.babyfeeding.provider";
    /**
     * insert returns this URI with the new row id appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = databaseHelper.getReadableDatabase()
                .query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        // Without this registration, notifyChange below would not reach the cursor and loaders
        // would keep stale rows.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = databaseHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and that value is then appended as the id.
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
        // Notifies whatever the count, so a delete that matches no row still triggers a reload.
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
