/*
 * Shows all feeding records newest first in a list, loaded through a CursorLoader from the feeding
 * content provider. Each delivered cursor is parsed into feedingEntries for click lookup and
 * handed to the adapter, whose binder draws the rows. Tapping a row that is not a pause opens the
 * editor with that row's id.
 */
package com.telromex.babyfeeding.feedinghistory;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.telromex.babyfeeding.R;
import com.telromex.babyfeeding.database.FeedingContentProvider;
import com.telromex.babyfeeding.database.FeedingType;
import com.telromex.babyfeeding.editfeeding.EditFeedingActivity;
import com.telromex.babyfeeding.model.FeedingEntry;
import com.telromex.babyfeeding.model.FeedingsUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedingHistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  public static final String FEEDING_ID = "feeding_id";
  private SimpleCursorAdapter simpleCursorAdapter;
  private List<FeedingEntry> feedingEntries = new ArrayList<FeedingEntry>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Paired by position with the view ids below: start to startText, end to endText, type to
    // typeText.
    String[] from = new String[]{"start",
        "end",
        "type"};
    simpleCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.feeding_entry, null, from,
        new int[]{R.id.startText, R.id.endText, R.id.typeText}, 0);
    // The binder reads type, start and end at fixed indices 1, 2 and 3, so the projection in
    // onCreateLoader must keep that column order.
    FeedingEntryViewBinder viewBinder = new FeedingEntryViewBinder(getActivity());
    simpleCursorAdapter.setViewBinder(viewBinder);
    setListAdapter(simpleCursorAdapter);

    // Loader 0 is created through onCreateLoader if it does not exist yet, and its cursors arrive
    // in onLoadFinished.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(
        R.layout.fragment_feeding_history, container, false);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
    String[] projection = {"_id",
        "type",
        "start",
        "end"};

    String sortOrder = "start DESC";
    return new CursorLoader(getActivity(), FeedingContentProvider.CONTENT_URI, projection, null, null, sortOrder);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    // The list is rebuilt before the swap, so click lookups match the rows being shown.
    feedingEntries = FeedingsUtil.createFeedingEntries(cursor);
    simpleCursorAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
    // Only the adapter's cursor is dropped; feedingEntries keeps its last contents.
    simpleCursorAdapter.swapCursor(null);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The id is the row's _id value, matched against the parsed entries by a linear scan.
    FeedingEntry feedingEntry = FeedingsUtil.findFeeding(id, feedingEntries);
    // we do not allow to edit pauses, even though they exist in the list view
    if (feedingEntry != null && feedingEntry.type != FeedingType.PAUSE) {
      Intent editFeedingEntryIntent = new Intent(getActivity(), EditFeedingActivity.class);
      editFeedingEntryIntent.putExtra(FEEDING_ID, id);
      startActivity(editFeedingEntryIntent);
    }
  }

}
