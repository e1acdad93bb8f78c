/*
 * Queries the id, type, start and end of every feeding row through FeedingContentProvider on a
 * background thread. The resulting cursor goes to the LoaderCallbacks that created this loader.
 */
package com.telromex.babyfeeding.editfeeding;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.telromex.babyfeeding.database.DatabaseContract;
import com.telromex.babyfeeding.database.FeedingContentProvider;

class FeedingsLoader extends AsyncTaskLoader<Cursor> {

    public FeedingsLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        String[] projection = {
                DatabaseContract.FeedingColumns._ID,
                DatabaseContract.FeedingColumns.COLUMN_NAME_TYPE,
                DatabaseContract.FeedingColumns.COLUMN_NAME_START,
                DatabaseContract.FeedingColumns.COLUMN_NAME_END,
        };
        // The null selection, arguments and sort order request all rows in the provider's default
        // order.
        return getContext().getContentResolver().query(
                FeedingContentProvider.CONTENT_URI, projection, null, null, null);
    }
}
