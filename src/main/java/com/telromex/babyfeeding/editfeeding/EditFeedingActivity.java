/*
 * Hosts EditFeedingFragment and writes the user's edit of one feeding row back through the content
 * resolver. Applying reads the fragment's edited id, type and times, updates that row, and patches
 * a copy of the fragment's loaded entry list. Deleting removes the row and drops it from a copy of
 * that list. Either path then passes the list to FeedingsUtil, deletes the pauses it reports as
 * invalid, and inserts the new ones. Both paths find the fragment by TAG and need its load to have
 * finished, since they read its fields and list.
 */
package com.telromex.babyfeeding.editfeeding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingType;
import com.telromex.babyfeeding.model.FeedingEntry;
import com.telromex.babyfeeding.model.FeedingsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.telromex.babyfeeding.database.DatabaseContract.FeedingColumns.COLUMN_NAME_END;
import static com.telromex.babyfeeding.database.DatabaseContract.FeedingColumns.COLUMN_NAME_START;
import static com.telromex.babyfeeding.database.DatabaseContract.FeedingColumns.COLUMN_NAME_TYPE;
import static com.telromex.babyfeeding.database.DatabaseContract.FeedingColumns._ID;
import static com.telromex.babyfeeding.database.FeedingContentProvider.CONTENT_URI;

public class EditFeedingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feeding);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new EditFeedingFragment(), EditFeedingFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    void applyEdit() {
        updateFeedingEntries();

        // The content resolver calls above run on this thread, so the rows are already written
        // when the activity finishes.
        finish();
        Toast.makeText(EditFeedingActivity.this,
                getString(R.string.feedings_updated), Toast.LENGTH_SHORT).show();
    }

    void showDeleteConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_feeding_question))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion and finishing happen only from the positive button. The
                        // negative button just lets the dialog close.
                        deleteFeedingEntry();
                        finish();
                        Toast.makeText(EditFeedingActivity.this,
                                getString(R.string.feeding_deleted), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    private void updateFeedingEntries() {
        EditFeedingFragment editFeedingFragment =
                (EditFeedingFragment) getFragmentManager().findFragmentByTag(EditFeedingFragment.TAG);
        List<FeedingEntry> feedingEntries = updateFeeding(editFeedingFragment);
        updatePauses(feedingEntries);
    }

    private List<FeedingEntry> updateFeeding(EditFeedingFragment editFeedingFragment) {
        long feedingId = editFeedingFragment.getFeedingId();
        long startTime = editFeedingFragment.getStartTime();
        long endTime = editFeedingFragment.getEndTime();
        FeedingType feedingType = editFeedingFragment.getFeedingType();

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_TYPE, feedingType.name());
        values.put(COLUMN_NAME_START, startTime);
        values.put(COLUMN_NAME_END, endTime);
        // The where clause "_id=?" with args {"42"} targets only the row whose id is 42.
        String where = _ID + "=?";
        String[] args = {"" + feedingId};
        getContentResolver().update(CONTENT_URI, values, where, args);

        // The ArrayList copy is shallow, so the assignments below also change the FeedingEntry
        // objects held by the fragment's list.
        List<FeedingEntry> allFeedingEntries = new ArrayList<>(editFeedingFragment.getFeedingEntries());
        for (FeedingEntry feedingEntry : allFeedingEntries) {
            // The loop does not break, so every entry carrying this id is updated.
            if (feedingEntry.id == feedingId) {
                feedingEntry.type = feedingType;
                feedingEntry.start = startTime;
                feedingEntry.end = endTime;
            }
        }
        return allFeedingEntries;
    }

    private void deleteFeedingEntry() {
        EditFeedingFragment editFeedingFragment =
                (EditFeedingFragment) getFragmentManager().findFragmentByTag(EditFeedingFragment.TAG);
        long feedingId = editFeedingFragment.getFeedingId();
        List<FeedingEntry> feedingEntries = deleteFeedingEntry(feedingId);
        updatePauses(feedingEntries);
    }

    /**
     * Deletes the row with this id and returns a copy of the fragment's list without the first
     * entry matching that id. updatePauses also uses this to remove pauses and ignores the list it
     * returns.
     */
    private List<FeedingEntry> deleteFeedingEntry(long feedingId) {
        String where = _ID + "=?";
        String[] args = {"" + feedingId};
        getContentResolver().delete(CONTENT_URI, where, args);

        EditFeedingFragment editFeedingFragment =
                (EditFeedingFragment) getFragmentManager().findFragmentByTag(EditFeedingFragment.TAG);
        List<FeedingEntry> allFeedingEntries = new ArrayList<>(editFeedingFragment.getFeedingEntries());
        for (Iterator<FeedingEntry> feedingEntryIterator = allFeedingEntries.iterator();
             feedingEntryIterator.hasNext();) {
            FeedingEntry feedingEntry = feedingEntryIterator.next();
            if (feedingEntry.id == feedingId) {
                feedingEntryIterator.remove();
                // Stopping after the first match avoids iterating past the removal; ids are the
                // table's primary key.
                break;
            }
        }
        return allFeedingEntries;
    }

    // Removes pauses that no longer fit and stores the newly computed ones.
    private void updatePauses(List<FeedingEntry> feedingEntries) {
        FeedingsUtil.AdjustedPauses adjustedPauses =
                FeedingsUtil.getAdjustedPauses(feedingEntries);

        // Invalid pauses are deleted before new ones are inserted.
        for (FeedingEntry invalidPause : adjustedPauses.invalidPauses) {
            deleteFeedingEntry(invalidPause.id);
        }

        for (FeedingEntry newPause : adjustedPauses.newPauses) {
            addPause(newPause);
        }
    }

    /**
     * No _id is put, so the pause is inserted without an explicit id.
     */
    private void addPause(FeedingEntry pause) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_TYPE, pause.type.name());
        values.put(COLUMN_NAME_START, pause.start);
        values.put(COLUMN_NAME_END, pause.end);
        getContentResolver().insert(CONTENT_URI, values);
    }
}
